package org.eclipse.maynstall.client.model.provider.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.IdClass;

import org.eclipse.maynstall.client.model.provider.DefaultModelContextMeta;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.IIdAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.core.exceptions.AttributeStateException;
import org.eclipse.maynstall.model.provider.common.BaseAbstractAttribute;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.util.DataTypeHandler;
import org.eclipse.maynstall.model.provider.common.util.MetaHelper;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * An <code>Attribute</code> extension that can handle single and composite
 * ID attributes.
 * 
 */
public class IdAttribute extends AbstractAttribute implements IIdAttribute {

	/**
	 * Set only for composite ids; it stays null otherwise, which is why getProperty checks
	 * isComposite first.
	 */
	private Map</* name */String, BaseAbstractAttribute> m_compositeKeyMapping;

	/**
	 * Constructor for <code>IdAttribute</code>.
	 * 
	 * @param field
	 *            the <code>Field</code> associated with the <code>Attribute</code>.
	 * @param getter
	 * @param setter
	 */
	public IdAttribute(Field field, Method getter, Method setter) {
		super(field, getter, setter);
		// Composite detection is delegated to MetaHelper, based on the field.
		if (isComposite()) {
			/* a class-level @IdClass supplies the composite key type */
			if (field.getDeclaringClass().isAnnotationPresent(IdClass.class)) {
				// Replacing m_type makes getType return the IdClass, so findProperties maps that
				// class's properties.
				m_type = field.getDeclaringClass().getAnnotation(IdClass.class).value();
			}

			try {
				m_compositeKeyMapping = MetaHelper.findProperties(getType(), AttributeFactory.getInstance());
			} catch (IllegalAccessException e) {
				throw new RuntimeException("There was an error retrieving the properties", e);
			}
		}
	}

	/**
	 * @see org.eclipse.maynstall.model.core.IIdAttribute#getProperty(String)
	 */
	@Override
	public IAttribute getProperty(String name) {
		// Returns null for non-composite ids, and for composite ids with an unknown name.
		if (!isComposite()) {
			return null;
		}

		return m_compositeKeyMapping.get(name);
	}

	/**
	 * @see org.eclipse.maynstall.model.core.IIdAttribute#isComposite()
	 */
	public boolean isComposite() {
		return MetaHelper.isComposite(m_field);
	}

	/**
	 * Convert the composite id into a map.
	 * 
	 * @return
	 */
	public Map<String, Object> convertToMap() {
		// A failed read of the id value is printed and yields an empty map, the same as a null id.
		final Map<String, Object> result = new HashMap<String, Object>();

		Object id = null;
		try {
			id = getValue();
		} catch (AttributeException e) {
			e.printStackTrace();
		}

		if (id == null) {
			return result;
		}
		for (final String key : m_compositeKeyMapping.keySet()) {

			final BaseAbstractAttribute attr = m_compositeKeyMapping.get(key);
			Object value;
			try {
				// A part not yet bound is bound to the id value before reading. Parts that are
				// null or fail to read are left out, so the map can have fewer keys than the
				// mapping.
				if (((AbstractAttribute) attr).getObject() == null) {
					attr.setObject(id);
				}
				value = attr.getValue();
			} catch (AttributeException e) {
				e.printStackTrace();
				continue;
			}

			if (value == null) {
				continue;
			}

			result.put(key, value);
		}
		return result;
	}

	/**
	 * @see org.eclipse.maynstall.model.core.IAttribute#toDOM(org.w3c.dom.Element)
	 */
	@Override
	public void toDOM(Element top) throws DOMException, AttributeException {

		// An unsaved object without an id value is written with its assigned id under "newid".
		// This path requires the bound object to be an IModelProxy.
		if (getValue() == null && ((IModelProxy) getObject()).$MAYNSTALL_getModelObjectMeta().isNew()) {
			top.setAttribute("newid", getAssignedId());
		} else {
			if (isComposite()) {
				// For example, key parts a=1 and b=x give id="COMPOSITE" plus <id><attr
				// key="a">1</attr><attr key="b">x</attr></id>, in HashMap order.
				top.setAttribute("id", "COMPOSITE");
				final Element id = MaynstallElements.createElement(top, "id");
				final Map<String, Object> map = convertToMap();
				for (final String key : map.keySet()) {
					final Element attr = MaynstallElements.createElement(id, "attr");
					attr.setAttribute("key", key);
					try {
						MaynstallElements.encodeText(attr, DataTypeHandler.handle(map.get(key)));
					} catch (Exception e) {
						throw new AttributeException("There was an error converting the value to DOM", e);
					}
				}
			} else {
				try {
					// A single id is converted to text by DataTypeHandler.
					top.setAttribute("id", DataTypeHandler.handle(getValue()));
				} catch (Exception e) {
					throw new AttributeException("There was an error converting the value to DOM", e);
				}
			}
		}
	}

	/**
	 * @param object
	 * @param forceState
	 */
	@Override
	public void setObject(Object object, boolean forceState) {
		/*don't allow this to set more than once without the boolean */

		if (m_object != null && !forceState) {
			// A second bind without forceState throws; with forceState the attribute is rebound.
			throw new IllegalStateException("The object has already been set");
		}
		m_object = object;

		// Each bind starts a fresh AttributeState and takes the context meta from the proxy's
		// metadata.
		m_state = new AttributeState();
		m_contextMeta = (DefaultModelContextMeta) ((IModelProxy) m_object).$MAYNSTALL_getModelObjectMeta().getModelContextMeta();

		if (isComposite()) {

			// Set my object for its sub types
			for (final String key : m_compositeKeyMapping.keySet()) {
				// forceState is passed through, so a forced rebind also rebinds every part
				// attribute.
				final AbstractAttribute compoundAttr = (AbstractAttribute) m_compositeKeyMapping.get(key);

				// Sub-attributes are bound to the id value, whose properties they read and write.
				compoundAttr.setObject(m_value, forceState);
			}
		}
	}

	/**
	 * @param element
	 * @throws DOMException
	 * @throws AttributeException
	 * @throws AttributeStateException
	 */
	@Override
	public void fromDOM(Element element) throws AttributeStateException, AttributeException, Exception {

		if (isComposite()) {
			// An empty composite id is instantiated through getType().newInstance(), which needs a
			// no-argument constructor, before its parts are filled.
			if (getValue() == null) {
				//it's not set so set me
				internalSet(getType().newInstance());
			}

			final MaynstallElements children = new MaynstallElements(element.getChildNodes());
			for (final Element el : children) {

				// Each child's key selects a part attribute, and the child's text is converted to
				// that part's type.
				final AbstractAttribute attr = (AbstractAttribute) m_compositeKeyMapping.get(el.getAttribute("key"));

				attr.internalSet(DataTypeHandler.handle(MaynstallElements.extractText(el), attr.getType()));
				// A part not yet bound is bound to the current id value.
				if (attr.getObject() == null) {
					attr.setObject(getValue());
				}
			}
		} else {
			// Without an id attribute, the current value is left unchanged.
			if (element.hasAttribute("id")) {
				
				internalSet(DataTypeHandler.handle(element.getAttribute("id"), getType()));
			
			}
		}
	}

	/**
	 * @see org.eclipse.maynstall.model.core.IAttribute#isId()
	 */
	public boolean isId() {
		return true;
	}

	/**
	 * @see org.eclipse.maynstall.model.core.IIdAttribute#getAssignedId()
	 */
	public String getAssignedId() {
		return ((IModelProxy) getObject()).$MAYNSTALL_getModelObjectMeta().getAssignedID();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Builds a fresh attribute from the same field and accessors; the value and bound object
		// are not carried over.
		return new IdAttribute(m_field, m_getter, m_setter);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof IdAttribute) {
			final IdAttribute attr = (IdAttribute) obj;
			try {
				// Two null ids are equal; a null id never equals a non-null one.
				if (getValue() == null && attr.getValue() == null) {
					return true;
				}

				if (getValue() == null) {
					return false;
				}

				if (isComposite()) {
					final Map<String, Object> thisMap = convertToMap();
					final Map<String, Object> thatMap = attr.convertToMap();

					// Only this id's keys are checked, and their values are non-null because
					// convertToMap drops nulls; keys present only in the other map are not
					// compared.
					for (final String key : thisMap.keySet()) {
						final Object thisObj = thisMap.get(key);
						final Object thatObj = thatMap.get(key);

						if (thisObj.equals(thatObj)) {
							continue;
						}

						return false;
					}
					return true;
				} else {
					return getValue().equals(attr.getValue());
				}

			} catch (AttributeException e) {

				// A failed read makes the ids count as unequal.
				return false;
			}

		} else {
			return false;
		}

	}

	@Override
	void populateIfNeeded() {
		// Population runs only while no value is held, so an id already set is not overwritten.
		if (m_value == null) {
			super.populateIfNeeded();
		}
	}
}
