/*
 * Reports which property, reference and mapping-collection names of a proxy are changed, reading
 * its attributes' dirty flags and returning sorted sets. The meta is fetched once, so each call
 * reads the current flags.
 */
package org.eclipse.maynstall.model.provider.common;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * Names what has changed on a model object since it was last persisted.
 */
public class ModelChangeInspectorImpl {

	private final BaseModelObjectMeta m_meta;

	public ModelChangeInspectorImpl(IModelProxy proxy) {
		m_meta = proxy.$MAYNSTALL_getModelObjectMeta();
	}

	public Set<String> getChangedProperties() {
		return collect(attr -> attr.isDirty() && !attr.isReference());
	}

	public Set<String> getChangedReferences() {
		return collect(attr -> attr.isDirty() && attr.isReference());
	}

	public Set<String> getChangedCollections() {
		// Sets use the implied-dirty flag that SetAttribute.memberChanged raises.
		return collect(attr -> attr.isImpliedDirty() && attr.isSet());
	}

	private Set<String> collect(Predicate<BaseAbstractAttribute> changed) {
		// TreeSet returns the names sorted.
		final Set<String> names = new TreeSet<String>();
		for (final BaseAbstractAttribute attr : m_meta.getAttributes()) {
			if (changed.test(attr)) {
				names.add(attr.getAttributeName());
			}
		}
		return names;
	}
}
