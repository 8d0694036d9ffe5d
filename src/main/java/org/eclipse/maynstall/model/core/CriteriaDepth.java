package org.eclipse.maynstall.model.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link Depth} that the caller may narrow to some attributes and widen to some references and
 * sets, which are then loaded at their own depth. It is custom once anything was added.
 */
public class CriteriaDepth {

	private final Depth m_type;

	private final List<String> m_attributes = new ArrayList<String>();

	private final Map<String, Depth> m_references = new LinkedHashMap<String, Depth>();

	private final Map<String, Depth> m_sets = new LinkedHashMap<String, Depth>();

	public CriteriaDepth(Depth type) {
		m_type = type;
	}

	public Depth getType() {
		return m_type;
	}

	public boolean isCustom() {
		return !m_attributes.isEmpty() || !m_references.isEmpty() || !m_sets.isEmpty();
	}

	public CriteriaDepth addAttribute(String key) {
		m_attributes.add(key);
		return this;
	}

	public CriteriaDepth addReference(String key, Depth depth) {
		m_references.put(key, depth);
		return this;
	}

	public CriteriaDepth addSet(String key, Depth depth) {
		m_sets.put(key, depth);
		return this;
	}

	public List<String> getAttributes() {
		return m_attributes;
	}

	public Map<String, Depth> getReferences() {
		return m_references;
	}

	public Map<String, Depth> getSets() {
		return m_sets;
	}
}
