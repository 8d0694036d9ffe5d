package org.eclipse.maynstall.model.core;

public interface IIdAttribute extends IAttribute {

	/**
	 * @return the attribute of one property of a composite key, or null for a single id
	 */
	IAttribute getProperty(String name);

	boolean isComposite();

	/**
	 * @return the temporary id that a new object is sent under until the server gives it one
	 */
	String getAssignedId();
}
