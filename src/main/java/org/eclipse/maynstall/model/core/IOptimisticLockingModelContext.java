package org.eclipse.maynstall.model.core;

/**
 * A context that can send the revision of each updated object, so that the server refuses an
 * update of an object changed elsewhere in the meantime.
 */
public interface IOptimisticLockingModelContext extends IModelContext {

	boolean isCheckForRevisionConflicts();

	void setCheckForRevisionConflicts(boolean checkForRevisionConflicts);
}
