/*
 * Builds a ConditionalProperty while its element is parsed, keeping a stack of the open criterion
 * and operand objects so each child is attached to the innermost one. A criterion becomes the
 * criterion of its parent operand or, at top level, of the property. An operand is appended to its
 * parent criterion's operands. Leaf elements (propertyType, operator, type, value) are routed by
 * whatever is innermost when they close.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.io.Criterion;
import com.zenmeren.cointeractiveviewer.model.io.Operand;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a conditionalProperty element: propertyType and the tree of criterion and operand
 * elements under it, nested to any depth. Like the DOM parser, a property or operand keeps only
 * its first criterion.
 */
public class SAXConditionalPropertyDelegate extends BaseSAXTextParserDelegate {

	private ConditionalProperty conditionalProperty;
	/** The open criterion and operand elements, innermost last. */
	private ArrayList<Object> openElements = new ArrayList<Object>();

	public SAXConditionalPropertyDelegate(BaseSAXParserHandler mainParser, ConditionalProperty conditionalProperty) {
		super(mainParser);
		this.conditionalProperty = conditionalProperty;
	}

	private Object getInnermost() {
		return openElements.isEmpty() ? null : openElements.get(openElements.size() - 1);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		Object parent = getInnermost();
		if (localName.equals("criterion")) {
			Criterion criterion = new Criterion();
			// Example: criterion > operand > criterion > operand builds property.criterion, its
			// first operand, that operand's criterion and the inner operand. A second top-level
			// criterion, or an operand not directly inside a criterion, is still pushed but
			// attached nowhere, so its children fill a detached object.
			if (parent instanceof Operand && ((Operand) parent).getCriterion() == null)
				((Operand) parent).setCriterion(criterion);
			else if (parent == null && conditionalProperty.getCriterion() == null)
				conditionalProperty.setCriterion(criterion);
			openElements.add(criterion);
		} else if (localName.equals("operand")) {
			Operand operand = new Operand();
			if (parent instanceof Criterion)
				((Criterion) parent).getOperands().add(operand);
			openElements.add(operand);
		}
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = takeText();
		Object innermost = getInnermost();
		if (localName.equals("criterion") || localName.equals("operand")) {
			openElements.remove(openElements.size() - 1);
		} else if (localName.equals("propertyType") && innermost == null) {
			conditionalProperty.setPropertyType(CatalogParserUtils.processPropertyType(value));
		} else if (localName.equals("operator") && innermost instanceof Criterion) {
			((Criterion) innermost).setOperator(CatalogParserUtils.processOperatorType(value));
		} else if (localName.equals("type") && innermost instanceof Operand) {
			((Operand) innermost).setType(CatalogParserUtils.processOperandType(value));
		} else if (localName.equals("value") && innermost instanceof Operand) {
			((Operand) innermost).getValues().add(value);
		}
	}
}
