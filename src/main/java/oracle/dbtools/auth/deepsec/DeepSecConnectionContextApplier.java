package oracle.dbtools.auth.deepsec;

import java.sql.SQLException;

/**
 * Hook that applies a DeepSec request context to a database connection.
 */
public interface DeepSecConnectionContextApplier {
	/** Request attribute name for this applier. */
	String ATTRIBUTE_NAME = DeepSecConnectionContextApplier.class.getName();

	/**
	 * Applies the DeepSec context to a database connection.
	 *
	 * @param context the request's DeepSec context
	 * @throws SQLException if validation or connection context configuration fails
	 */
	void enableDeepSec(DeepSecRequestContext context) throws SQLException;
}
