package org.eclipse.maynstall.model.core.exceptions;

/**
 * Thrown where an attribute's state does not allow the operation.
 */
public class AttributeStateException extends Exception {

}
