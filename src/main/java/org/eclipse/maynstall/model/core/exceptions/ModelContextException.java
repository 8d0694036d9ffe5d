/*
 * Checked failure of a context operation such as get, optionally wrapping a cause.
 */
package org.eclipse.maynstall.model.core.exceptions;

public class ModelContextException extends Exception {

	public ModelContextException(String message) {
		super(message);
	}

	public ModelContextException(String message, Throwable cause) {
		super(message, cause);
	}
}
