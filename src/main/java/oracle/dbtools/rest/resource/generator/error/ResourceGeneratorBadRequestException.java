/*
 * Bad-request response for a resource generator failure, which builds its problem description from
 * the cause. SQL causes are described by product message 25001 with the database error code and
 * message. Other throwables use 25002 with the class name and message. The constructor is chosen
 * by the static type of the argument, so a DataTypeException passed as such takes the Throwable
 * path.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rest.errors.RestServicesErrors;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorBadRequestException extends BadRequestException {

    private static final long serialVersionUID = 2702951476899483340L;
    
    ResourceGeneratorBadRequestException(SQLException cause) {
        super(PROBLEM.instance()
                     .using(message(cause))
                     .reason(reason(cause))
                     .exception(cause)
                     .build());
    }
    
    ResourceGeneratorBadRequestException(Throwable cause) {
        super(PROBLEM.instance()
                     .using(message(cause))
                     .reason(reason(cause))
                     .exception(cause)
                     .build());
    }
    
    /**
     * Fills the product message with the error code as text and the raw database message.
     */
    private static final ProductErrorMessage message(SQLException cause) {
        ProductErrorMessage message = ProductErrorMessages.from(RestServicesErrors.class, 25001)
                                                          .cause(PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)), cause.getMessage())
                                                          .build();
        return message;
    }
    
    /**
     * The reason pairs a detailed text, built from the code and message, with a sanitized text.
     * The sanitized text is the bare product message for the same code, with no cause details.
     */
    private static final Reason reason(SQLException cause) {
        Reason reason =oracle.dbtools.http.errors.Reason.reason("resource.generator.evaluation",
                              ResourceGeneratorMessages.from("ErrorDuringEvaluationOfResource", PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)), cause.getMessage()),
                              sanitizedReason(25001));
        return reason;
    }
    
    private static final ProductErrorMessage message(Throwable cause) {
        ProductErrorMessage message = ProductErrorMessages.from(RestServicesErrors.class, 25002)
                                                          .cause(cause.getClass().getName(), cause.getMessage())
                                                          .build();
        return message;
    }
    
    /**
     * Uses the localized message, whereas message(Throwable) uses getMessage.
     */
    private static final Reason reason(Throwable cause) {
        Reason reason =oracle.dbtools.http.errors.Reason.reason("resource.generator.evaluation",
                              ResourceGeneratorMessages.from("ExceptionDuringEvaluationOfResource", cause.getLocalizedMessage()),
                              sanitizedReason(25002));
        return reason;
    }
    
    /**
     * Builds the product message without cause arguments and keeps only its translatable text.
     */
    private static Translatable sanitizedReason(int code) {
        return ProductErrorMessages.from(RestServicesErrors.class, code).build().message();
    }
    
}
