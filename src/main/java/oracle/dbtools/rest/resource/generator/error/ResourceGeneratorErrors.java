/*
 * Translates SQL errors raised while a generated resource is evaluated into HTTP response
 * exceptions, keyed by the driver-reported error code. Connection-level failures go to the common
 * JDBC handler. Identifier, missing-table and PL/SQL compile errors get their own exceptions, and
 * MLE errors go to MLEException factories. Vector and scope-property errors become bad requests,
 * and any other code becomes a generic evaluation exception. AutoRestGeneratorErrors delegates
 * here after its own rules, and the provider uses handle(String) for unknown source types.
 */
package oracle.dbtools.rest.resource.generator.error;

import jakarta.inject.Inject;

import java.sql.SQLException;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ResourceGeneratorErrors {
    
    @Inject
    public ResourceGeneratorErrors() {
    }
    
    /**
     * Returns rather than throws, so the caller decides when to throw. The code switched on comes
     * from SQLExceptions.getErrorCode.
     */
    public ServletResponseException handle(SQLException e) {
        final int errorCode = SQLExceptions.getErrorCode(e);

        switch(errorCode) {
            // Session-limit, allocation and socket-read failures are mapped by the common JDBC
            // rules rather than as resource errors.
            case MAX_SESSIONS_EXCEEDED:
            case SLAVE_ALLOCATION_ERROR:
            case SOCKET_READ_ERROR:
                return JDBCServletResponseExceptions.handle(e);
            case INVALID_IDENTIFIER:
                return invalidIdentifier(e);
            case TABLE_VIEW_NOT_FOUND:
                return tableViewNotFound(e);
            case MLE_NOT_SUFFICIENT_PRIVILEGES:
                return MLEException.invalidGrantsError(e);
            case MLE_ENVIRONMENT_DOES_NOT_EXIST:
                return MLEException.invalidEnv(e);
            case MLE_STRING_CONVERSION_ERROR:
            case MLE_PROPERTY_NULL:
            case MLE_PROPERTY_IMPORT_NE:
                return MLEException.invalidMLEimportExports(e);
            case MLE_SNIPPET_SYNTAX_ERROR:
            case MLE_SNIPPET_RUNTIME_ERROR:
                return MLEException.userDefinedResourceError(e);
            // A compile failure is refined further by the PLS code found in its message.
            case PLSQL_COMPILE_ERROR:
                return plsqlCompileError(e);
            case PLSQL_WRONG_SCOPE_PROPERTY:
                return new ResourceGeneratorBadRequestException(e);
            // Vector format codes become 400 responses. Several of them are also caught by message
            // text in AutoRestGeneratorErrors before this switch is reached.
            case VECTOR_DIMENSION_MISMATCH:
            case VECTOR_NOT_PROPERLY_FORMATTED:
            case VECTOR_DIMENSION_OUT_OF_RANGE:
            case VECTOR_DISTANCE_DIMENSION_MISMATCH:
            case VECTOR_SPARSE_DIMENSION_MISMATCH:
            case VECTOR_SPARSE_INDEX_NOT_ASCENDING:
            case VECTOR_DIMENSION_FORMAT_MISMATCH:
            case VECTOR_BINARY_DIMENSION_MULTIPLE_OF_8:
            case VECTOR_BINARY_TYPE_MISMATCH:
                return new ResourceGeneratorBadRequestException(e);
            default:
                return errorDuringEvaluationOfResource(e);
        }
    }
    
    /**
     * Wraps free text, such as the provider's unknown source-type message, as an evaluation error.
     */
    public ServletResponseException handle(String message) {
        return new ResourceGeneratorEvaluationException(message);
    }
    
    private ServletResponseException errorDuringEvaluationOfResource(SQLException e) {
        return new ResourceGeneratorEvaluationException(e);
    }
    
    private ServletResponseException invalidIdentifier(SQLException e) {
        return new InvalidIdentifierException(e);
    }
    
    /**
     * Only an undeclared-identifier failure gets its own exception; every other compile error
     * falls back to the generic evaluation error.
     */
    private ServletResponseException plsqlCompileError(SQLException e) {
        if(isPLSQLError(e, IDENTIFIER_MUST_BE_DECLARED)) {
            return new IdentifierMustBeDeclaredException(e);
        }
        
        return errorDuringEvaluationOfResource(e);
    }
    
    /**
     * Looks for the zero-padded PLS code in the message text, so 201 becomes "PLS-00201". A null
     * message counts as no match.
     */
    private boolean isPLSQLError(SQLException e, int plsqlErrorCode) {
        String errCode = String.format("PLS-%05d", plsqlErrorCode);
        String msg = e.getMessage();
        if(msg == null) { return false; }
        return msg.indexOf(errCode) != -1;
    }
    
    private ServletResponseException tableViewNotFound(SQLException e) {
        return new TableViewNotFoundException(e);
    }
    
    public static final ResourceGeneratorErrors getInstance() {
        return INSTANCE;
    }
    
    /**
     * Shared instance, which AutoRestGeneratorErrors also uses as its fallback.
     */
    private static final ResourceGeneratorErrors INSTANCE                           = new ResourceGeneratorErrors();
    private static final int    IDENTIFIER_MUST_BE_DECLARED                         = 201;
    private static final int    INVALID_IDENTIFIER                                  = 904;
    private static final int    PLSQL_COMPILE_ERROR                                 = 6550;
    private static final int    PLSQL_WRONG_SCOPE_PROPERTY                          = 20033;
    private static final int    TABLE_VIEW_NOT_FOUND                                = 942;
    private static final int    VECTOR_DIMENSION_MISMATCH                           = 51803;
    private static final int    VECTOR_NOT_PROPERLY_FORMATTED                       = 51805;
    private static final int    VECTOR_DIMENSION_OUT_OF_RANGE                       = 51806;
    private static final int    VECTOR_DISTANCE_DIMENSION_MISMATCH                  = 51808;
    private static final int    VECTOR_SPARSE_DIMENSION_MISMATCH                    = 51836;
    private static final int    VECTOR_SPARSE_INDEX_NOT_ASCENDING                   = 51822;
    private static final int    VECTOR_DIMENSION_FORMAT_MISMATCH                    = 51812;
    private static final int    VECTOR_BINARY_DIMENSION_MULTIPLE_OF_8               = 51813;
    private static final int    VECTOR_BINARY_TYPE_MISMATCH                         = 51814;
    private static final int    MLE_NOT_SUFFICIENT_PRIVILEGES                       = 1031;
    private static final int    MLE_ENVIRONMENT_DOES_NOT_EXIST                      = 4105;
    private static final int    MLE_STRING_CONVERSION_ERROR                         = 4156;
    private static final int    MLE_PROPERTY_NULL                                   = 4157;
    private static final int    MLE_PROPERTY_IMPORT_NE                              = 4158;
    private static final int    MLE_SNIPPET_SYNTAX_ERROR                            = 4160;
    private static final int    MLE_SNIPPET_RUNTIME_ERROR                           = 4161;
    private static final int    MAX_SESSIONS_EXCEEDED                               = 18;
    private static final int    SLAVE_ALLOCATION_ERROR                              = 12850;
    private static final int    SOCKET_READ_ERROR                                   = 17410;
}
