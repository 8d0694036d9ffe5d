package org.eclipse.maynstall.client.model.provider.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.maynstall.client.model.provider.DefaultModelContextMeta;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.BaseAbstractAttribute;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.util.DataTypeHandler;
import org.eclipse.maynstall.model.provider.common.util.XMLHelper;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * An attribute of the client. Bound to a proxy, it keeps the value itself and tells its context of
 * changes; bound to a plain object, it reads and writes that object's property.
 */
public abstract class AbstractAttribute extends BaseAbstractAttribute {

	protected DefaultModelContextMeta m_contextMeta;

	public AbstractAttribute(Field field, Method getter, Method setter) {
		super(field, getter, setter);
	}

	/**
	 * @return the proxy, or the plain object (such as a composite key) that the attribute is bound to
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject() {
		return (T) m_object;
	}

	@Override
	public void setObject(Object object) {
		setObject(object, false);
	}

	public void setObject(Object object, boolean forceState) {
		if (m_object != null && !forceState) {
			throw new IllegalStateException("The object has already been set");
		}
		m_object = object;
		m_state = new AttributeState();
		if (object instanceof IModelProxy) {
			m_contextMeta = (DefaultModelContextMeta) ((IModelProxy) object).$MAYNSTALL_getModelObjectMeta().getModelContextMeta();
		}
	}

	private boolean isBoundToPlainObject() {
		return m_object != null && !(m_object instanceof IModelProxy);
	}

	public Object getValue() throws AttributeException {
		if (!isBoundToPlainObject()) {
			return m_value;
		}
		try {
			return m_getter.invoke(m_object);
		} catch (Exception e) {
			throw new AttributeException("There was an error reading " + getAttributeName(), e);
		}
	}

	/**
	 * Stores the value without making the attribute dirty.
	 */
	public void internalSet(Object value) {
		m_value = value;
	}

	public void setValue(Object value) throws AttributeException {
		if (isBoundToPlainObject()) {
			try {
				m_setter.invoke(m_object, value);
			} catch (Exception e) {
				throw new AttributeException("There was an error writing " + getAttributeName(), e);
			}
			return;
		}
		m_value = value;
		m_state.setDirty(true);
		if (m_contextMeta != null) {
			m_contextMeta.firePropertyChange(this);
		}
	}

	void markPersisted() {
		m_state = new AttributeState();
	}

	/**
	 * Loads the owning object if it has no data yet.
	 */
	void populateIfNeeded() {
		if (m_contextMeta != null) {
			m_contextMeta.populateIfNeeded(getObject());
		}
	}

	public void toDOM(Element top) throws DOMException, AttributeException {
		final Element attr = XMLHelper.buildAttr(top, getAttributeName(), DataTypeHandler.handle(getValue()));
		if (getValue() == null) {
			attr.setAttribute("null", "true");
		}
	}

	public void fromDOM(Element element) throws Exception {
		internalSet("true".equals(element.getAttribute("null")) ? null : DataTypeHandler.handle(MaynstallElements.extractText(element), getType()));
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		final AbstractAttribute clone = (AbstractAttribute) super.clone();
		clone.m_object = null;
		clone.m_value = null;
		clone.m_state = new AttributeState();
		clone.m_contextMeta = null;
		return clone;
	}
}
