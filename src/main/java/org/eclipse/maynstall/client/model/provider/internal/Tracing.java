package org.eclipse.maynstall.client.model.provider.internal;

public class Tracing {

	/**
	 * Prints each request and answer; set by the system property maynstall.debug.communication.
	 */
	public static final boolean DEBUG_COMMUNICATION = Boolean.getBoolean("maynstall.debug.communication");
}
