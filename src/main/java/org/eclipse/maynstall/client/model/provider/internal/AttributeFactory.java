/*
 * Chooses the attribute class for one model field from its persistence annotations.
 */
package org.eclipse.maynstall.client.model.provider.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.eclipse.maynstall.model.provider.common.BaseAbstractAttribute;

/**
 * Makes the attribute of the kind that a field's annotations ask for.
 */
public class AttributeFactory {

	/**
	 * One shared instance; the factory holds no state.
	 */
	private static final AttributeFactory INSTANCE = new AttributeFactory();

	public static AttributeFactory getInstance() {
		return INSTANCE;
	}

	public BaseAbstractAttribute createAttribute(Field field, Method getter, Method setter) {
		if (field.isAnnotationPresent(Id.class)) {
			return new IdAttribute(field, getter, setter);
		}
		if (field.isAnnotationPresent(ManyToOne.class) || field.isAnnotationPresent(OneToOne.class)) {
			return new RefAttribute(field, getter, setter);
		}
		// A @OneToMany whose mappedBy is empty falls through to a plain Attribute.
		if (field.isAnnotationPresent(OneToMany.class) && !field.getAnnotation(OneToMany.class).mappedBy().isEmpty()) {
			return new SetAttribute(field, getter, setter);
		}
		return new Attribute(field, getter, setter);
	}
}
