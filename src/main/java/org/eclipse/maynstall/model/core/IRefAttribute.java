package org.eclipse.maynstall.model.core;

import java.util.Collection;

public interface IRefAttribute extends IAttribute {

	/**
	 * @return the set on the referenced object that maps this reference back, or null when there is
	 *         none
	 */
	Collection getMappingCollection();
}
