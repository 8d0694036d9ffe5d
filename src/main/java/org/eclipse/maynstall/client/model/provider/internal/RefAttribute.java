package org.eclipse.maynstall.client.model.provider.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.IRefAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * A reference (ManyToOne or OneToOne) to another model object.
 */
public class RefAttribute extends AbstractAttribute implements IRefAttribute {

	public RefAttribute(Field field, Method getter, Method setter) {
		super(field, getter, setter);
	}

	/**
	 * Returns null when there is no target, or when the target has no set mapped by this
	 * attribute.
	 */
	private SetAttribute getMappingAttribute() {
		if (m_value != null) {
			for (final Object attr : ((IModelProxy) m_value).$MAYNSTALL_getModelObjectMeta().getAttributes()) {
				if (attr instanceof SetAttribute && ((SetAttribute) attr).isMappedBy(this)) {
					return (SetAttribute) attr;
				}
			}
		}
		return null;
	}

	public Collection getMappingCollection() {
		final SetAttribute mapping = getMappingAttribute();
		return mapping == null ? null : mapping.getSet();
	}

	/**
	 * Moves the owning object from the mapping collection of the old target to the one of the new.
	 */
	@Override
	public void setValue(Object value) throws AttributeException {
		// Taken before super.setValue, since afterwards m_value holds the new target.
		final SetAttribute oldMapping = getMappingAttribute();
		if (oldMapping != null) {
			oldMapping.memberChanged(getObject(), false);
		}
		super.setValue(value);
		final SetAttribute newMapping = getMappingAttribute();
		if (newMapping != null) {
			newMapping.memberChanged(getObject(), true);
		}
	}

	/**
	 * Writes &lt;ref key="name" type="T" id="7"/&gt;, with no type and id for null.
	 */
	@Override
	public void toDOM(Element top) throws DOMException, AttributeException {
		final Element ref = MaynstallElements.createElement(top, "ref");
		ref.setAttribute("key", getAttributeName());
		if (getValue() != null) {
			final BaseModelObjectMeta target = ((IModelProxy) getValue()).$MAYNSTALL_getModelObjectMeta();
			ref.setAttribute("type", target.getType().getName());
			target.getIDMeta().toDOM(ref);
		}
	}

	@Override
	public void fromDOM(Element element) throws Exception {
		// internalSet keeps a loaded reference clean and leaves mapping collections alone;
		// m_contextMeta is set only when the attribute is bound to a proxy.
		internalSet(m_contextMeta.getReference(element));
	}
}
