/*
 * A SQLException subtype whose only constructor takes a message and an underlying cause.
 */
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

public class DeepSecConfigurationException extends SQLException {

	private static final long serialVersionUID = 1L;

	public DeepSecConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
