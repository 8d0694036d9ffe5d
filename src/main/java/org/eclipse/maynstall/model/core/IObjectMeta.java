package org.eclipse.maynstall.model.core;

/**
 * The meta of one object: its attributes are bound to it.
 */
public interface IObjectMeta extends IClassMeta {
}
