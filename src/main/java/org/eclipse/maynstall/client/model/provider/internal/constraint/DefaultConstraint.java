package org.eclipse.maynstall.client.model.provider.internal.constraint;

import java.util.Objects;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.util.DataTypeHandler;
import org.w3c.dom.Element;

/**
 * An attribute equals a value; for a reference the value is a model object.
 */
public class DefaultConstraint implements Constraint {

	private final String m_key;

	private final Object m_value;

	public DefaultConstraint(String key, Object value) {
		m_key = key;
		m_value = value;
	}

	/**
	 * Applies the constraint to the values that the object holds here, without loading it.
	 */
	public boolean matches(IModelProxy proxy) {
		final IAttribute attr = proxy.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(m_key);
		try {
			return attr != null && Objects.equals(m_value, attr.getValue());
		} catch (AttributeException e) {
			return false;
		}
	}

	/**
	 * Writes &lt;constraint key="name" op="eq"&gt;text&lt;/constraint&gt;, or with the type and id
	 * of a model object as value.
	 */
	public void toQueryLanguage(Element top) throws Exception {
		final Element constraint = MaynstallElements.createElement(top, "constraint");
		constraint.setAttribute("key", m_key);
		constraint.setAttribute("op", "eq");
		if (m_value instanceof IModelProxy) {
			final BaseModelObjectMeta meta = ((IModelProxy) m_value).$MAYNSTALL_getModelObjectMeta();
			constraint.setAttribute("type", meta.getType().getName());
			meta.getIDMeta().toDOM(constraint);
		} else if (m_value == null) {
			constraint.setAttribute("null", "true");
		} else {
			MaynstallElements.encodeText(constraint, DataTypeHandler.handle(m_value));
		}
	}

	@Override
	public String toString() {
		return m_key + " = " + m_value;
	}
}
