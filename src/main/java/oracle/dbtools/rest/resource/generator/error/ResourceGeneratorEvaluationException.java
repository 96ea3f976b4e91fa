/*
 * Wraps a failure met while evaluating a resource generator into a servlet error response. The
 * response's problem uses the user-defined resource error HTTP code and the audit flag. Each
 * constructor starts from the shared PROBLEM template and adds a product error message and a
 * reason, built by the matching message and reason overloads. The SQLException form also attaches
 * the exception and reports its vendor error code. The String form uses a separate message code
 * with an empty code slot.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rest.errors.RestServicesErrors;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorEvaluationException extends ServletResponseException {
	
	private static final long serialVersionUID = 2702951476899483340L;

	/**
	 * Package-private, so only classes in this package can raise it.
	 */
	ResourceGeneratorEvaluationException(SQLException cause) { 
		super(PROBLEM.instance().
				    using(message(cause)).
					reason(reason(cause)).
					exception(cause).
					build());
	}
	
	ResourceGeneratorEvaluationException(String cause) { 
		super(PROBLEM.instance().
				    using(message(cause)).
					reason(reason(cause)).
					build());
	}


	/**
	 * The message gets two cause arguments, the SQL error code as text and the exception message,
	 * so both appear in the formatted product error.
	 */
	private static final ProductErrorMessage message(SQLException cause) { 
		ProductErrorMessage message = 
				ProductErrorMessages.from(RestServicesErrors.class, 25001).
									 cause(PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)),cause.getMessage()).
									 build();
		return message;
	}
	
	private static final ProductErrorMessage message(String cause) { 
		ProductErrorMessage message = 
				ProductErrorMessages.from(RestServicesErrors.class, 25002).
									 cause("",cause).
									 build();
		return message;
	}


	/**
	 * The reason pairs a detailed message carrying the SQL error code and text with a second
	 * message taken from error 25001 with no cause arguments filled in.
	 */
	private static final Reason reason(SQLException cause) { 
		Reason reason = 
				oracle.dbtools.http.errors.Reason.
				   reason("resource.generator.evaluation", 
						   ResourceGeneratorMessages.from("ErrorDuringEvaluationOfResource", PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)), cause.getMessage()),
						   sanitizedReason(25001));
		
		return reason;
	}
	
	private static final Reason reason(String cause) { 
		Reason reason = 
				oracle.dbtools.http.errors.Reason.
				   reason("resource.generator.evaluation", 
						   ResourceGeneratorMessages.from("ExceptionDuringEvaluationOfResource", cause),
						   sanitizedReason(25002));
		return reason;
	}

	
	/**
	 * Builds the product message for the given code with no cause and returns only its
	 * translatable text.
	 */
	private static Translatable sanitizedReason(int code) {
		return ProductErrorMessages.from(RestServicesErrors.class, code).build().message();
	}

	/**
	 * Shared by both constructors, each of which calls instance() on it before adding its own
	 * message and reason.
	 */
	private static final Problem PROBLEM =
		Problem.builder(HttpErrorCodes.USER_DEFINED_RESOURCE_ERROR, Problem.AUDIT).
				build();
}
