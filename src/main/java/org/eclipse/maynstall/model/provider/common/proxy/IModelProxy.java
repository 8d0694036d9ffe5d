package org.eclipse.maynstall.model.provider.common.proxy;

import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.w3c.dom.Element;

/**
 * Implemented by every proxy of a model class. The names keep clear of the model class's own
 * methods.
 */
public interface IModelProxy {

	BaseModelObjectMeta $MAYNSTALL_getModelObjectMeta();

	/**
	 * Writes the object's id and its dirty attributes and references into the element.
	 */
	void $MAYNSTALL_toDOM(Element element) throws Exception;

	/**
	 * Reads the id, revision, attributes and references of an object element.
	 */
	void $MAYNSTALL_fromDOM(Element element) throws Exception;
}
