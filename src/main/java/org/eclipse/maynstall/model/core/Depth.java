package org.eclipse.maynstall.model.core;

/**
 * How much of an object is loaded. Lazy is never sent: it loads nothing.
 */
public enum Depth {
	Lazy, AttributesAndReferenceIDs
}
