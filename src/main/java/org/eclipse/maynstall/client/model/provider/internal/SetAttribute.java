package org.eclipse.maynstall.client.model.provider.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import javax.persistence.OneToMany;

import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * A mapping collection (OneToMany with mappedBy): its value is a {@link LazyLoadingSet} of the
 * objects whose reference mappedBy points at the owner.
 */
public class SetAttribute extends AbstractAttribute {

	private final String m_mappedBy;

	private final Class m_elementType;

	public SetAttribute(Field field, Method getter, Method setter) {
		super(field, getter, setter);
		m_mappedBy = field.getAnnotation(OneToMany.class).mappedBy();
		m_elementType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
	}

	@Override
	public void setObject(Object object, boolean forceState) {
		super.setObject(object, forceState);
		m_value = new LazyLoadingSet(getObject(), m_elementType, m_mappedBy, m_contextMeta);
	}

	LazyLoadingSet getSet() {
		return (LazyLoadingSet) m_value;
	}

	@Override
	public boolean isSet() {
		return true;
	}

	boolean isMappedBy(RefAttribute reference) {
		return m_mappedBy.equals(reference.getAttributeName()) && m_elementType.isAssignableFrom(((IModelProxy) reference.getObject()).$MAYNSTALL_getModelObjectMeta().getType());
	}

	/**
	 * Keeps the loaded set in step with a member whose reference was set or cleared, and makes the
	 * owner implied dirty.
	 */
	void memberChanged(IModelProxy member, boolean added) {
		final LazyLoadingSet set = getSet();
		if (set.isPopulated()) {
			if (added) {
				set.internalAdd(member);
			} else {
				set.internalRemove(member);
			}
		}
		m_state.setImpliedDirty(true);
		m_contextMeta.firePropertyChange(this);
	}
}
