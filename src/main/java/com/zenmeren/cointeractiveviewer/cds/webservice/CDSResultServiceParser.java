/*
 * SAX handler that collects a CDS result reply as it streams in. startElement reads code and
 * message from the root, characters buffers text, and endElement files the trimmed text of each
 * direct child of the root under its local name. The getters are meant for use after the parse. An
 * instance keeps one reply's state and is never reset.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice;

import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.webservice.BaseServiceHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a CDS reply {@code <result code="OK|…" message="…"><name>value</name>…</result>}: the code,
 * the message and the text of each child element, by name.
 */
public class CDSResultServiceParser extends BaseServiceHandler {

    public static final String NODE_RESULT = "result";

    public static final String ATTR_CODE = "code";
    public static final String ATTR_ERROR_MESSAGE = "message";

    public static final String ATTR_CODE_OK = "OK";

    private String code;
    private String errorMessage;
    private HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
    private StringBuilder text = new StringBuilder();
    /**
     * Nesting level of the element being read: 1 is the root, 2 a direct child of the root. Deeper
     * elements add no values.
     */
    private int depth;

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        depth++;
        // Only a root named result sets code and message, so a reply with any other root leaves
        // code null and isSuccess false.
        if (depth == 1 && localName.equals(NODE_RESULT)) {
            code = atts.getValue(ATTR_CODE);
            errorMessage = atts.getValue(ATTR_ERROR_MESSAGE);
        }
        // The buffer restarts at every start tag. For a child that contains nested elements, only
        // the text from its last nested start tag onward is kept.
        text.setLength(0);
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException {
        if (depth == 2) {
            // Repeated names are appended in document order, so two publicationId children give a
            // list of two.
            if (!values.containsKey(localName)) {
                values.put(localName, new ArrayList<String>());
            }
            values.get(localName).add(text.toString().trim());
        }
        depth--;
    }

    public boolean isSuccess() {
        return ATTR_CODE_OK.equals(code);
    }

    /**
     * The reply's message, or null when it has none.
     */
    public String getErrorMessage() {
        return StringUtils.isEmpty(errorMessage) ? null : errorMessage;
    }

    /**
     * Texts of the result's children with that name, in order; empty when there is none.
     */
    public ArrayList<String> getValues(String name) {
        // A missing name yields a new empty list that is not stored, so adding to it changes
        // nothing here.
        return values.containsKey(name) ? values.get(name) : new ArrayList<String>();
    }

    public String getValue(String name) {
        ArrayList<String> found = getValues(name);
        // Returns the first occurrence only, or null when the name never appeared.
        return found.isEmpty() ? null : found.get(0);
    }

}
