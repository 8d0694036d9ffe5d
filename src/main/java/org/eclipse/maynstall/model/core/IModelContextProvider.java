package org.eclipse.maynstall.model.core;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A model context that its host creates and then initializes.
 */
public interface IModelContextProvider extends IModelContext {

	void init(IModelContext parentContext, IConfigurationElement config, boolean contextManaged);
}
