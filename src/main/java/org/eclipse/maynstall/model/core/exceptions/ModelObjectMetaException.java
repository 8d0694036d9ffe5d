package org.eclipse.maynstall.model.core.exceptions;

/**
 * Thrown where the meta of a model object can not be read.
 */
public class ModelObjectMetaException extends Exception {

}
