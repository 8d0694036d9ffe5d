package org.eclipse.maynstall.model.core;

/**
 * A populate listener that is told when a background load fails.
 */
public interface IBackgroundPopulateErrorHandler extends IModelContextPopulateListener {

	void populateError(Object object, Throwable error);
}
