/*
 * Maps failures raised while a generated REST resource runs to HTTP error responses, adding
 * duality-view and vector rules on top of ResourceGeneratorErrors. handle(Throwable) routes by
 * exception type. I/O and servlet exceptions are rethrown unchanged, and SQL exceptions are
 * classified by message text and error code. Data-type exceptions become bad requests, unless they
 * are connection or platform failures or carry no message. Anything not recognised is either
 * rethrown or passed to the base handler, so callers either get a ServletResponseException to
 * throw or see the original exception propagate.
 */
package oracle.dbtools.rest.resource.generator.error;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionException;
import oracle.dbtools.raptor.datatypes.DataTypeException;
import oracle.dbtools.raptor.datatypes.DataTypePlatformException;

@Provides
public class AutoRestGeneratorErrors {
    
    @Inject
    public AutoRestGeneratorErrors() {
    }
    
    /**
     * Returns the response exception for the caller to throw. The I/O and servlet branches never
     * return; they rethrow their argument.
     */
    public ServletResponseException handle(Throwable t) throws ServletException, IOException {
        if(t instanceof IOException) return handle((IOException)t);
        if(t instanceof ServletException) return handle((ServletException)t);
        else return handleThrowable(t);
    }
    
    protected ServletResponseException handle(ServletException e) throws ServletException {
        throw e;
    }
    
    protected ServletResponseException handle(IOException e) throws IOException {
        throw e;
    }
    
    /**
     * From here on, any throwable that is not an SQLException is treated as a RuntimeException.
     */
    protected ServletResponseException handleThrowable(Throwable t) throws ServletException, IOException {
        if(t instanceof SQLException) return handle((SQLException)t);
        return handle((RuntimeException)t);
    }
    
    protected ServletResponseException handle(RuntimeException e) throws ServletException, IOException {
        if(e instanceof DataTypeException) return handle((DataTypeException)e);
        throw e;
    }
    
    /**
     * Without a localized message there is nothing to show the client, so the cause is classified
     * instead. An SQL or I/O cause is handled as such, and any other cause leads to the original
     * exception being rethrown.
     */
    protected ServletResponseException handle(DataTypeException e) throws ServletException, IOException {
        String message = e.getLocalizedMessage();
        if(null == message) {
            Throwable cause = e.getCause();
            if(cause instanceof SQLException) return handle((SQLException)cause);
            if(cause instanceof IOException) return handle((IOException)cause);
            throw e;
        }
        // Connection and platform data-type failures propagate even when they have a message. The
        // remaining data-type errors become 400 responses through the Throwable constructor.
        if((e instanceof DataTypeConnectionException) || (e instanceof DataTypePlatformException)) {
            throw e;
        }
        return new ResourceGeneratorBadRequestException(e);
    }

    public ServletResponseException handle(SQLException e) {
        final int errorCode = SQLExceptions.getErrorCode(e);
        final String message = e.getMessage();
        // Scan the error message for known vector error codes.
        if (message != null) {
            String upMsg = message.toUpperCase();
            if (upMsg.contains("ORA-51808") ||
                upMsg.contains("ORA-51803") ||
                upMsg.contains("ORA-51812") ||
                upMsg.contains("ORA-51805") ||
                upMsg.contains("ORA-51806") ||
                upMsg.contains("ORA-51813") ||
                upMsg.contains("ORA-51822")) {
                return new ResourceGeneratorBadRequestException(e);
            }
        }

        // ETag staleness and mismatch codes give a precondition-failed response rather than a bad
        // request.
        switch(errorCode) {
        case ETAG_STALE_1_DV_ERROR:
        case ETAG_STALE_2_DV_ERROR:
        case ETAG_STALE_3_DV_ERROR:
        case ETAG_MISMATCH_DV_ERROR:
            return new PreConditionFailedException();
        // Duality-view constraint violations and vector format problems are reported as 400 bad
        // requests.
        case KEY_NOT_UPDATABLE_DV_ERROR:
        case OBJECT_ID_INVALID_DV_ERROR:
        case TABLE_INSERT_PROHIBITED_DV_ERROR:
        case TABLE_DELETE_PROHIBITED_DV_ERROR:
        case TABLE_UPDATE_PROHIBITED_DV_ERROR:
        case COLUMN_UPDATE_PROHIBITED_DV_ERROR:
        case INSERT_UPDATE_INPUT_DV_ERROR:
        case MULTIPLE_INSERT_DV_ERROR:
        case PK_INCOMPLETE_DV_ERROR:
        case ORA_VECTOR_DIMENSION_MISMATCH_ERROR:
        case ORA_VECTOR_DIMENSION_FORMAT_ERROR:
        case ORA_VECTOR_DIMENSION_PRECISION_ERROR:
        case VECTOR_DISTANCE_DIMENSION_ERROR:
        case ORA_VECTOR_SPARSE_INDEX_NOT_ASCENDING_ERROR:
        case ORA_VECTOR_BINARY_DIMENSION_COUNT_ERROR:
        case ORA_VECTOR_DIMENSION_FORMAT_MISMATCH_ERROR:
            return new ResourceGeneratorBadRequestException(e);
        // Unknown duality-view errors, and any other code, still become 400 when the message
        // mentions "duality view" in any case. Otherwise the base ResourceGeneratorErrors rules
        // decide.
        case UNKNOWN_DV_ERROR:
        default: 
            if(message != null && message.toUpperCase().contains("DUALITY VIEW")) {
                return new ResourceGeneratorBadRequestException(e);
            }
            return SUPER.handle(e);
        }
    }
    
    public static final AutoRestGeneratorErrors getInstance() {
        return INSTANCE;
    }
    
    /**
     * Base handler for codes this class does not classify. It is declared above INSTANCE, so it is
     * assigned first.
     */
    private static final ResourceGeneratorErrors SUPER         = ResourceGeneratorErrors.getInstance();
    private static final AutoRestGeneratorErrors INSTANCE      = new AutoRestGeneratorErrors();
    private static final int                    ETAG_STALE_1_DV_ERROR                                       = 40896;
    private static final int                    ETAG_STALE_2_DV_ERROR                                       = 42699;
    private static final int                    ETAG_STALE_3_DV_ERROR                                       = 42698;
    private static final int                    ETAG_MISMATCH_DV_ERROR                                      = 61715;
    private static final int                    ORA_VECTOR_DIMENSION_MISMATCH_ERROR                         = 51803;
    private static final int                    ORA_VECTOR_DIMENSION_FORMAT_ERROR                           = 51805;
    private static final int                    ORA_VECTOR_DIMENSION_PRECISION_ERROR                        = 51806;
    private static final int                    ORA_VECTOR_BINARY_DIMENSION_COUNT_ERROR                     = 51813;
    private static final int                    ORA_VECTOR_SPARSE_INDEX_NOT_ASCENDING_ERROR                 = 51822;
    private static final int                    ORA_VECTOR_DIMENSION_FORMAT_MISMATCH_ERROR                  = 51812;
    private static final int                    KEY_NOT_UPDATABLE_DV_ERROR                                  = 40897;
    private static final int                    OBJECT_ID_INVALID_DV_ERROR                                  = 40898;
    private static final int                    UNKNOWN_DV_ERROR                                            = 40936;
    private static final int                    TABLE_INSERT_PROHIBITED_DV_ERROR                            = 40937;
    private static final int                    TABLE_DELETE_PROHIBITED_DV_ERROR                            = 40938;
    private static final int                    TABLE_UPDATE_PROHIBITED_DV_ERROR                            = 40939;
    private static final int                    COLUMN_UPDATE_PROHIBITED_DV_ERROR                           = 40940;
    private static final int                    INSERT_UPDATE_INPUT_DV_ERROR                                = 40943;
    private static final int                    MULTIPLE_INSERT_DV_ERROR                                    = 40948;
    private static final int                    PK_INCOMPLETE_DV_ERROR                                      = 42603;
    private static final int                    VECTOR_DISTANCE_DIMENSION_ERROR                             = 51808;
}
