/*
 * The kind of change a ModelObjectChange records for one object.
 */
package org.eclipse.maynstall.model.core;

public enum ModelChangeOperation {
	Create, Update, Delete
}
