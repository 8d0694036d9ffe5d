package org.eclipse.maynstall.model.provider.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Id;
import javax.persistence.IdClass;

import org.eclipse.maynstall.client.model.provider.internal.AttributeFactory;
import org.eclipse.maynstall.model.provider.common.BaseAbstractAttribute;

/**
 * Finds the properties of model classes and composite keys.
 */
public class MetaHelper {

	/**
	 * Makes an attribute for each field of the type and its superclasses that has a public getter
	 * and setter, static and transient fields left out. The id fields of a composite key make one
	 * attribute, under the name of the first.
	 */
	public static Map<String, BaseAbstractAttribute> findProperties(Class type, AttributeFactory factory) throws IllegalAccessException {
		final Map<String, BaseAbstractAttribute> properties = new LinkedHashMap<String, BaseAbstractAttribute>();
		boolean compositeFound = false;
		for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (final Field field : c.getDeclaredFields()) {
				final String name = field.getName();
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic() || properties.containsKey(name)) {
					continue;
				}
				final String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
				final Method getter = findMethod(type, (field.getType() == boolean.class ? "is" : "get") + suffix);
				final Method setter = findMethod(type, "set" + suffix, field.getType());
				if (getter == null || setter == null || isComposite(field) && compositeFound) {
					continue;
				}
				compositeFound |= isComposite(field);
				properties.put(name, factory.createAttribute(field, getter, setter));
			}
		}
		return properties;
	}

	private static Method findMethod(Class type, String name, Class... parameters) {
		try {
			return type.getMethod(name, parameters);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * @return true for an id field of a class whose id is a composite key (IdClass)
	 */
	public static boolean isComposite(Field field) {
		return field.isAnnotationPresent(Id.class) && field.getDeclaringClass().isAnnotationPresent(IdClass.class);
	}
}
