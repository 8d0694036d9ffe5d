package org.eclipse.maynstall.client.core;

/**
 * An error that the server answered, with the class name of the exception that it met.
 */
public class MaynstallActionException extends Exception {

	private final String m_serverSideExceptionClassName;

	public MaynstallActionException(String message, String serverSideExceptionClassName) {
		super(message);
		m_serverSideExceptionClassName = serverSideExceptionClassName;
	}

	public String getServerSideExceptionClassName() {
		return m_serverSideExceptionClassName;
	}
}
