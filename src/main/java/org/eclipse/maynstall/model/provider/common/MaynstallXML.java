package org.eclipse.maynstall.model.provider.common;

import org.w3c.dom.Element;

/**
 * Something that writes itself into the protocol's XML and reads itself back from it.
 */
public interface MaynstallXML {

	void toDOM(Element top) throws Exception;

	void fromDOM(Element element) throws Exception;
}
