/*
 * Creates model objects as instances of a generated subclass per model class, which also
 * implements IModelProxy. createModelObject builds a per-object meta from cloned prototype
 * attributes, gets the cached subclass or generates it, instantiates it, puts the meta in the
 * public field and then binds the attributes. The generated class sends IModelProxy's methods and
 * each intercepted getter and setter to Interceptor, which reads the meta back from that field.
 * Generated classes live in a static cache shared by all contexts.
 */
package org.eclipse.maynstall.client.model.provider.internal;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.FieldValue;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.matcher.ElementMatchers;

import org.eclipse.maynstall.model.core.IModelContextMeta;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.w3c.dom.Element;

/**
 * Makes model objects: instances of a generated subclass of the model class that also implements
 * {@link IModelProxy}, whose property getters and setters go through the object's attributes.
 */
public class ModelObjectFactory {

	private static final String META_FIELD = "$MAYNSTALL_meta";

	/**
	 * Keyed by model class; it is read and written only inside the synchronized getProxyClass.
	 */
	private static final Map<Class, Class> PROXY_CLASSES = new HashMap<Class, Class>();

	public static Object createModelObject(Class type, IModelContextMeta contextMeta) throws Exception {
		final ModelObjectMeta classMeta = (ModelObjectMeta) contextMeta.getClassMeta(type);
		final ModelObjectMeta meta = new ModelObjectMeta(classMeta);
		final Class proxyClass = getProxyClass(classMeta);
		final Object proxy = proxyClass.getConstructor().newInstance();
		// The field must be set before bind, because binding asks the proxy for its meta, which
		// the interceptor reads from this field.
		proxyClass.getField(META_FIELD).set(proxy, meta);
		meta.bind((IModelProxy) proxy);
		return proxy;
	}

	private static synchronized Class getProxyClass(ModelObjectMeta classMeta) {
		final Class type = classMeta.getType();
		Class proxyClass = PROXY_CLASSES.get(type);
		if (proxyClass == null) {
			final List<String> accessors = new ArrayList<String>();
			for (final Method method : type.getMethods()) {
				final String property = getPropertyName(method);
				// Only accessors of a known property are intercepted; getClass also names a
				// property, class, and is intercepted only if the class meta has one.
				if (property != null && classMeta.getPropertyMeta(property) != null) {
					accessors.add(method.getName());
				}
			}
			// Loaded with the WRAPPER strategy, into a new class loader whose parent is the model
			// class's loader.
			proxyClass = new ByteBuddy().subclass(type).implement(IModelProxy.class)
					.defineField(META_FIELD, ModelObjectMeta.class, Visibility.PUBLIC)
					.method(ElementMatchers.namedOneOf(accessors.toArray(new String[accessors.size()])).or(ElementMatchers.isDeclaredBy(IModelProxy.class)))
					.intercept(MethodDelegation.to(Interceptor.class))
					.make().load(type.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();
			PROXY_CLASSES.put(type, proxyClass);
		}
		return proxyClass;
	}

	/**
	 * @return the property of a getter (getX, isX) or setter (setX), or null for other methods
	 */
	private static String getPropertyName(Method method) {
		final String name = method.getName();
		// For example, getName gives name, setTeam gives team and isActive gives active; a bare
		// get has nothing after the prefix and gives null.
		final int prefix = name.startsWith("is") ? 2 : name.startsWith("get") || name.startsWith("set") ? 3 : 0;
		if (prefix == 0 || name.length() == prefix || method.getParameterCount() != (name.startsWith("set") ? 1 : 0)) {
			return null;
		}
		return Introspector.decapitalize(name.substring(prefix));
	}

	public static class Interceptor {

		@RuntimeType
		public static Object intercept(@FieldValue(META_FIELD) ModelObjectMeta meta, @Origin Method method, @AllArguments Object[] args) throws Exception {
			switch (method.getName()) {
				case "$MAYNSTALL_getModelObjectMeta":
					return meta;
				case "$MAYNSTALL_toDOM":
					meta.toDOM((Element) args[0]);
					return null;
				case "$MAYNSTALL_fromDOM":
					meta.fromDOM((Element) args[0]);
					return null;
			}
			final AbstractAttribute attr = (AbstractAttribute) meta.getPropertyMeta(getPropertyName(method));
			// Intercepted setters take one argument and getters none, so the argument count tells
			// them apart.
			if (args.length == 1) {
				attr.setValue(args[0]);
				return null;
			}
			// Loads the owning object first when the attribute is bound to a proxy.
			attr.populateIfNeeded();
			final Object value = attr.getValue();
			// A primitive getter answers its default for a value not loaded
			return value == null && method.getReturnType().isPrimitive() ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : value;
		}
	}
}
