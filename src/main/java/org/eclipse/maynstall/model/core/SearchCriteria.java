package org.eclipse.maynstall.model.core;

public interface SearchCriteria<T> {

	SearchCriteria<T> addConstraint(Constraint constraint);

	SearchCriteria<T> addConstraints(Constraint[] constraints);

	Class<T> getType();

	IModelContext getContext();

	ConstraintFactory getConstraintFactory();

	boolean hasConstraints();

	void setDepth(CriteriaDepth depth);

	CriteriaDepth getDepth();

	/**
	 * Appends this criteria to the given request element and returns that element.
	 */
	Object toQueryLanguage(Object top) throws Exception;

	/**
	 * Reads the constraints that the given element holds and adds them.
	 */
	void fromQueryLanguage(Object top) throws Exception;
}
