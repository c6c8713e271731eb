package com.galmebex.dp.books.android.net;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A utility class for parsing XML.
 */
public class XmlUtil {

	/**
	 * Get the first node matches given node name.
	 *
	 * @param doc
	 *            the Document object.
	 * @param nameame
	 *            the name to be matched.
	 * @return the Node object.
	 */
	public static Node getChildNodeByName(Document doc, String nameame) {
		Node child = null;
		NodeList childNodes = doc.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = childNodes.item(i);
			if (node.getNodeName().equalsIgnoreCase(nameame)) {
				child = node;
				break;
			}
		}
		return child;
	}

	/**
	 * Get the first node matches given node name.
	 *
	 * @param parent
	 *            the Node object.
	 * @param nameame
	 *            the name to be matched.
	 * @return the Node object.
	 */
	public static Node getChildNodeByName(Node parent, String nameame) {
		Node child = null;
		NodeList childNodes = parent.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = childNodes.item(i);
			if (node.getNodeName().equalsIgnoreCase(nameame)) {
				child = node;
				break;
			}
		}
		return child;
	}

	/**
	 * Get all nodes match the given node name.
	 *
	 * @param doc
	 *            the Document object.
	 * @param nameame
	 *            the name to be matched.
	 * @return the Node object list.
	 */
	public static ArrayList<Node> getChildrenByName(Document doc, String nameame) {
		ArrayList<Node> children = new ArrayList<Node>();
		NodeList childNodes = doc.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = childNodes.item(i);
			if (node.getNodeName().equalsIgnoreCase(nameame)) {
				children.add(node);
			}
		}
		return children;
	}

	/**
	 * Get all nodes match the given node name.
	 *
	 * @param parent
	 *            the Node object.
	 * @param nameame
	 *            the name to be matched.
	 * @return the Node object list.
	 */
	public static ArrayList<Node> getChildrenByName(Node parent, String nameame) {
		ArrayList<Node> children = new ArrayList<Node>();
		NodeList childNodes = parent.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = childNodes.item(i);
			if (node.getNodeName().equalsIgnoreCase(nameame)) {
				children.add(node);
			}
		}
		return children;
	}

	/**
	 * Get the value of the node.
	 * 
	 * @param node
	 *            the Node object.
	 * @return the string value of the node.
	 */
	public static String getNodeValue(Node node) {
		String value = "";
		if (node == null) {
			return value;
		}
		Node firstnode = node.getFirstChild();
		if (firstnode == null) {
			return value;
		}
		value = firstnode.getNodeValue();
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Get the value of the sub node.
	 *
	 * @param node
	 *            the Node object.
	 * @param subNodeName
	 *            the name of the sub node.
	 * @return the string value of the node.
	 */
	public static String getSubNodeValue(Node node, String subNodeName) {
		String value = "";
		if (node == null) {
			return value;
		}
		if (subNodeName == null) {
			return value;
		}
		if (subNodeName.length() == 0) {
			return value;
		}
		Node sub = getChildNodeByName(node, subNodeName);
		if (sub == null) {
			return value;
		}
		Node firstnode = sub.getFirstChild();
		if (firstnode == null) {
			return value;
		}
		value = firstnode.getNodeValue();
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Get the value of an attribute of the node.
	 * 
	 * @param node
	 *            the Node object.
	 * @param attr
	 *            the attribute name.
	 * @return the attribute value, or an empty string.
	 */
	public static String getNodeAttribute(Node node, String attr) {
		String s = "";
		if (node == null) {
			return s;
		}
		NamedNodeMap attr_map = node.getAttributes();
		Node attr_node = attr_map.getNamedItem(attr);
		if (attr_node != null) {
			s = attr_node.getNodeValue();
		}
		return s;
	}

	/**
	 * Get the value of an attribute of the node as an int.
	 * 
	 * @param node
	 *            the Node object.
	 * @param attr
	 *            the attribute name.
	 * @return the attribute value, or 0 if missing or not a number.
	 */
	public static int getNodeAttributeInt(Node node, String attr) {
		int ret = 0;
		if (node == null) {
			return ret;
		}
		String s = "";
		NamedNodeMap attr_map = node.getAttributes();
		Node attr_node = attr_map.getNamedItem(attr);
		if (attr_node != null) {
			s = attr_node.getNodeValue();
		}
		try {
			ret = Integer.parseInt(s);
		} catch (Exception e) {
			// not a number, keep 0
		}
		return ret;
	}
}
