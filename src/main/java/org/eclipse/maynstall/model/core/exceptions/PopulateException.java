package org.eclipse.maynstall.model.core.exceptions;

/**
 * A failed load from the server. Unchecked, as loads run inside getters.
 */
public class PopulateException extends RuntimeException {

	public PopulateException(String message) {
		super(message);
	}

	public PopulateException(String message, Throwable cause) {
		super(message, cause);
	}

	public PopulateException(Throwable cause) {
		super(cause);
	}
}
