package org.eclipse.maynstall.client.model.provider.internal;

import org.eclipse.maynstall.client.model.provider.internal.constraint.DefaultConstraint;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.ConstraintFactory;

/**
 * Makes the constraints of one criteria; a constraint needs nothing of the criteria itself.
 */
public class DefaultConstraintFactory implements ConstraintFactory {

	public DefaultConstraintFactory(DefaultSearchCriteria<?> criteria) {
	}

	public Constraint equal(String attribute, Object value) {
		return new DefaultConstraint(attribute, value);
	}
}
