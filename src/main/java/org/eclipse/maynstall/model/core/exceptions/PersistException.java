/*
 * Checked failure to store changes; RevisionCheckException extends it for refused updates.
 */
package org.eclipse.maynstall.model.core.exceptions;

public class PersistException extends Exception {

	public PersistException(String message) {
		super(message);
	}

	public PersistException(String message, Throwable cause) {
		super(message, cause);
	}
}
