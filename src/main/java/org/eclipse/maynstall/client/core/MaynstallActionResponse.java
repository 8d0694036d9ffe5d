package org.eclipse.maynstall.client.core;

import org.w3c.dom.Element;

public class MaynstallActionResponse {

	private final Element m_responseData;

	public MaynstallActionResponse(Element responseData) {
		m_responseData = responseData;
	}

	/**
	 * @return the root element of the answer, or null for an empty answer
	 */
	public Element getResponseData() {
		return m_responseData;
	}
}
