package org.eclipse.maynstall.client.model.provider.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A plain attribute: a value that the XML carries as text.
 */
public class Attribute extends AbstractAttribute {

	public Attribute(Field field, Method getter, Method setter) {
		super(field, getter, setter);
	}
}
