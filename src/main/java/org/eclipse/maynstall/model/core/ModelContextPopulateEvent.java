/*
 * An event for a finished load, carrying its source and the loaded objects.
 */
package org.eclipse.maynstall.model.core;

import java.util.EventObject;

public class ModelContextPopulateEvent extends EventObject {

	private final Object[] m_objects;

	public ModelContextPopulateEvent(Object source, Object[] objects) {
		super(source);
		// Stored without copying, so getObjects returns this same array.
		m_objects = objects;
	}

	/**
	 * @return the objects that the load brought
	 */
	public Object[] getObjects() {
		return m_objects;
	}
}
