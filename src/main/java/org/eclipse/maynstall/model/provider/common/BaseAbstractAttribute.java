package org.eclipse.maynstall.model.provider.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.IRefAttribute;

/**
 * One property of a class, made once per class as a prototype and cloned for each object that it
 * is then bound to.
 */
public abstract class BaseAbstractAttribute implements IAttribute, Cloneable {

	protected final Field m_field;

	protected final Method m_getter;

	protected final Method m_setter;

	protected Class m_type;

	protected Object m_object;

	protected Object m_value;

	protected AttributeState m_state = new AttributeState();

	public BaseAbstractAttribute(Field field, Method getter, Method setter) {
		m_field = field;
		m_getter = getter;
		m_setter = setter;
		m_type = field.getType();
	}

	/**
	 * Binds the attribute to the object whose property it is.
	 */
	public abstract void setObject(Object object);

	public Class getType() {
		return m_type;
	}

	public String getAttributeName() {
		return m_field.getName();
	}

	public boolean isId() {
		return false;
	}

	public boolean isReference() {
		return this instanceof IRefAttribute;
	}

	public boolean isSet() {
		return false;
	}

	public boolean isDirty() {
		return m_state.isDirty();
	}

	public boolean isImpliedDirty() {
		return m_state.isImpliedDirty();
	}
}
