package org.eclipse.maynstall.model.core;

/**
 * The change state of one attribute of one object: dirty when its own value was set, implied dirty
 * when only a mapping collection that it holds changed.
 */
public class AttributeState {

	private boolean m_dirty;

	private boolean m_impliedDirty;

	public boolean isDirty() {
		return m_dirty;
	}

	public void setDirty(boolean dirty) {
		m_dirty = dirty;
	}

	public boolean isImpliedDirty() {
		return m_impliedDirty;
	}

	public void setImpliedDirty(boolean impliedDirty) {
		m_impliedDirty = impliedDirty;
	}
}
