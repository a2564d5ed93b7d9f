/*
 * Fills one CatalogPage from the part of the catalog XML that describes it, acting as a delegate
 * pushed onto the main SAX handler. Start tags for layers, auto-trigger actions and variables
 * create the child model object, attach it to the page and push a nested delegate. Size elements
 * are read straight from their start-tag attributes. End tags of simple elements take the text
 * gathered since the previous end tag, trim it and store it on the page. setCatalogPage must be
 * called before any events reach this delegate, since it supplies the page, its catalog and fresh
 * child delegates.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPageLayer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action.BasicInteractiveCatalogSAXParserCatalogActionDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SAXCatalogPageDelegate extends BaseSAXParserDelegate {

	private CatalogPage catalogPage;
	private StringBuilder text;
	/**
	 * Taken from the page; it is passed with each index image path to processPathInCatalog.
	 */
	private InteractiveCatalog interactiveCatalog;
	/**
	 * One layer delegate serves every layer of the current page; each layer start tag points it at
	 * the new layer before pushing it.
	 */
	private SAXCatalogPageLayerDelegate catalogPageLayerDelegate;
	private SAXVariableDelegate variableDelegate;

	public SAXCatalogPageDelegate(BaseSAXParserHandler mainParser) {
		super(mainParser);
		text = new StringBuilder();
	}

	/**
	 * Creates new layer and variable delegates on each call, so nothing set on the previous page's
	 * child delegates carries over.
	 */
	public void setCatalogPage(CatalogPage catalogPage) {
		this.catalogPage = catalogPage;
		interactiveCatalog = catalogPage.getCatalog();
		catalogPageLayerDelegate = new SAXCatalogPageLayerDelegate(mainParser);
		variableDelegate = new SAXVariableDelegate(mainParser);
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// The three layer branches differ only in which list of the page receives the new layer.
		if (localName.equals("horizontalLayer")) {
			CatalogPageLayer catalogPageLayer = new CatalogPageLayer();
			catalogPage.getHorizontalLayers().add(catalogPageLayer);
			catalogPageLayerDelegate.setCatalogPageLayer(catalogPageLayer,
					catalogPage);
			mainParser.pushServiceHandlerDelegate(catalogPageLayerDelegate);
		} else if (localName.equals("verticalLayer")) {
			CatalogPageLayer catalogPageLayer = new CatalogPageLayer();
			catalogPage.getVerticalLayers().add(catalogPageLayer);
			catalogPageLayerDelegate.setCatalogPageLayer(catalogPageLayer,
					catalogPage);
			mainParser.pushServiceHandlerDelegate(catalogPageLayerDelegate);
		} else if (localName.equals("universalLayer")) {
			CatalogPageLayer catalogPageLayer = new CatalogPageLayer();
			catalogPage.getUniversalLayers().add(catalogPageLayer);
			catalogPageLayerDelegate.setCatalogPageLayer(catalogPageLayer,
					catalogPage);
			mainParser.pushServiceHandlerDelegate(catalogPageLayerDelegate);
		} else if (localName.equals("autoTriggerAction")) {
			BasicInteractiveCatalogSAXParserCatalogActionDelegate delegate = InteractiveCatalogParserUtils
					.getDelegateForCatalogAction(atts, mainParser);
			// When the utility returns no delegate for the action attributes, no action is added
			// to the page.
			if (delegate != null) {
				delegate.setCatalogPage(catalogPage);
				mainParser.pushServiceHandlerDelegate(delegate);
				// The action object comes from the delegate just pushed, so the page keeps the
				// same object that delegate goes on to fill.
				catalogPage.getAutoTriggerActions().add(
						delegate.getBaseCatalogAction());
			}
		} else if (localName.equals("horizontalSize")) {
			// Sizes come from the attributes of the start tag, not from element text.
			catalogPage.setHorizontalSize(CatalogParserUtils.parseSize(atts));
		} else if (localName.equals("verticalSize")) {
			catalogPage.setVerticalSize(CatalogParserUtils.parseSize(atts));
		} else if (localName.equals("universalSize")) {
			catalogPage.setUniversalSize(CatalogParserUtils.parseSize(atts));
		} else if (localName.equals("variable")) {
			Variable variable = new Variable();
			variableDelegate.setVariable(variable);
			catalogPage.getVariables().add(variable);
			mainParser.pushServiceHandlerDelegate(variableDelegate);
		} 
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The buffer holds all text since the previous end tag, so trimming also drops the
		// indentation before the start tag. For example, a newline and spaces followed by " Intro
		// " inside title give "Intro".
		trimText(text);
		if (localName.equals("horizontalIndexImage")) {
			catalogPage.setHorizontalIndexImageContainer(ImageContainer
					.getImageWithPath(CatalogParserUtils.processPathInCatalog(
							text.toString(), interactiveCatalog)));
		} else if (localName.equals("verticalIndexImage")) {
			catalogPage.setVerticalIndexImageContainer(ImageContainer
					.getImageWithPath(CatalogParserUtils.processPathInCatalog(
							text.toString(), interactiveCatalog)));
		} else if (localName.equals("pageId")) {
			catalogPage.setPageId(text.toString());
		}  else if (localName.equals("analyticsId")) {
			catalogPage.setAnalyticsId(text.toString());
		} else if (localName.equals("title")) {
			catalogPage.setTitle(text.toString());
		} else if (localName.equals("description")) {
			catalogPage.setPageDescription(text.toString());
		} else if (localName.equals("horizontalPageVerticalScrollPager")) {
			// parseBoolean is true only for "true" in any letter case, so "yes" or an empty value
			// becomes false.
			catalogPage.setHorizontalPageVerticalScrollPager(Boolean
					.parseBoolean(text.toString()));
		} else if (localName.equals("verticalPageVerticalScrollPager")) {
			catalogPage.setVerticalPageVerticalScrollPager(Boolean
					.parseBoolean(text.toString()));
		} else if (localName.equals("showInCustomIndex")) {
			catalogPage.setShowInCustomIndex(Boolean.parseBoolean(text
					.toString()));
		} else if (localName.equals("backgroundColor")) {
			catalogPage.setBackgroundColor(CatalogParserUtils.parseColor(text
					.toString()));
		} else if (localName.equals("externalDisplayMode")) {
			catalogPage
					.setExternalDisplayModeType(CatalogParserUtils
							.parseExternalDisplayMode(text
									.toString()));
		} else if (localName.equals("adMobAdUnitId")) {
			catalogPage.setAdMobUnitId(text.toString());
		} else if (localName.equals("adMobTestDevices")) {
			catalogPage.setAdMobTestDevices(text.toString());
		} 
		// Clearing at every end tag, matched or not, keeps the text of one element from leaking
		// into the next.
		text.setLength(0);
	}	

	@Override
	public void characters(char[] ch, int start, int length) {
		// Chunks are appended as they come; endElement trims the value, so it arrives without
		// indentation or surrounding whitespace.
		text.append(ch, start, length);
	}
}
