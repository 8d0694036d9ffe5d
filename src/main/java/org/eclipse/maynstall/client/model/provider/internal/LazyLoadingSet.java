/*
 * Backs a one-to-many collection: the set of element-type objects whose reference named by
 * mappedBy points at the owner. The first iterator() or size() call loads it by searching the
 * owner's context for those objects, unless the owner is new. add and remove do not touch the
 * backing set; they set or clear the member's reference, while internalAdd and internalRemove
 * change the set directly. forget empties it so the next read searches again, and rehash rebuilds
 * it.
 */
package org.eclipse.maynstall.client.model.provider.internal;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.maynstall.client.model.provider.DefaultClientModelContext;
import org.eclipse.maynstall.client.model.provider.DefaultModelContextMeta;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.core.exceptions.PopulateException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * The set behind a mapping collection: the objects of the element type whose reference mappedBy
 * points at the owner. It is loaded by a search on its first read; the set of a new owner starts
 * loaded and empty.
 */
public class LazyLoadingSet extends AbstractSet<Object> {

	private final IModelProxy m_owner;

	private final Class m_elementType;

	private final String m_mappedBy;

	private final DefaultModelContextMeta m_contextMeta;

	private Set<Object> m_set = new HashSet<Object>();

	private boolean m_populated;

	public LazyLoadingSet(IModelProxy owner, Class elementType, String mappedBy, DefaultModelContextMeta contextMeta) {
		m_owner = owner;
		m_elementType = elementType;
		m_mappedBy = mappedBy;
		m_contextMeta = contextMeta;
	}

	public boolean isPopulated() {
		return m_populated || m_owner.$MAYNSTALL_getModelObjectMeta().isNew();
	}

	private synchronized void populateIfNeeded() {
		// If the search throws, m_populated stays false and the next read searches again.
		if (!isPopulated()) {
			final DefaultClientModelContext context = m_contextMeta.getProvider();
			final SearchCriteria<?> criteria = context.createSearchCriteria(m_elementType);
			// Finds the element objects whose mappedBy attribute equals the owner.
			criteria.addConstraint(criteria.getConstraintFactory().equal(m_mappedBy, m_owner));
			try {
				m_set.addAll(Arrays.asList(context.search(criteria)));
			} catch (Exception e) {
				throw new PopulateException("Error loading " + m_mappedBy + " set of " + m_elementType.getName(), e);
			}
		}
		m_populated = true;
	}

	@Override
	public Iterator<Object> iterator() {
		populateIfNeeded();
		return m_set.iterator();
	}

	@Override
	public int size() {
		populateIfNeeded();
		return m_set.size();
	}

	/**
	 * Points the member's reference at the owner.
	 */
	@Override
	public boolean add(Object member) {
		// contains() iterates, so the set is loaded first; a member that is already in it gives
		// false.
		return !contains(member) && setReference(member, m_owner);
	}

	/**
	 * Clears the member's reference.
	 */
	@Override
	public boolean remove(Object member) {
		return contains(member) && setReference(member, null);
	}

	private boolean setReference(Object member, Object target) {
		try {
			((IModelProxy) member).$MAYNSTALL_getModelObjectMeta().getPropertyMeta(m_mappedBy).setValue(target);
		} catch (AttributeException e) {
			throw new IllegalArgumentException(e);
		}
		return true;
	}

	public void internalAdd(Object member) {
		m_set.add(member);
	}

	public void internalRemove(Object member) {
		m_set.remove(member);
	}

	void forget() {
		m_populated = false;
		m_set.clear();
	}

	void rehash() {
		// A HashSet files elements by the hash code they had when added; copying refiles them, so
		// members whose hash code has changed are found again.
		m_set = new HashSet<Object>(m_set);
	}
}
