package org.eclipse.maynstall.model.core;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

public class ModelContextChangeEvent extends EventObject {

	private final ModelObjectChange[] m_changes;

	private final boolean m_persisted;

	public ModelContextChangeEvent(Object source, ModelObjectChange[] changes) {
		this(source, changes, false);
	}

	/**
	 * @param persisted true when the changes were stored on the server, false when they are only
	 *            made in the source context
	 */
	public ModelContextChangeEvent(Object source, ModelObjectChange[] changes, boolean persisted) {
		super(source);
		m_changes = changes;
		m_persisted = persisted;
	}

	public ModelObjectChange[] getChanges() {
		return m_changes;
	}

	public boolean isPersisted() {
		return m_persisted;
	}

	/**
	 * The change of one object, named by its type's class name and its id.
	 */
	public static class ModelObjectChange {

		public final ModelChangeOperation type;

		public final String interfaceClass;

		public final Object identifier;

		public final Set<String> changedAttrs;

		public final Set<String> changedRefs;

		public final Set<String> changedCollections;

		public ModelObjectChange(ModelChangeOperation type, String interfaceClass, Object identifier) {
			this(type, interfaceClass, identifier, Collections.<String> emptySet(), Collections.<String> emptySet(), Collections.<String> emptySet());
		}

		public ModelObjectChange(ModelChangeOperation type, String interfaceClass, Object identifier, Set<String> changedAttrs, Set<String> changedRefs, Set<String> changedCollections) {
			this.type = type;
			this.interfaceClass = interfaceClass;
			this.identifier = identifier;
			this.changedAttrs = changedAttrs;
			this.changedRefs = changedRefs;
			this.changedCollections = changedCollections;
		}
	}
}
