/*
 * Looks up a class's id attribute and its properties' attributes by name.
 */
package org.eclipse.maynstall.model.core;

public interface IClassMeta {

	IIdAttribute getIDMeta();

	IAttribute getPropertyMeta(String name);
}
