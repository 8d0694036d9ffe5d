package org.eclipse.maynstall.client.model.provider.internal;

import org.eclipse.maynstall.client.model.provider.internal.constraint.DefaultConstraint;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.ConstraintFactory;

/**
 * Makes the constraints of one criteria.
 */
public class DefaultConstraintFactory implements ConstraintFactory {

	private final DefaultSearchCriteria<?> m_criteria;

	public DefaultConstraintFactory(DefaultSearchCriteria<?> criteria) {
		m_criteria = criteria;
	}

	public Constraint equal(String attribute, Object value) {
		return new DefaultConstraint(attribute, value);
	}
}
