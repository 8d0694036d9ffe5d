package org.eclipse.maynstall.model.core;

import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * One property of a model object, or of a plain object such as a composite key.
 */
public interface IAttribute {

	Class getType();

	Object getValue() throws AttributeException;

	void setValue(Object value) throws AttributeException;

	boolean isId();

	/**
	 * Writes this attribute into the given object element.
	 */
	void toDOM(Element top) throws DOMException, AttributeException;
}
