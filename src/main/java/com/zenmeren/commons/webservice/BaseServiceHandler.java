package com.zenmeren.commons.webservice;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that read the XML answers of web services and local XML files. Subclasses
 * override the DefaultHandler callbacks they need and keep their own results.
 */
public abstract class BaseServiceHandler extends DefaultHandler {
}
