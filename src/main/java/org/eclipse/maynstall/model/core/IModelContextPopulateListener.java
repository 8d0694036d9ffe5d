/*
 * Receives each ModelContextPopulateEvent, which carries the objects a load brought.
 */
package org.eclipse.maynstall.model.core;

public interface IModelContextPopulateListener {

	void modelPopulated(ModelContextPopulateEvent event);
}
