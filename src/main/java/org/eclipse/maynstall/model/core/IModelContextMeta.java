package org.eclipse.maynstall.model.core;

import org.w3c.dom.Element;

public interface IModelContextMeta {

	IClassMeta getClassMeta(Class type);

	IObjectMeta getModelObjectMeta(Object object);

	Object getId(Object object);

	void setId(Object object, Object id);

	/**
	 * @return true when the object was loaded whole, not lazily nor at a custom depth
	 */
	boolean hasAllData(Object object);

	/**
	 * @return the object that an element with a type and an id names, got lazily, or null when the
	 *         element holds no id
	 */
	Object getReference(Element element) throws Exception;
}
