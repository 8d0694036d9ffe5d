package org.eclipse.maynstall.model.core;

public interface ConstraintFactory {

	/**
	 * @param attribute the property name; a reference property takes a model object as value
	 */
	Constraint equal(String attribute, Object value);
}
