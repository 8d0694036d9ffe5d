package org.eclipse.maynstall.model.provider.common;

public class RevisionUtils {

	/**
	 * Applies the revision that the server answered for the object.
	 */
	public static void setRevision(BaseModelObjectMeta meta, int revision) {
		meta.m_revision = revision;
	}
}
