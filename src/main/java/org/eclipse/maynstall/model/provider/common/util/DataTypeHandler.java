package org.eclipse.maynstall.model.provider.common.util;

import java.lang.invoke.MethodType;

/**
 * Converts attribute values to the text that the XML carries, and back.
 */
public class DataTypeHandler {

	public static String handle(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Converts text to the type: a String as it is, any other type, primitives and enums among
	 * them, through its static valueOf(String).
	 */
	public static Object handle(String text, Class type) throws Exception {
		if (text == null || type == String.class || type == Object.class) {
			return text;
		}
		if (type.isPrimitive()) {
			type = MethodType.methodType(type).wrap().returnType();
		}
		if (type == Character.class) {
			return text.charAt(0);
		}
		return type.getMethod("valueOf", String.class).invoke(null, text);
	}
}
