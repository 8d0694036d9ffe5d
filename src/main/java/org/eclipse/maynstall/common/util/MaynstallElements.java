package org.eclipse.maynstall.common.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The elements among some DOM nodes, and helpers to build and read the XML of the protocol.
 */
public class MaynstallElements extends ArrayList<Element> {

	public MaynstallElements(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				add((Element) nodes.item(i));
			}
		}
	}

	public static Element createElement(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	/**
	 * Appends the text, if any, to the element.
	 */
	public static void encodeText(Element element, String text) {
		if (text != null) {
			element.appendChild(element.getOwnerDocument().createTextNode(text));
		}
	}

	public static String extractText(Element element) {
		return element.getTextContent();
	}

	public static List<Element> findChildren(Element parent, String name) {
		final List<Element> result = new ArrayList<Element>();
		for (final Element child : new MaynstallElements(parent.getChildNodes())) {
			if (child.getTagName().equals(name)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * @return the first child element of that name, or null
	 */
	public static Element findFirstChild(Element parent, String name) {
		final List<Element> children = findChildren(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * @return the element as an XML document, or "null" for no element
	 */
	public static String getElementAsString(Element element) {
		if (element == null) {
			return "null";
		}
		try {
			final StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("The element can not be written", e);
		}
	}
}
