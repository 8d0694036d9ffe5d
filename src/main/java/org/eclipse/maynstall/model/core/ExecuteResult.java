package org.eclipse.maynstall.model.core;

/**
 * The answer of a server procedure: the objects it named as results, and every object it carried.
 */
public class ExecuteResult {

	private final Object[] m_results;

	private final Object[] m_objects;

	public ExecuteResult(Object[] results, Object[] objects) {
		m_results = results;
		m_objects = objects;
	}

	public Object[] getResults() {
		return m_results;
	}

	public Object[] getObjects() {
		return m_objects;
	}
}
