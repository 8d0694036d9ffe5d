/*
 * Gives the context's meta, and gets a model object by type, identifier and depth.
 */
package org.eclipse.maynstall.model.core;

import org.eclipse.maynstall.model.core.exceptions.ModelContextException;

public interface IModelContext {

	IModelContextMeta getMeta();

	<T> T get(Class<T> modelInterface, Object identifier, Depth depth) throws ModelContextException;
}
