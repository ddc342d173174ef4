// Replacement for the app's web service (which can't be had here): one parsed request, the
// <lertParams> envelope with its <common> part and the filter after it.
package server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Request {

	public String type = "", username = "", password = "", language = "", country = "",
			lastedUpdateDate = "";
	/** The first element of lertParams after common, or null. */
	public Element filter;
	/** The signed-in account on authenticated routes, else null. */
	public User user;

	Request(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getDocumentElement();
		type = root.getAttribute("type");
		Element common = child(root, "common");
		for (Node n = root.getFirstChild(); n != null && filter == null; n = n.getNextSibling()) {
			if (n instanceof Element && n != common) {
				filter = (Element) n;
			}
		}
		if (common != null) {
			Element authen = child(common, "authen");
			username = textOf(child(authen, "username"));
			password = textOf(child(authen, "password"));
			language = textOf(child(common, "language"));
			country = textOf(child(common, "country"));
			lastedUpdateDate = textOf(child(common, "lastedUpdateDate"));
		}
	}

	/** Trimmed text of the first element tag in the filter (the filter itself included), or "". */
	public String text(String tag) {
		List<Element> found = all(tag);
		return found.isEmpty() ? "" : textOf(found.get(0));
	}

	/** Attribute name of the first element tag in the filter (itself included), or "". */
	public String attr(String tag, String name) {
		List<Element> found = all(tag);
		return found.isEmpty() ? "" : found.get(0).getAttribute(name);
	}

	/** Every element tag in the filter, the filter itself included, in document order. */
	public List<Element> all(String tag) {
		List<Element> found = new ArrayList<Element>();
		if (filter != null) {
			if (filter.getTagName().equals(tag)) {
				found.add(filter);
			}
			NodeList list = filter.getElementsByTagName(tag);
			for (int i = 0; i < list.getLength(); i++) {
				found.add((Element) list.item(i));
			}
		}
		return found;
	}

	private static Element child(Element parent, String tag) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String textOf(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}
}
