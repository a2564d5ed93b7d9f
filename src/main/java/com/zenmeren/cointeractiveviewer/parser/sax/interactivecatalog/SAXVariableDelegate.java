/*
 * Copies the leaf elements of one variable element into a Variable. name and initialValue are
 * stored as text, type and calculationType go through the CatalogParserUtils converters, and the
 * two analytics ids are parsed as integers. Elements with any other name are ignored.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Fills one Variable (of a library, catalog or page) from a variable element, as
 * InfoLibraryParser.processVariableElement does. One instance may be reused: setVariable binds the
 * next one before each push.
 */
public class SAXVariableDelegate extends BaseSAXTextParserDelegate {

	private Variable variable;

	public SAXVariableDelegate(BaseSAXParserHandler mainParser) {
		super(mainParser);
	}

	/**
	 * For a variable element: appends a new Variable to variables and pushes a delegate that
	 * fills it.
	 */
	public static void pushForNewVariable(BaseSAXParserHandler mainParser, ArrayList<Variable> variables) {
		// The Variable is added to the list before it is filled, so the list follows document
		// order even though the fields arrive later.
		Variable variable = new Variable();
		variables.add(variable);
		SAXVariableDelegate variableDelegate = new SAXVariableDelegate(mainParser);
		variableDelegate.setVariable(variable);
		mainParser.pushServiceHandlerDelegate(variableDelegate);
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
		// Clears text so a reused instance does not prefix the next variable's first value with
		// leftovers.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Read once before the tests, whichever element is closing.
		String value = takeText();
		if (localName.equals("name")) {
			variable.setName(value);
		} else if (localName.equals("type")) {
			variable.setType(CatalogParserUtils.processVariableType(value));
		} else if (localName.equals("calculationType")) {
			variable.setCalculationType(CatalogParserUtils.processCalculationType(value));
		} else if (localName.equals("initialValue")) {
			variable.setInitialValue(value);
		} else if (localName.equals("analyticsDimensionId")) {
			variable.setAnalyticsDimensionId(CatalogParserUtils.parseInteger(value));
		} else if (localName.equals("analyticsMetricId")) {
			variable.setAnalyticsMetricId(CatalogParserUtils.parseInteger(value));
		}
	}
}
