package org.eclipse.maynstall.model.core.exceptions;

/**
 * An update was refused because the object was changed elsewhere since it was read.
 */
public class RevisionCheckException extends PersistException {

	public RevisionCheckException(String message) {
		super(message);
	}
}
