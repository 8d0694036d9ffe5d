package org.eclipse.maynstall.model.provider.common;

import java.util.Map;

import org.eclipse.maynstall.client.model.provider.internal.AttributeFactory;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.IIdAttribute;
import org.eclipse.maynstall.model.core.IObjectMeta;
import org.eclipse.maynstall.model.provider.common.util.MetaHelper;

/**
 * The meta of a plain object, such as a composite key: its attributes read and write the object's
 * properties through their getters and setters.
 */
public class ObjectMeta implements IObjectMeta {

	private final Map<String, BaseAbstractAttribute> m_properties;

	public ObjectMeta(Object object) throws IllegalAccessException {
		m_properties = MetaHelper.findProperties(object.getClass(), AttributeFactory.getInstance());
		for (final BaseAbstractAttribute attr : m_properties.values()) {
			attr.setObject(object);
		}
	}

	/**
	 * @return null: a plain object has no id of its own
	 */
	public IIdAttribute getIDMeta() {
		return null;
	}

	public IAttribute getPropertyMeta(String name) {
		return m_properties.get(name);
	}
}
