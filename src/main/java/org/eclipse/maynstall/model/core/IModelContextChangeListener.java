/*
 * Receives each ModelContextChangeEvent: per-object changes, and whether they were persisted.
 */
package org.eclipse.maynstall.model.core;

public interface IModelContextChangeListener {

	void modelChanged(ModelContextChangeEvent event);
}
