/*
 * SAX handler that fills one AddDeviceResult while the reply is parsed; getResult is read once
 * parsing has ended. The result starts as an error and is replaced only when a result element is
 * met.
 */
package com.zenmeren.cointeractiveviewer.webservice.adddevice;

import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.webservice.BaseServiceHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the add-device reply {@code <result code="OK|ERROR" message="..."/>}. Without a result element
 * the result is an error.
 */
public class AddDeviceServiceParser extends BaseServiceHandler {

	public static final String NODE_RESULT = "result";
	public static final String ATTR_CODE = "code";
	public static final String ATTR_MESSAGE = "message";
	public static final String CODE_OK = "OK";

	private AddDeviceResult result;

	@Override
	public void startDocument() throws SAXException {
		// Reset at every document start so a reused handler does not keep an earlier reply's
		// result.
		result = AddDeviceResult.createErrorResultWithMessage(null);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// localName is empty when the parser is not namespace aware, so the qualified name is used
		// then.
		String name = StringUtils.isEmpty(localName) ? qName : localName;
		// When several result elements appear, the last one decides.
		if (NODE_RESULT.equals(name)) {
			// Only the exact code "OK" counts; a missing code or another value such as "ok" gives
			// an error.
			if (CODE_OK.equals(atts.getValue(ATTR_CODE))) {
				result = AddDeviceResult.createSuccessResult();
			} else {
				String message = atts.getValue(ATTR_MESSAGE);
				// An empty message becomes null, so callers test only for null.
				result = AddDeviceResult.createErrorResultWithMessage(StringUtils.isEmpty(message) ? null : message);
			}
		}
	}

	public AddDeviceResult getResult() {
		return result;
	}
}
