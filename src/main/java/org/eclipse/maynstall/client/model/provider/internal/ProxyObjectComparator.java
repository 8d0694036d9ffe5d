package org.eclipse.maynstall.client.model.provider.internal;

import java.util.Comparator;

import org.eclipse.maynstall.model.provider.common.BaseModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * Orders model objects by type name, then by id; objects without an id (new ones) come last. Only
 * the same object compares equal.
 */
public class ProxyObjectComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}
		final BaseModelObjectMeta meta1 = ((IModelProxy) o1).$MAYNSTALL_getModelObjectMeta();
		final BaseModelObjectMeta meta2 = ((IModelProxy) o2).$MAYNSTALL_getModelObjectMeta();
		int result = meta1.getType().getName().compareTo(meta2.getType().getName());
		final Object id1 = meta1.getId();
		final Object id2 = meta2.getId();
		if (result == 0 && (id1 == null || id2 == null)) {
			result = id1 == null ? (id2 == null ? 0 : 1) : -1;
		} else if (result == 0) {
			result = id1 instanceof Comparable && id1.getClass() == id2.getClass() ? ((Comparable) id1).compareTo(id2) : id1.toString().compareTo(id2.toString());
		}
		return result != 0 ? result : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
	}
}
