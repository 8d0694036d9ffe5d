package org.eclipse.maynstall.model.core.exceptions;

/**
 * The server does not know the object.
 */
public class NoObjectException extends PopulateException {

	public NoObjectException(String message) {
		super(message);
	}
}
