/*
 * Checked failure of an attribute read or write, wrapping its cause.
 */
package org.eclipse.maynstall.model.core.exceptions;

public class AttributeException extends Exception {

	public AttributeException(String message, Throwable cause) {
		super(message, cause);
	}
}
