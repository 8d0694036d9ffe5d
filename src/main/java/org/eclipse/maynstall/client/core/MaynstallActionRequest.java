package org.eclipse.maynstall.client.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One request to the model server: an XML document that is POSTed to the URL in the system
 * property maynstall.server.
 */
public class MaynstallActionRequest {

	public static final String SERVER_PROPERTY = "maynstall.server";

	private final Element m_requestData;

	private String m_debugDescription = "";

	public MaynstallActionRequest() {
		try {
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			m_requestData = (Element) document.appendChild(document.createElement("request"));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAction(String action) {
		m_requestData.setAttribute("action", action);
	}

	/**
	 * @return the root element, into which the criteria write themselves
	 */
	public Element getRequestData() {
		return m_requestData;
	}

	/**
	 * Sets the text, a {@link MessageFormat} pattern, by which errors of this request name it.
	 */
	public void setDebugDescription(String pattern, Object[] arguments) {
		m_debugDescription = " while " + MessageFormat.format(pattern, arguments);
	}

	/**
	 * @throws MaynstallActionException when the server answers an error element
	 */
	public MaynstallActionResponse execute() throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) URI.create(System.getProperty(SERVER_PROPERTY, "http://localhost:8765/")).toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(MaynstallElements.getElementAsString(m_requestData).getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("The server answered " + connection.getResponseCode() + m_debugDescription);
		}
		final byte[] answer;
		try (InputStream in = connection.getInputStream()) {
			answer = in.readAllBytes();
		}
		if (answer.length == 0) {
			return new MaynstallActionResponse(null);
		}
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
		if (root.getTagName().equals("error")) {
			throw new MaynstallActionException(root.getAttribute("message") + m_debugDescription, root.getAttribute("class"));
		}
		return new MaynstallActionResponse(root);
	}
}
