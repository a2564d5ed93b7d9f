/*
 * SAX handler that reads the availability reply. The result starts as success and becomes an error
 * only when a result element carries code APPLICATION_BLOCKED, in which case it takes that
 * element's message attribute.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability;

import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.webservice.BaseServiceHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CDSCheckAvailabilityServiceParser extends BaseServiceHandler {

    public static final String NODE_RESULT = "result";

    public static final String ATTR_CODE = "code";
    public static final String ATTR_ERROR_MESSAGE = "message";

    public static final String ATTR_CODE_APPLICATION_BLOCKED = "APPLICATION_BLOCKED";

    private CDSCheckAvailabilityResult result;

    /**
     * Resetting here gives each parse a fresh result; a reply without any result element stays a
     * success.
     */
    public void startDocument() throws SAXException {
        result = CDSCheckAvailabilityResult.createSuccessResult();
    }

    public void endDocument() throws SAXException {

    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        
        // Matches on localName because the service's parser is namespace aware, so a prefixed
        // result element still matches.
        if(localName.equals(NODE_RESULT)){
        	String code = atts.getValue(ATTR_CODE);
        	
        	if(code.equals(ATTR_CODE_APPLICATION_BLOCKED)){
        		String errorMessage = atts.getValue(ATTR_ERROR_MESSAGE);
        		
        		// An empty message is turned into null, so callers only need to test for null.
        		if (StringUtils.isEmpty(errorMessage))
                    errorMessage = null;
        		
        		result = CDSCheckAvailabilityResult.createErrorResultWithMessage(errorMessage);
        	}
        }
    }

    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException {

    }

    public CDSCheckAvailabilityResult getResult() {
        return result;
    }

}
