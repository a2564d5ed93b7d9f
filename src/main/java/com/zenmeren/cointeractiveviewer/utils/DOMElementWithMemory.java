/*
 * Wraps a DOM element so that the first child request builds a map from local name to wrapped
 * child elements, and every later request reads from that map. Value getters take the first
 * matching child's text and hand it to CatalogParserUtils, while list getters return all matches.
 * Attribute getters read the element itself.
 */
package com.zenmeren.cointeractiveviewer.utils;

import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM element that groups its direct child elements by local name the first time one is asked
 * for, so repeated lookups do not walk the child list again. Child values are the trimmed text of
 * the first direct child with that name; numbers, booleans and dates are read as the SAX parsers
 * read them (CatalogParserUtils), and a missing or unreadable value is null.
 */
public class DOMElementWithMemory {

	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	private final Element element;
	/**
	 * Null until the first child lookup, then built once and never refreshed, so later changes to
	 * the DOM are not seen.
	 */
	private HashMap<String, ArrayList<DOMElementWithMemory>> children;

	public DOMElementWithMemory(Element element) {
		this.element = element;
	}

	private HashMap<String, ArrayList<DOMElementWithMemory>> getChildren() {
		if (children == null) {
			children = new HashMap<String, ArrayList<DOMElementWithMemory>>();
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Text, comment and other non-element nodes are skipped.
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// Without namespace-aware parsing, local names are null, so the full node name,
				// prefix included, becomes the key.
				String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
				ArrayList<DOMElementWithMemory> named = children.get(name);
				if (named == null) {
					named = new ArrayList<DOMElementWithMemory>();
					children.put(name, named);
				}
				named.add(new DOMElementWithMemory((Element) node));
			}
		}
		return children;
	}

	/**
	 * The trimmed text of this element.
	 */
	private String getValue() {
		// getTextContent joins the text of all descendants, so an element with child elements
		// yields their text run together.
		return element.getTextContent().trim();
	}

	/**
	 * Direct children with that name, in document order; empty when there is none.
	 */
	public ArrayList<DOMElementWithMemory> getChildElementsWithName(String name) {
		ArrayList<DOMElementWithMemory> named = getChildren().get(name);
		// Returns a fresh list, so a caller changing it does not alter the cached one.
		return named == null ? new ArrayList<DOMElementWithMemory>() : new ArrayList<DOMElementWithMemory>(named);
	}

	public DOMElementWithMemory getChildElementWithName(String name) {
		ArrayList<DOMElementWithMemory> named = getChildren().get(name);
		// Lists in the map are never empty, so get(0) is the first match in document order.
		return named == null ? null : named.get(0);
	}

	public ArrayList<String> getChildValuesWithName(String name) {
		ArrayList<String> values = new ArrayList<String>();
		for (DOMElementWithMemory child : getChildElementsWithName(name))
			values.add(child.getValue());
		return values;
	}

	public String getChildValueAsString(String name) {
		DOMElementWithMemory child = getChildElementWithName(name);
		return child == null ? null : child.getValue();
	}

	public boolean getChildValueAsBoolean(String name, boolean defaultValue) {
		String value = getChildValueAsString(name);
		// The default applies only to a missing child; an empty child still goes to parseBoolean.
		return value == null ? defaultValue : CatalogParserUtils.parseBoolean(value);
	}

	/**
	 * Null when the child is missing.
	 */
	public Boolean getChildValueAsBoolean(String name) {
		String value = getChildValueAsString(name);
		return value == null ? null : Boolean.valueOf(CatalogParserUtils.parseBoolean(value));
	}

	public Integer getChildValueAsInteger(String name) {
		return CatalogParserUtils.parseInteger(getChildValueAsString(name));
	}

	public Long getChildValueAsLong(String name) {
		return CatalogParserUtils.parseLong(getChildValueAsString(name));
	}

	public Float getChildValueAsFloat(String name) {
		return CatalogParserUtils.parseFloat(getChildValueAsString(name));
	}

	public Date getChildValueAsDate(String name) {
		return CatalogParserUtils.parseDate(getChildValueAsString(name));
	}

	/**
	 * The attribute, or null. "xsi:type" is also found when the document uses another prefix
	 * for the XML Schema instance namespace.
	 */
	public String getAttributeAsString(String name) {
		// The literal name is tried first, so a document using the xsi prefix needs no namespace
		// lookup.
		if (element.hasAttribute(name))
			return element.getAttribute(name);
		if (name.startsWith("xsi:")) {
			// Cuts the four-character prefix, so xsi:type looks for type in the XML Schema
			// instance namespace, whatever prefix the document bound to it.
			String localName = name.substring(4);
			if (element.hasAttributeNS(XSI_NAMESPACE, localName))
				return element.getAttributeNS(XSI_NAMESPACE, localName);
		}
		return null;
	}

	public Long getAttributeAsLong(String name) {
		return CatalogParserUtils.parseLong(getAttributeAsString(name));
	}

	/**
	 * A number that may have decimals, rounded to an int.
	 */
	public Integer getAttributeAsIntegerRoundingFloat(String name) {
		return CatalogParserUtils.parseIntegerRoundingFloat(getAttributeAsString(name));
	}
}
