package org.eclipse.maynstall.model.core;

/**
 * A condition on one attribute of the searched objects, made by the criteria's {@link ConstraintFactory}.
 */
public interface Constraint {
}
