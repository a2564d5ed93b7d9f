/*
 * Turns catalog XML files into the interactive catalog model: catalog-wide settings, index pages,
 * pages, layers, items, actions and the conditions on them. parseInteractiveCatalogInfo reads the
 * root catalog document and adds one null page slot per page. When pages are inline, it keeps
 * their elements in pageElements so that parseCatalogPage can build a page later; otherwise
 * parseInteractiveCatalogPageFile builds each page from its own file. Page building goes from the
 * page to its layers, items and actions, picking each item or action class from the local part of
 * its xsi:type attribute. Along the way, items with an id are registered in the catalog's item
 * hash, and page-opening actions are collected under OPEN_PAGE. Both fields are overwritten by
 * every parse call, so one instance holds only the state of its latest parse.
 */
package com.zenmeren.cointeractiveviewer.parser.dom;

import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Point;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.TextStyle;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPageLayer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.AddValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileChangeModeRotationAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileSetCurrentTileAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileSetCurrentTilesAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ExitCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToNextStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToNextViewAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPageAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPreviousStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPreviousViewAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PauseAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PauseVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ResumeAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ResumeVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.SetValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ShowHideAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ShowWebAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StartAutoPlayAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StopAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StopAutoPlayAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StopVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.SubstractValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ToggleAutoPlayAction;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.io.Criterion;
import com.zenmeren.cointeractiveviewer.model.io.Operand;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAnimatedImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAudioItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageBrowserItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCameraAlphaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesTileItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageDynamicTextFieldItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageGalleryImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObject;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObjectItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageScrollImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchAlphaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchImageSequenceItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageVideoItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWidgetItem;
import com.zenmeren.cointeractiveviewer.parser.IInteractiveCatalogParser;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.utils.DOMElementWithMemory;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Stateful parser: the catalog-level parse must run before parseCatalogPage, because only it fills
 * pageElements. Calls on the same instance overwrite each other's document and page list.
 */
public class InteractiveCatalogParser implements IInteractiveCatalogParser {	
	
	/**
	 * DOM of the file parsed most recently. Each public parse method sets it to null first, so a
	 * null value after the try block means this call's parse failed, not that an earlier one did.
	 */
	private Document document;
	/**
	 * Page elements of the root catalog document, in document order; element k belongs to page
	 * slot k. Assigned only when the library does not expand pages into separate files, and read
	 * by parseCatalogPage.
	 */
	private ArrayList<DOMElementWithMemory> pageElements;
	
	/**
	 * Switches off each listed parser feature in turn. A ParserConfigurationException for a
	 * feature the JAXP implementation does not recognise is swallowed, so the remaining features
	 * are still applied and builder creation goes ahead with that implementation's default for the
	 * skipped one.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory documentBuilderFactory) {
		// External general entities, external parameter entities, and loading of an external DTD
		// by a non-validating parser. The last is an Apache Xerces feature name, so other
		// implementations may reject it.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				// Must run before newDocumentBuilder is called: builders take the factory's
				// settings at the moment they are created, so disabling a feature afterwards would
				// not affect the builder already made.
				documentBuilderFactory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser implementation
			}
		}
	}
	
	
	
	/**
	 * Returns null when the file cannot be read or parsed. Otherwise returns a catalog whose page
	 * list holds one null placeholder per page; pages are filled in later through parseCatalogPage
	 * or parseInteractiveCatalogPageFile. Defaults used when a child is absent: firstPageLeft
	 * false, fullScreen true, enableAutoPlay false.
	 */
	@Override
	public InteractiveCatalog parseInteractiveCatalogInfo(File interactiveCatalogFile, LibraryCatalog libraryCatalog) {
		// Cleared first, so a failure in this call is not masked by the document left over from
		// the previous one.
		this.document = null;
		try{
			// A fresh factory per call, configured before the builder is created, since the
			// factory settings apply only to builders made after them.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			disableExternalEntities(documentBuilderFactory);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// Any exception in the steps above (missing file, malformed XML, builder
			// configuration) is caught and printed, leaving document null.
			this.document = documentBuilder.parse(interactiveCatalogFile);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Null tells the caller the catalog could not be loaded; nothing has been built at this
		// point.
		if (document == null)
			return null;
		
		// The root element is the catalog itself; all settings below are its direct children.
		DOMElementWithMemory catalogElement = new DOMElementWithMemory(this.document.getDocumentElement());
		
		InteractiveCatalog interactiveCatalog = new InteractiveCatalog();
		// Attached before any path is resolved, so the catalog passed to processPathInCatalog
		// later already carries its library.
		interactiveCatalog.setLibraryCatalog(libraryCatalog);
     
		interactiveCatalog.setCatalogId(catalogElement.getChildValueAsString("catalogId"));
		interactiveCatalog.setTitle(catalogElement.getChildValueAsString("title"));
		// Enum-like values arrive as strings and are mapped by CatalogParserUtils; mapping is done
		// there, not here.
		interactiveCatalog.setNavigationType(CatalogParserUtils.parseNavigationType(catalogElement.getChildValueAsString("navigationType")));
		interactiveCatalog.setZoomMode(CatalogParserUtils.parseZoomMode(catalogElement.getChildValueAsString("zoomMode")));	
		// Absent firstPageLeft means false.
		interactiveCatalog.setFirstPageLeft(catalogElement.getChildValueAsBoolean("firstPageLeft",false));
		
		//Horizontal size
		DOMElementWithMemory horizontalSizeElement = catalogElement.getChildElementWithName("horizontalSize");
		// Each of the three sizes is optional; when the element is missing the setter is not
		// called and the model keeps its own initial value.
		if (horizontalSizeElement != null)
			interactiveCatalog.setHorizontalSize(parseSize(horizontalSizeElement));
		
		//Vertical size
		DOMElementWithMemory verticalSizeElement = catalogElement.getChildElementWithName("verticalSize");
		if (verticalSizeElement != null)
			interactiveCatalog.setVerticalSize(parseSize(verticalSizeElement));
		
		//Universal size
		DOMElementWithMemory universalSizeElement = catalogElement.getChildElementWithName("universalSize");
		if (universalSizeElement != null)
			interactiveCatalog.setUniversalSize(parseSize(universalSizeElement));
		
		// Read from the child named indexNumPage, not numPage.
		interactiveCatalog.setIndexPageNumber(catalogElement.getChildValueAsInteger("indexNumPage"));
		// Unlike the other flags, fullScreen defaults to true when absent.
		interactiveCatalog.setFullScreen(catalogElement.getChildValueAsBoolean("fullScreen",true));
		interactiveCatalog.setIndexType(CatalogParserUtils.parseIndexType(catalogElement.getChildValueAsString("indexType")));
		
		interactiveCatalog.setHorizontalAlignmentType(CatalogParserUtils.parseAlignmentType(catalogElement.getChildValueAsString("horizontalAlignmentType")));
		interactiveCatalog.setCatalogOrganizationType(CatalogParserUtils.parseCatalogOrganizationType(catalogElement.getChildValueAsString("catalogOrganizationType")));

		interactiveCatalog.setBackgroundColor(CatalogParserUtils.parseColor(catalogElement.getChildValueAsString("backgroundColor")));
		
		// Absent enableAutoPlay means false.
		interactiveCatalog.setAutoPlayEnabled(catalogElement.getChildValueAsBoolean("enableAutoPlay",false));
		
		//Index pages
		ArrayList<DOMElementWithMemory> pageIndexElements = catalogElement.getChildElementsWithName("indexPage");
		
		// Index pages are kept in document order; the list size is checked further down to decide
		// whether per-page placeholders are added.
		for (Iterator<DOMElementWithMemory> iterator = pageIndexElements.iterator(); iterator.hasNext();) {
			DOMElementWithMemory pageIndexElement = iterator.next();
			// Each index page is linked back to this catalog so its image paths resolve against
			// it.
			interactiveCatalog.getIndexPages().add(parseIndexPageElement(pageIndexElement,interactiveCatalog));
		}
		
		//Pages
		if (libraryCatalog.getLibrary().isExpandPagesXml())
		{
			// Pages live in separate files here, so only their count is known; for example
			// numPages 3 gives three null slots. Downloadable resources are not read in this
			// branch.
			int numPages = catalogElement.getChildValueAsInteger("numPages");	
			for (int i = 0; i < numPages; i++) 
				interactiveCatalog.addPage(null);
		}
		else
		{
			// Kept in the field so parseCatalogPage can build page k from pageElements.get(k) on
			// demand.
			pageElements = catalogElement.getChildElementsWithName("page");
			
			// No page is parsed at this point; each page element only reserves its slot, which
			// keeps slot order equal to element order.
			for (Iterator<DOMElementWithMemory> iterator = pageElements.iterator(); iterator.hasNext();) {
				DOMElementWithMemory pageElement = iterator.next();
				
				// Null placeholder; the real CatalogPage is built lazily.
				interactiveCatalog.addPage(null);
			}
			
			//Downloadable Resources
			ArrayList<DOMElementWithMemory> downloadableResourceElements = catalogElement.getChildElementsWithName("downloadableResource");
			// Downloadable resources are read only when pages are inline in this document.
			for (Iterator<DOMElementWithMemory> iterator = downloadableResourceElements.iterator(); iterator.hasNext();) {
				DOMElementWithMemory downloadableResourceElement = iterator.next();
				
				interactiveCatalog.getDownloadableResources().add(processDownloadableResourceElement(downloadableResourceElement));
			}
								
		}
		
		//Si no tenemos indice propio creamos uno por página (también con páginas en ficheros propios)
		if (!interactiveCatalog.getIndexType().equals(InteractiveCatalogIndexType.CATALOG_PAGE) && pageIndexElements.size()==0)
		{
			for (int i = 0; i < interactiveCatalog.getNumberOfPages(); i++)
				interactiveCatalog.getIndexPages().add(null);
		}
		
		//Variables
				ArrayList<DOMElementWithMemory> variableElements = catalogElement.getChildElementsWithName("variable");
				// Catalog-wide variables, built by the shared variable parser in
				// InfoLibraryParser; page-level variables are read separately for each page.
				for (Iterator<DOMElementWithMemory> iterator = variableElements.iterator(); iterator.hasNext();) {
					DOMElementWithMemory variableElement = iterator.next();
					
					interactiveCatalog.getVariables().add(InfoLibraryParser.processVariableElement(variableElement));
				}
		
		
		// The page list holds only placeholders at this point.
		return interactiveCatalog;
	}
	
	
	
	/**
	 * Reads attributes, not child elements. The path attribute becomes the absolute path and
	 * relativePath the relative one; size is read as a long. Static, so other parsers in the
	 * package can reuse it without an instance.
	 */
	protected static DownloadableResource processDownloadableResourceElement(DOMElementWithMemory downloadableResourceElement)
	{
		DownloadableResource downloadableResource = new DownloadableResource();
        downloadableResource.setChecksum(downloadableResourceElement.getAttributeAsString("checksum"));
        downloadableResource.setRelativePath(downloadableResourceElement.getAttributeAsString("relativePath"));
        downloadableResource.setAbsolutePath(downloadableResourceElement.getAttributeAsString("path"));
        downloadableResource.setSize(downloadableResourceElement.getAttributeAsLong("size"));
        return downloadableResource;
	}
	
	
	
	
	/**
	 * Builds one page from a standalone page file whose root element is the page element, with the
	 * same factory setup as the catalog parse. Returns null when the file cannot be parsed.
	 */
	@Override
	public CatalogPage parseInteractiveCatalogPageFile(File interactiveCatalogPageFile, InteractiveCatalog interactiveCatalog) {
		CatalogPage page = null;
		// Reset so a failed parse leaves document null and the method returns null.
		this.document = null;
		try{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			disableExternalEntities(documentBuilderFactory);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			this.document = documentBuilder.parse(interactiveCatalogPageFile);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if (document != null) {
			DOMElementWithMemory pageElement = new DOMElementWithMemory(document.getDocumentElement());
			
			// A standalone page root is handled exactly like an inline page element.
			page = processPageElementInCatalog(pageElement, interactiveCatalog);
		}	
		return page;
	}

	
	/**
	 * Both index images are optional; a path is resolved against the catalog only when present.
	 * numPage records which page the entry points to.
	 */
	private CatalogIndexPage parseIndexPageElement(DOMElementWithMemory pageIndexElement, InteractiveCatalog interactiveCatalog) {
		CatalogIndexPage catalogIndexPage = new CatalogIndexPage();
		// Set first so the index page carries its catalog, the same catalog used to resolve the
		// image paths below.
		catalogIndexPage.setCatalog(interactiveCatalog);
		
		String horizontalIndexImage = pageIndexElement.getChildValueAsString("horizontalIndexImage");
		if (horizontalIndexImage!=null)
			catalogIndexPage.setHorizontalIndexImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(horizontalIndexImage, interactiveCatalog)));
		String verticalIndexImage = pageIndexElement.getChildValueAsString("verticalIndexImage");
		if (verticalIndexImage!=null)
			catalogIndexPage.setVerticalIndexImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(verticalIndexImage, interactiveCatalog)));
		
		catalogIndexPage.setTitle(pageIndexElement.getChildValueAsString("title"));	
		catalogIndexPage.setPageDescription(pageIndexElement.getChildValueAsString("description"));
		// Page number the index entry refers to, read as an integer child.
		catalogIndexPage.setNumPage(pageIndexElement.getChildValueAsInteger("numPage"));
		
		return catalogIndexPage;
	}
	
	
	

	
	/**
	 * numPage is a zero-based index into pageElements, matching the placeholder order built by
	 * parseInteractiveCatalogInfo. It requires that method to have run on this instance with
	 * inline pages; an index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	@Override
	public CatalogPage parseCatalogPage(InteractiveCatalog interactiveCatalog, int numPage) {
		DOMElementWithMemory pageElement = pageElements.get(numPage);
		
		return processPageElementInCatalog(pageElement, interactiveCatalog);
	}
	
	/**
	 * Page-level variable elements are added to the page first, so the getVariableWithName calls
	 * of dynamic text fields and value actions find them, as conditional properties do when the
	 * page is rendered.
	 */
	private CatalogPage processPageElementInCatalog(DOMElementWithMemory pageElement, InteractiveCatalog interactiveCatalog) {
		// The page is bound to its catalog at construction, before any layer or item is built.
		CatalogPage catalogPage = new CatalogPage(interactiveCatalog);
		
		//Variables
		ArrayList<DOMElementWithMemory> variableElements = pageElement.getChildElementsWithName("variable");
		for (Iterator<DOMElementWithMemory> iterator = variableElements.iterator(); iterator.hasNext();) {
			DOMElementWithMemory variableElement = iterator.next();
			
			catalogPage.getVariables().add(InfoLibraryParser.processVariableElement(variableElement));
		}
		
		// Same optional index-image handling as for index pages.
		String horizontalIndexImage = pageElement.getChildValueAsString("horizontalIndexImage");
		if (horizontalIndexImage!=null)
			catalogPage.setHorizontalIndexImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(horizontalIndexImage, interactiveCatalog)));
		String verticalIndexImage = pageElement.getChildValueAsString("verticalIndexImage");
		if (verticalIndexImage!=null)
			catalogPage.setVerticalIndexImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(verticalIndexImage, interactiveCatalog)));
		
		//Horizontal layers
		ArrayList<DOMElementWithMemory> horizontalLayerElements = pageElement.getChildElementsWithName("horizontalLayer");
		// Horizontal, vertical and universal layers are built by the same method and kept in
		// separate lists, each in document order. Items inside them are registered in the
		// catalog's item hash as they are built.
		for (Iterator<DOMElementWithMemory> iterator = horizontalLayerElements.iterator(); iterator.hasNext();) {
			DOMElementWithMemory horizontalLayerElement = iterator.next();
			
			CatalogPageLayer catalogPageLayer = processLayerElementInCatalogInCatalogPage(horizontalLayerElement, interactiveCatalog, catalogPage);
			catalogPage.getHorizontalLayers().add(catalogPageLayer);
		}
		
		//Vertical layers
		ArrayList<DOMElementWithMemory> verticalLayerElements = pageElement.getChildElementsWithName("verticalLayer");
		for (Iterator<DOMElementWithMemory> iterator = verticalLayerElements.iterator(); iterator.hasNext();) {
			DOMElementWithMemory verticalLayerElement = iterator.next();
			
			CatalogPageLayer catalogPageLayer = processLayerElementInCatalogInCatalogPage(verticalLayerElement, interactiveCatalog, catalogPage);
			catalogPage.getVerticalLayers().add(catalogPageLayer);
		}
		
		//Universal layers
		ArrayList<DOMElementWithMemory> universalLayerElements = pageElement.getChildElementsWithName("universalLayer");
		for (Iterator<DOMElementWithMemory> iterator = universalLayerElements.iterator(); iterator.hasNext();) {
			DOMElementWithMemory universalLayerElement = iterator.next();
			
			CatalogPageLayer catalogPageLayer = processLayerElementInCatalogInCatalogPage(universalLayerElement, interactiveCatalog, catalogPage);
			catalogPage.getUniversalLayers().add(catalogPageLayer);
		}
		
		
		catalogPage.setPageId(pageElement.getChildValueAsString("pageId"));
		catalogPage.setAnalyticsId(pageElement.getChildValueAsString("analyticsId"));
		// Falls back to pageId when no analyticsId is given, so analytics always has the page id
		// to use when one exists.
		if (catalogPage.getAnalyticsId()==null)
			catalogPage.setAnalyticsId(catalogPage.getPageId());
		catalogPage.setTitle(pageElement.getChildValueAsString("title"));
		catalogPage.setPageDescription(pageElement.getChildValueAsString("description"));

		// Both scroll pager flags default to false.
		catalogPage.setHorizontalPageVerticalScrollPager(pageElement.getChildValueAsBoolean("horizontalPageVerticalScrollPager",false));
		catalogPage.setVerticalPageVerticalScrollPager(pageElement.getChildValueAsBoolean("verticalPageVerticalScrollPager",false));
		
		// Pages are left out of the custom index unless showInCustomIndex says otherwise.
		catalogPage.setShowInCustomIndex(pageElement.getChildValueAsBoolean("showInCustomIndex",false));
		
		catalogPage.setBackgroundColor(CatalogParserUtils.parseColor(pageElement.getChildValueAsString("backgroundColor")));
		
		//Auto trigger action
		
		ArrayList<DOMElementWithMemory> autoTriggerActionElements = pageElement.getChildElementsWithName("autoTriggerAction");
		// Page-level auto-trigger actions. Unrecognised action types come back null and are
		// skipped, so the list can be shorter than the element count.
		for (Iterator<DOMElementWithMemory> iterator = autoTriggerActionElements.iterator(); iterator.hasNext();) {
			DOMElementWithMemory autoTriggerActionElement = iterator.next();
			
			BaseCatalogAction catalogAction = parseCatalogAction(autoTriggerActionElement,catalogPage);
			if (catalogAction!=null)
				catalogPage.getAutoTriggerActions().add(catalogAction);
		}
				//Horizontal size
				DOMElementWithMemory horizontalSizeElement = pageElement.getChildElementWithName("horizontalSize");
				// Page sizes are optional, as at catalog level; a missing element leaves the
				// page's initial value unchanged.
				if (horizontalSizeElement != null) {
					catalogPage.setHorizontalSize(parseSize(horizontalSizeElement));
				}

				//Vertical size
				DOMElementWithMemory verticalSizeElement = pageElement.getChildElementWithName("verticalSize");
				if (verticalSizeElement != null)
					catalogPage.setVerticalSize(parseSize(verticalSizeElement));
				
				//Universal size
				DOMElementWithMemory universalSizeElement = pageElement.getChildElementWithName("universalSize");
				if (universalSizeElement != null)
					catalogPage.setUniversalSize(parseSize(universalSizeElement));
		
		//External display mode
		String externalDisplayModeString = pageElement.getChildValueAsString("externalDisplayMode");		
		// Only set when present, so a page without the element keeps the model's default display
		// mode.
		if (externalDisplayModeString!=null)
			catalogPage.setExternalDisplayModeType(CatalogParserUtils.parseExternalDisplayMode((externalDisplayModeString)));
				
		return catalogPage;
	}
	
	
	/**
	 * Builds a layer; hidden defaults to false. Items whose type is not recognised come back null
	 * and are dropped, so a layer with 4 item elements and one unknown type holds 3 items.
	 */
	private CatalogPageLayer processLayerElementInCatalogInCatalogPage(DOMElementWithMemory layerElement, InteractiveCatalog interactiveCatalog, CatalogPage catalogPage) {
		CatalogPageLayer layer = new CatalogPageLayer();
		
		layer.setName(layerElement.getChildValueAsString("name"));
		layer.setHidden(layerElement.getChildValueAsBoolean("hidden",false));
		
		//Items
		ArrayList<DOMElementWithMemory> itemsElements = layerElement.getChildElementsWithName("item");
		for (DOMElementWithMemory itemElement : itemsElements) {
			BasePageItem item = processItemElementInCatalogInCatalogPage(itemElement, interactiveCatalog, catalogPage);
			if (item!=null)
				layer.getItems().add(item);
		}

		return layer;
	}
	
	/**
	 * Creates the item subclass chosen by the type, then applies the properties common to every
	 * item. Returns null for an unrecognised type, and the caller drops it.
	 */
	private BasePageItem processItemElementInCatalogInCatalogPage(DOMElementWithMemory itemElement, InteractiveCatalog interactiveCatalog, CatalogPage catalogPage) {
		// Only the text after the last colon is kept: "ic:ImageItem" becomes "ImageItem", and an
		// unprefixed "ImageItem" stays as it is.
		String itemType = itemElement.getAttributeAsString("xsi:type");
		String[] parts = itemType.split(":");
		itemType = parts[parts.length-1];
		
		BasePageItem pageItem = null;
		// Stays null except for ButtonItem and ImageButtonItem; only those two read their action
		// children further down.
		ActionEventType actionEventType = null;
		
		if (itemType.equals("ImageItem")) {
			PageImageItem pageImageItem = new PageImageItem();
			// The path child is resolved against the catalog and wrapped in an ImageContainer.
			pageImageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			pageItem = pageImageItem;
		}
		else if (itemType.equals("PanoramaImageItem")) {
			// Panorama image from one path, with optional content width and height in the layout
			// value format.
			PagePanoramaImageItem panoramaImageItem = new PagePanoramaImageItem();
			panoramaImageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			DOMElementWithMemory contentWidthElement = itemElement.getChildElementWithName("contentWidth");
			if (contentWidthElement!=null)
				panoramaImageItem.setContentWidth(parseLayoutNumericValue(contentWidthElement));
			
			DOMElementWithMemory contentHeightElement = itemElement.getChildElementWithName("contentHeight");
			if (contentHeightElement!=null)
				panoramaImageItem.setContentHeight(parseLayoutNumericValue(contentHeightElement));
			
			pageItem = panoramaImageItem;
		}
		else if (itemType.equals("PanoramaItem")) {
			PagePanoramaItem pagePanoramaItem = new PagePanoramaItem();
			// Six cube faces, each resolved from its own child path.
			pagePanoramaItem.setTopImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("topPath"), interactiveCatalog)));
			pagePanoramaItem.setFrontImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("frontPath"), interactiveCatalog)));
			pagePanoramaItem.setLeftImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("leftPath"), interactiveCatalog)));
			pagePanoramaItem.setRightImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("rightPath"), interactiveCatalog)));
			pagePanoramaItem.setBackImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("backPath"), interactiveCatalog)));
			pagePanoramaItem.setBottomImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("bottomPath"), interactiveCatalog)));
			
			// Start face parsed from its string value by CatalogParserUtils.
			pagePanoramaItem.setStartImage(CatalogParserUtils.parsePanoramaStartImageValue(itemElement.getChildValueAsString("startImage")));
			
			pageItem = pagePanoramaItem;
		}
		else if (itemType.equals("ScrollImageItem")) {
			// Scroll image with optional content size; showBars defaults to true.
			PageScrollImageItem pageImageItem = new PageScrollImageItem();			
			pageImageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			DOMElementWithMemory contentWidthElement = itemElement.getChildElementWithName("contentWidth");
			if (contentWidthElement!=null)
				pageImageItem.setContentWidth(parseLayoutNumericValue(contentWidthElement));
			DOMElementWithMemory contentHeightElement = itemElement.getChildElementWithName("contentHeight");
			if (contentHeightElement!=null)
				pageImageItem.setContentHeight(parseLayoutNumericValue(contentHeightElement));
			
			pageImageItem.setShowBars(itemElement.getChildValueAsBoolean("showBars",true));
			
			pageItem = pageImageItem;
		}else if (itemType.equals("TouchAlphaImageItem")) {
			// Touch-alpha and camera-alpha items carry only an image path beyond the common
			// properties.
			PageTouchAlphaImageItem pageTouchAlphaImageItem = new PageTouchAlphaImageItem();
			pageTouchAlphaImageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			pageItem = pageTouchAlphaImageItem;
		}else if (itemType.equals("CameraAlphaImageItem")) {
			PageCameraAlphaImageItem pageCameraAlphaImageItem = new PageCameraAlphaImageItem();
			pageCameraAlphaImageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			pageItem = pageCameraAlphaImageItem;
		}else if (itemType.equals("ButtonItem")) {
			// A plain button has no fields of its own; its behaviour comes from the actions bound
			// to the touch event.
			pageItem = new PageButtonItem();
			
			actionEventType = ActionEventType.EVENT_TOUCH;
		}
		else if (itemType.equals("WidgetItem")) {
			PageWidgetItem pageWidgetItem = new PageWidgetItem();
			// Only the widget name is read here.
			pageWidgetItem.setWidgetName(itemElement.getChildValueAsString("widgetName"));
			
			pageItem = pageWidgetItem;
		}else if (itemType.equals("ImageButtonItem")) {
			// Normal and selected images are each optional and set only when a path is given.
			PageImageButtonItem imageButtonItem = new PageImageButtonItem();
		
			String normalPath = itemElement.getChildValueAsString("normalPath");
			if (normalPath!=null)
				imageButtonItem.setImageNormalContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(normalPath, interactiveCatalog)));
			
			String selectedPath = itemElement.getChildValueAsString("selectedPath");
			if (selectedPath!=null)
				imageButtonItem.setImageSelectedContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(selectedPath, interactiveCatalog)));
			
			actionEventType = ActionEventType.EVENT_TOUCH;
			
			pageItem = imageButtonItem;
		}else if (itemType.equals("AnimatedImageItem")) {
			PageAnimatedImageItem pageAnimatedImageItem = new PageAnimatedImageItem();
			

			// Each path child, in document order, becomes one frame; for example three path
			// children give three frames. loop defaults to false; step is read as a float.
			ArrayList<String> pathElements = itemElement.getChildValuesWithName("path");
			for (String pathElement : pathElements) {
				ImageContainer imageContainer = ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(pathElement, interactiveCatalog));
				
				pageAnimatedImageItem.getImageContainers().add(imageContainer);
			}
			
			pageAnimatedImageItem.setLoop(itemElement.getChildValueAsBoolean("loop",false));
			
			pageAnimatedImageItem.setStep(itemElement.getChildValueAsFloat("step"));
			
			pageItem = pageAnimatedImageItem;
		}
		else if (itemType.equals("GalleryItem")) {
			// Gallery images are collected in document order.
			PageGalleryImageItem pageGalleryImageItem = new PageGalleryImageItem();
			
			ArrayList<String> pathElements = itemElement.getChildValuesWithName("path");
			for (String pathElement : pathElements) {
				ImageContainer imageContainer = ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(pathElement, interactiveCatalog));
				
				pageGalleryImageItem.getImageContainers().add(imageContainer);
			}

			pageItem = pageGalleryImageItem;
		}
		else if (itemType.equals("TouchImageSequenceItem")) {
			// Touch image sequence: frames in document order, loop defaulting to false.
			PageTouchImageSequenceItem pageTouchImageSequenceItem = new PageTouchImageSequenceItem();
			
			ArrayList<String> pathElements = itemElement.getChildValuesWithName("path");
			for (String pathElement : pathElements) {
				pageTouchImageSequenceItem.getImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(pathElement, interactiveCatalog)));
			}
			
			pageTouchImageSequenceItem.setLoop(itemElement.getChildValueAsBoolean("loop",false));

			pageItem = pageTouchImageSequenceItem;
		}
		else if (itemType.equals("BrowserItem")) {
			PageBrowserItem pageBrowserItem = new PageBrowserItem();
			// The url is stored as given, without catalog path resolution.
			pageBrowserItem.setUrl(itemElement.getChildValueAsString("url"));

			pageItem = pageBrowserItem;
		}
		else if (itemType.equals("WebZipItem")) {
			PageWebZipItem pageWebZipItem = new PageWebZipItem();
			// The zip path is resolved against the catalog.
			pageWebZipItem.setZipPath((new File(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("zipPath"), interactiveCatalog))));
			
			// Extraction happens during parsing, so building a page with this item may write
			// files.
			pageWebZipItem.unzipIfNotExists();
			
			pageItem = pageWebZipItem;
		}
		else if (itemType.equals("VideoItem")) {
			PageVideoItem pageVideoItem = new PageVideoItem();
			// Video file resolved against the catalog; thumbnail optional. Defaults: autoPlay
			// true, autoPlayAlways true, fullScreen false, loop false.
			pageVideoItem.setVideoFile(new File(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			String thumbPath = itemElement.getChildValueAsString("thumbPath");
			if(thumbPath!=null)
			{
				pageVideoItem.setThumbImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(thumbPath, interactiveCatalog)));
			}
			pageVideoItem.setAutoPlay(itemElement.getChildValueAsBoolean("autoPlay",true));
			pageVideoItem.setAutoPlayAlways(itemElement.getChildValueAsBoolean("autoPlayAlways",true));
			pageVideoItem.setFullScreen(itemElement.getChildValueAsBoolean("fullScreen",false));
			pageVideoItem.setLoop(itemElement.getChildValueAsBoolean("loop",false));		
			
			// Controls style mapped from its string by CatalogParserUtils.
			pageVideoItem.setVideoControlsStyle(CatalogParserUtils.parseVideoControlsStyleType(itemElement.getChildValueAsString("controlsStyle")));
			
			pageItem = pageVideoItem;
		}
		else if (itemType.equals("AudioItem")) {
			PageAudioItem pageAudioButtonItem = new PageAudioItem();
			// Audio file resolved against the catalog; play and stop images are optional.
			// Defaults: autoPlay true, loop false, stopOnPageTurn true.
			pageAudioButtonItem.setAudioFile(new File(CatalogParserUtils.processPathInCatalog(itemElement.getChildValueAsString("path"), interactiveCatalog)));
			
			String playImagePath = itemElement.getChildValueAsString("playImagePath");
			if(playImagePath!=null)
				pageAudioButtonItem.setImagePlayContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(playImagePath, interactiveCatalog)));
			String stopImagePath = itemElement.getChildValueAsString("stopImagePath");
			if(stopImagePath!=null)
				pageAudioButtonItem.setImageStopContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(stopImagePath, interactiveCatalog)));
			
			pageAudioButtonItem.setAutoPlay(itemElement.getChildValueAsBoolean("autoPlay",true));
			pageAudioButtonItem.setLoop(itemElement.getChildValueAsBoolean("loop",false));
			pageAudioButtonItem.setStopOnPageTurn(itemElement.getChildValueAsBoolean("stopOnPageTurn",true));
			
			pageItem = pageAudioButtonItem;
		}
		else if (itemType.equals("CompositionTilesItem")) {
			PageCompositionTilesItem pageCompositionTilesItem = new PageCompositionTilesItem();
			// Grid shape and tile geometry come as integer children.
			pageCompositionTilesItem.setRows(itemElement.getChildValueAsInteger("rows"));
			pageCompositionTilesItem.setColumns(itemElement.getChildValueAsInteger("columns"));
			pageCompositionTilesItem.setTileWidth(itemElement.getChildValueAsInteger("tileWidth"));
			pageCompositionTilesItem.setTileHeight(itemElement.getChildValueAsInteger("tileHeight"));
			pageCompositionTilesItem.setSpacing(itemElement.getChildValueAsInteger("spacing"));
			
			ArrayList<DOMElementWithMemory> compositionTilesElements = itemElement.getChildElementsWithName("compositionTile");
			for (DOMElementWithMemory compositionTilesElement : compositionTilesElements) {
				// Each compositionTile element becomes a tile with its code, image and default
				// flag (false when absent), kept in document order.
				PageCompositionTilesTileItem tile = new PageCompositionTilesTileItem();
				tile.setCode(compositionTilesElement.getChildValueAsString("code"));
				tile.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(compositionTilesElement.getChildValueAsString("path"), interactiveCatalog)));
				tile.setDefault(compositionTilesElement.getChildValueAsBoolean("default",false));
				
				pageCompositionTilesItem.getTiles().add(tile);
			}
			
			pageItem = pageCompositionTilesItem;
		}
		
		else if (itemType.equals("MultiStateObjectItem")) {
			// Each stateObject wraps one nested item, parsed recursively with this same method.
			// Nested items therefore also get layout values, hash registration and OPEN_PAGE
			// hooks. A state is kept only when its child item type is recognised.
			PageMultiStateObjectItem multiStateObjectItem = new PageMultiStateObjectItem();
			
			ArrayList<DOMElementWithMemory> multiStateObjectElements = itemElement.getChildElementsWithName("stateObject");
			
			for (DOMElementWithMemory multiStateObjectElement : multiStateObjectElements) {
				DOMElementWithMemory childPageItemElement = multiStateObjectElement.getChildElementWithName("item");
				BasePageItem childItem = processItemElementInCatalogInCatalogPage(childPageItemElement,interactiveCatalog, catalogPage);
				
				if (childItem!=null)
				{
					PageMultiStateObject object = new PageMultiStateObject();
					object.setStateName(multiStateObjectElement.getChildValueAsString("stateName"));
					// The state's active child is stored as the default flag.
					object.setDefault(multiStateObjectElement.getChildValueAsBoolean("active",false));
					object.setPageItem(childItem);
					
					multiStateObjectItem.getMultiStateObjects().add(object);
				}				
			}
			
			pageItem = multiStateObjectItem;
		}
		else if (itemType.equals("DynamicTextFieldItem")) {
			PageDynamicTextFieldItem pageDynamicTextFieldItem = new PageDynamicTextFieldItem();
			
			// The variable is looked up by name on the page as it stands now.
			pageDynamicTextFieldItem.setVariable(catalogPage.getVariableWithName(itemElement.getChildValueAsString("variable")));
			
			DOMElementWithMemory textStyleElement = itemElement.getChildElementWithName("textStyle");
			// Text style is optional.
			if(textStyleElement!=null)
				pageDynamicTextFieldItem.setTextStyle(processTextStyle(textStyleElement));
			
			pageItem = pageDynamicTextFieldItem;
		}
		
		
		// The common block below runs only for a recognised item.
		if (pageItem == null)
			pageItem = null;
		else {
			// Each of the six layout values is optional and set only when its element exists.
			DOMElementWithMemory leftElement = itemElement.getChildElementWithName("left");
			if (leftElement!=null)
				pageItem.setLeft(parseLayoutNumericValue(leftElement));

			DOMElementWithMemory topElement = itemElement.getChildElementWithName("top");
			if (topElement!=null)
				pageItem.setTop(parseLayoutNumericValue(topElement));
			
			DOMElementWithMemory rightElement = itemElement.getChildElementWithName("right");
			if (rightElement!=null)
				pageItem.setRight(parseLayoutNumericValue(rightElement));

			DOMElementWithMemory bottomElement = itemElement.getChildElementWithName("bottom");
			if (bottomElement!=null)
				pageItem.setBottom(parseLayoutNumericValue(bottomElement));

			DOMElementWithMemory widthElement = itemElement.getChildElementWithName("width");
			if (widthElement!=null)
				pageItem.setWidth(parseLayoutNumericValue(widthElement));

			DOMElementWithMemory heightElement = itemElement.getChildElementWithName("height");
			if (heightElement!=null)
				pageItem.setHeight(parseLayoutNumericValue(heightElement));
		
			// itemId is what actions target and what keys the catalog's item hash.
			pageItem.setItemId(itemElement.getChildValueAsLong("itemId"));
			
			pageItem.setItemName(itemElement.getChildValueAsString("itemName"));


			pageItem.setLogicalName(itemElement.getChildValueAsString("logicalName"));
			// hidden defaults to false.
			pageItem.setHidden(itemElement.getChildValueAsBoolean("hidden",false));
			
			//languages
			ArrayList<String> languagesElement = itemElement.getChildValuesWithName("deviceLanguage");
			// deviceLanguage values are copied into the item's language list in document order.
			for(String languageElement: languagesElement)
			{
				pageItem.getLanguages().add(languageElement);
			}
			
			//Conditional properties
			ArrayList<DOMElementWithMemory> conditionalPropertyElements = itemElement.getChildElementsWithName("conditionalProperty");
			// Conditional properties are parsed as criterion trees.
			for(DOMElementWithMemory conditionalPropertyElement: conditionalPropertyElements)
			{
				pageItem.getConditionalProperties().add(processConditionalProperty(conditionalPropertyElement));
			}
					
			//Actions
			if (actionEventType!=null)
			{
				// Actions are collected in document order. Unknown action types are skipped, and
				// the list is stored under the event only when at least one action was parsed.
				ArrayList<BaseCatalogAction> actions = new ArrayList<BaseCatalogAction>();
				ArrayList<DOMElementWithMemory> actionsElements = itemElement.getChildElementsWithName("action");
				for (DOMElementWithMemory actionElement : actionsElements) {
					BaseCatalogAction catalogAction = parseCatalogAction(actionElement, catalogPage);
					if (catalogAction!=null)
						actions.add(catalogAction);
				}
				
				if (actions.size()>0)
					pageItem.getActionsForEvent().put(actionEventType, actions);
			
				
				//Comprobamos si alguna de las acciones tiene una animación que debe aplicarse al inicio de la página
				for (BaseCatalogAction catalogAction : actions) {
					// An action with an animationAutostart value is also appended to the page's
					// OPEN_PAGE list, so it lives both under the item's touch event and in the
					// page-opening actions. The OPEN_PAGE list is created on first use.
					if (catalogAction.getAnimationAutoStart()!=null)
					{
						ArrayList<BaseCatalogAction> openPageCatalogActions = catalogPage.getActionsForEvent().get(ActionEventType.OPEN_PAGE);
						if (openPageCatalogActions==null)
						{
							openPageCatalogActions = new ArrayList<BaseCatalogAction>();
							catalogPage.getActionsForEvent().put(ActionEventType.OPEN_PAGE, openPageCatalogActions);
						}
						openPageCatalogActions.add(catalogAction);
					}
				}
			}	
			
			//Para video y audio
			if (pageItem instanceof PageVideoItem)
			{
				// An auto-playing video gets a PlayVideoAction built here for its itemId. It is
				// appended after any OPEN_PAGE actions added by earlier items, so the order
				// follows item order in the document.
				PageVideoItem pageVideoItem = (PageVideoItem)pageItem;
			
				if (pageVideoItem.isAutoPlay())
				{
		            PlayVideoAction showVideoAction = new PlayVideoAction();
		            showVideoAction.setItemId(pageVideoItem.getItemId());
		            
		            ArrayList<BaseCatalogAction> openPageCatalogActions = catalogPage.getActionsForEvent().get(ActionEventType.OPEN_PAGE);
					if (openPageCatalogActions==null)
					{
						openPageCatalogActions = new ArrayList<BaseCatalogAction>();
						catalogPage.getActionsForEvent().put(ActionEventType.OPEN_PAGE, openPageCatalogActions);
					}
					openPageCatalogActions.add(showVideoAction);
				}
			}else if (pageItem instanceof PageAudioItem)
			{
				PageAudioItem pageAudioItem = (PageAudioItem)pageItem;
			
				if (pageAudioItem.isAutoPlay())
				{
					// Same OPEN_PAGE hook for auto-playing audio, keyed by the audio item's id.
					PlayAudioAction playAudioAction = new PlayAudioAction();
					playAudioAction.setItemId(pageAudioItem.getItemId());
					
					// The playOnlyIfStopped flag is set only when stopOnPageTurn is false. With
					// the defaults (autoPlay true, stopOnPageTurn true) the flag is left
					// untouched.
					if (!pageAudioItem.isStopOnPageTurn())
						playAudioAction.setPlayOnlyIfStopped(true);
					
					ArrayList<BaseCatalogAction> openPageCatalogActions = catalogPage.getActionsForEvent().get(ActionEventType.OPEN_PAGE);
					if (openPageCatalogActions==null)
					{
						openPageCatalogActions = new ArrayList<BaseCatalogAction>();
						catalogPage.getActionsForEvent().put(ActionEventType.OPEN_PAGE, openPageCatalogActions);
					}
					openPageCatalogActions.add(playAudioAction);
				}
			}
			
			// Items without an id are not registered. A later item with the same id overwrites the
			// earlier entry, and nested multi-state children register before their parent.
			if (pageItem.getItemId()!=null)
				interactiveCatalog.getPageItemsHash().put(pageItem.getItemId(), pageItem);
		}
		
		
		return pageItem;
	}
	
	
	/**
	 * Chooses the action class from the local part of xsi:type, as for items, then applies the
	 * animation and trigger settings shared by all actions. Returns null, after logging, for an
	 * unrecognised type.
	 */
	private BaseCatalogAction parseCatalogAction(DOMElementWithMemory actionElement, CatalogPage catalogPage) {
		String itemType = actionElement.getAttributeAsString("xsi:type");
		String[] parts = itemType.split(":");
		itemType = parts[parts.length-1];
		
		BaseCatalogAction catalogAction = null;
		
		if (itemType.equals("GoToPageAction")) {
			GoToPageAction gotoPageAction = new GoToPageAction();

			// Target page comes from the page child.
			gotoPageAction.setNumPage(actionElement.getChildValueAsInteger("page"));
			
            catalogAction = gotoPageAction;
		}			
		else if (itemType.equals("GoToNextViewAction")) {
			GoToNextViewAction gotoNextViewAction = new GoToNextViewAction();           
            catalogAction = gotoNextViewAction;
		}else if (itemType.equals("GoToPreviousViewAction")) {
			GoToPreviousViewAction gotoPreviousViewAction = new GoToPreviousViewAction();           
            catalogAction = gotoPreviousViewAction;
		} else if (itemType.equals("GoToStateAction")) {
			GoToStateAction gotoStateAction = new GoToStateAction();

			// State actions target the multi-state item by itemId; GoToStateAction also names the
			// state.
			gotoStateAction.setStateName(actionElement.getChildValueAsString("stateName"));
			gotoStateAction.setItemId(actionElement.getChildValueAsLong("itemId"));
			
            catalogAction = gotoStateAction;
		}else if (itemType.equals("GoToNextStateAction")) {
			GoToNextStateAction gotoNextStateAction = new GoToNextStateAction();   
			
			gotoNextStateAction.setItemId(actionElement.getChildValueAsLong("itemId"));
			// stopInLast defaults to true, and stopInFirst below does the same for the
			// previous-state action.
			gotoNextStateAction.setStopInLast(actionElement.getChildValueAsBoolean("stopInLast",true));
			
            catalogAction = gotoNextStateAction;
		}else if (itemType.equals("GoToPreviousStateAction")) {
			GoToPreviousStateAction gotoPreviousStateAction = new GoToPreviousStateAction();          
			
			gotoPreviousStateAction.setItemId(actionElement.getChildValueAsLong("itemId"));
			gotoPreviousStateAction.setStopInFirst(actionElement.getChildValueAsBoolean("stopInFirst",true));
			
			catalogAction = gotoPreviousStateAction;
		}
		else if (itemType.equals("HideItemAction")) {
			// HideItemAction and ShowItemAction both build ShowHideAction and differ only in the
			// hide flag.
			ShowHideAction showHideAction = new ShowHideAction();
			
			showHideAction.setItemId(actionElement.getChildValueAsLong("itemId"));
			showHideAction.setHide(true);
			
            catalogAction = showHideAction;
		}
		
		else if (itemType.equals("OpenWebAction")) {
			ShowWebAction showWebAction = new ShowWebAction();
			
			showWebAction.setUrl(actionElement.getChildValueAsString("url"));
			showWebAction.setTitle(actionElement.getChildValueAsString("title"));
			// openOutside defaults to false.
			showWebAction.setOpenOutside(actionElement.getChildValueAsBoolean("openOutside",false));
			
			catalogAction = showWebAction;
		}
		else if (itemType.equals("PlayMovieAction")) {
			// The Movie type names map to the video action classes.
			PlayVideoAction showVideoAction = new PlayVideoAction();           
            showVideoAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = showVideoAction;
		}else if (itemType.equals("StopMovieAction")) {
			StopVideoAction stopVideoAction = new StopVideoAction();          
            stopVideoAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = stopVideoAction;
		}else if (itemType.equals("ResumeMovieAction")) {
			ResumeVideoAction resumeVideoAction = new ResumeVideoAction();           
            resumeVideoAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = resumeVideoAction;
		}else if (itemType.equals("PauseMovieAction")) {
			PauseVideoAction pauseMovieAction = new PauseVideoAction();           
            pauseMovieAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = pauseMovieAction;
		}else if (itemType.equals("PlayAudioAction")) {
			// Audio actions take only the target itemId.
			PlayAudioAction showAudioAction = new PlayAudioAction();           
			showAudioAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = showAudioAction;
		}else if (itemType.equals("StopAudioAction")) {
			StopAudioAction stopAudioAction = new StopAudioAction();          
			stopAudioAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = stopAudioAction;
		}else if (itemType.equals("ResumeAudioAction")) {
			ResumeAudioAction resumeAudioAction = new ResumeAudioAction();           
			resumeAudioAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = resumeAudioAction;
		}else if (itemType.equals("PauseAudioAction")) {
			PauseAudioAction pauseAudioAction = new PauseAudioAction();           
            pauseAudioAction.setItemId(actionElement.getChildValueAsLong("itemId"));
            catalogAction = pauseAudioAction;
		}
		
		else if (itemType.equals("ShowItemAction")) {
			ShowHideAction showHideAction = new ShowHideAction();          
			showHideAction.setItemId(actionElement.getChildValueAsLong("itemId"));
			showHideAction.setHide(false);
			
            catalogAction = showHideAction;
		}else if (itemType.equals("CompositionTileSetCurrentTileAction")) {
			CompositionTileSetCurrentTileAction setCurrentTileAction = new CompositionTileSetCurrentTileAction();
			
			// For the tile actions the itemId child names the composition tiles item.
			setCurrentTileAction.setCompositionTilesItemId(actionElement.getChildValueAsLong("itemId"));
			setCurrentTileAction.setTileCode(actionElement.getChildValueAsString("tileCode"));
			
			catalogAction = setCurrentTileAction;
		}
		else if (itemType.equals("CompositionTileSetCurrentTilesAction")) {
			CompositionTileSetCurrentTilesAction setCurrentTilesAction = new CompositionTileSetCurrentTilesAction();
			
			setCurrentTilesAction.setCompositionTilesItemId(actionElement.getChildValueAsLong("itemId"));
			setCurrentTilesAction.setTileCode(actionElement.getChildValueAsString("tileCode"));
			
			catalogAction = setCurrentTilesAction;
		}
		else if (itemType.equals("CompositionTileChangeModeRotationAction")) {
			CompositionTileChangeModeRotationAction changeModeRotationAction = new CompositionTileChangeModeRotationAction();
			
			changeModeRotationAction.setCompositionTilesItemId(actionElement.getChildValueAsLong("itemId"));
			
			catalogAction = changeModeRotationAction;
		}
		else if (itemType.equals("ExitCatalogAction")) {
			// Exit and the three auto-play actions carry no parameters of their own.
			ExitCatalogAction exitCatalogAction = new ExitCatalogAction();
			catalogAction = exitCatalogAction;
		}
		else if (itemType.equals("StartAutoPlayAction")) {
			StartAutoPlayAction startAutoPlayAction = new StartAutoPlayAction();
			catalogAction = startAutoPlayAction;
		}else if (itemType.equals("StopAutoPlayAction")) {
			StopAutoPlayAction stopAutoPlayAction = new StopAutoPlayAction();
			catalogAction = stopAutoPlayAction;
		}else if (itemType.equals("ToggleAutoPlayAction")) {
			ToggleAutoPlayAction toggleAutoPlayAction = new ToggleAutoPlayAction();
			catalogAction = toggleAutoPlayAction;
		}else if (itemType.equals("SetValueAction")) {
			SetValueAction setValueAction = new SetValueAction();
			
			// The variable is resolved from the page by name at parse time; the value is kept as a
			// string.
			setValueAction.setVariable(catalogPage.getVariableWithName(actionElement.getChildValueAsString("variable")));
			setValueAction.setValue(actionElement.getChildValueAsString("value"));
			
			catalogAction = setValueAction;
		}
		else if (itemType.equals("AddValueAction")) {
			AddValueAction addValueAction = new AddValueAction();
			
			// Same variable and value handling as SetValueAction.
			addValueAction.setVariable(catalogPage.getVariableWithName(actionElement.getChildValueAsString("variable")));
			addValueAction.setValue(actionElement.getChildValueAsString("value"));
			
			catalogAction = addValueAction;
		}
		else if (itemType.equals("SubstractValueAction")) {
			SubstractValueAction substractValueAction = new SubstractValueAction();
			
			substractValueAction.setVariable(catalogPage.getVariableWithName(actionElement.getChildValueAsString("variable")));
			substractValueAction.setValue(actionElement.getChildValueAsString("value"));
			
			catalogAction = substractValueAction;
		}
		

		if (catalogAction==null)
		{
			// Unknown types are only logged at debug level.
			LogUtils.d("Error al parsear acci\u00f3n con tipo: "+itemType);
			catalogAction = null;
		}
		else
		{           
            // Animation type is set only when present.
            String animationTypeString = actionElement.getChildValueAsString("animationType");
            if (animationTypeString!=null)
            	catalogAction.setAnimationType(CatalogParserUtils.parseAnimationType(animationTypeString));         
            // A missing duration becomes 1.
            Float animationDuration = actionElement.getChildValueAsFloat("animationDuration");
            if(animationDuration==null)
            	catalogAction.setAnimationDuration(1f);
            else
            	catalogAction.setAnimationDuration(animationDuration);
            
            // Trigger keys are appended as given.
            ArrayList<String> triggerKeys = actionElement.getChildValuesWithName("triggerKey");
            if(triggerKeys!=null)
            	catalogAction.getTriggerKeys().addAll(triggerKeys);
            
            ArrayList<String> triggerSentences = actionElement.getChildValuesWithName("triggerSentence");
            if (triggerSentences!=null)
            {
            	for (String sentence : triggerSentences) {
					// Voice sentences are upper-cased with the default locale, so "next page" is
					// stored as "NEXT PAGE".
					catalogAction.getTriggerVoiceSentences().add(sentence.toUpperCase());
				}
            }
            
            catalogAction.setAnimationRepeat(actionElement.getChildValueAsBoolean("animationRepeat",false));   
            // A non-null value here is what makes item processing copy the action into the page's
            // OPEN_PAGE list; that copying happens only for item actions, not for page
            // auto-trigger actions.
            catalogAction.setAnimationAutoStart(actionElement.getChildValueAsFloat("animationAutostart"));      
            
            // Auto-trigger delay is read as a float.
            catalogAction.setAutoTriggerDelay(actionElement.getChildValueAsFloat("autoTriggerDelay"));
		}
		
		return catalogAction;
	}
	
	/**
	 * A layout value combines a number and a unit type, both taken from attributes. The number is
	 * read through getAttributeAsIntegerRoundingFloat, so a fractional value is stored as an
	 * integer.
	 */
	private LayoutNumericValueWrapper parseLayoutNumericValue(DOMElementWithMemory layoutElement) {
		LayoutNumericValueWrapper wrapper = new LayoutNumericValueWrapper();		
		wrapper.setValue(layoutElement.getAttributeAsIntegerRoundingFloat("value"));
		wrapper.setType(CatalogParserUtils.parseLayoutNumericValueType(layoutElement.getAttributeAsString("type")));		
		return wrapper;
	}
	
	/**
	 * A conditional property pairs a property type with one criterion read from the criterion
	 * child.
	 */
	private ConditionalProperty processConditionalProperty(DOMElementWithMemory conditionalPropertyElement)
	{
		ConditionalProperty conditionalProperty = new ConditionalProperty();
		
		conditionalProperty.setPropertyType(CatalogParserUtils.processPropertyType(conditionalPropertyElement.getChildValueAsString("propertyType")));
		conditionalProperty.setCriterion(processCriterion(conditionalPropertyElement.getChildElementWithName("criterion")));
		
		return conditionalProperty;
	}
	
	/**
	 * Criterion and operand parsing recurse into each other, so a condition such as A and (B or C)
	 * becomes a criterion whose second operand holds a nested criterion, to any depth.
	 */
	private Criterion processCriterion(DOMElementWithMemory criterionElement)
	{
		Criterion criterion = new Criterion();
		
		criterion.setOperator(CatalogParserUtils.processOperatorType(criterionElement.getChildValueAsString("operator")));
		
		ArrayList<DOMElementWithMemory> operandElements = criterionElement.getChildElementsWithName("operand");
		for(DOMElementWithMemory operandElement: operandElements)
		{
			criterion.getOperands().add(processOperand(operandElement));
		}
		
		return criterion;
	}
	
	/**
	 * An operand may carry a nested criterion, a type, and any number of values.
	 */
	private Operand processOperand(DOMElementWithMemory operandElement)
	{
		Operand operand = new Operand();
		
		DOMElementWithMemory criterionElement = operandElement.getChildElementWithName("criterion");
		if (criterionElement!=null)
			operand.setCriterion(processCriterion(criterionElement));

		operand.setType(CatalogParserUtils.processOperandType(operandElement.getChildValueAsString("type")));
		
		// Values are kept as strings, in document order.
		ArrayList<String> valueElements = operandElement.getChildValuesWithName("value");
		for(String valueElement: valueElements)
		{
			operand.getValues().add(valueElement);
		}
		
		return operand;
	}
	
	/**
	 * The text style's font name, integer size, variant and alignment are read directly from child
	 * elements.
	 */
	private TextStyle processTextStyle(DOMElementWithMemory textStyleElement)
	{
		TextStyle textStyle = new TextStyle();
		
		textStyle.setFontName(textStyleElement.getChildValueAsString("fontName"));
		textStyle.setTextSize(textStyleElement.getChildValueAsInteger("textSize"));
		
		textStyle.setTextColor(textStyleElement.getChildValueAsString("textColor"));
		// A given color gets a leading "#", so "FF0000" becomes "#FF0000"; an absent color stays
		// null.
		if (textStyle.getTextColor()!=null)
			textStyle.setTextColor("#"+textStyle.getTextColor());
		
		textStyle.setTextVariant(CatalogParserUtils.processTextVariant(textStyleElement.getChildValueAsString("textVariant")));
		textStyle.setTextAlignment(CatalogParserUtils.processTextAlignment(textStyleElement.getChildValueAsString("textAlignment")));
	
		return textStyle;
	}
	
	
	/**
	 * Width and height attributes, each read through getAttributeAsIntegerRoundingFloat.
	 */
	private Size parseSize(DOMElementWithMemory sizeElement)
	{
		return new Size(sizeElement.getAttributeAsIntegerRoundingFloat("width"), sizeElement.getAttributeAsIntegerRoundingFloat("height"));
	}
	
	/**
	 * Builds a point from the x and y attributes, read the same way as sizes.
	 */
	private Point parsePoint(DOMElementWithMemory pointElement)
	{
		return new Point(pointElement.getAttributeAsIntegerRoundingFloat("x"), pointElement.getAttributeAsIntegerRoundingFloat("y"));
	}
	
	/**
	 * Builds a rectangle from the x, y, width and height attributes, read the same way.
	 */
	private Rectangle parseRect(DOMElementWithMemory pointElement)
	{
		return new Rectangle(pointElement.getAttributeAsIntegerRoundingFloat("x"), 
				pointElement.getAttributeAsIntegerRoundingFloat("y"), 
				pointElement.getAttributeAsIntegerRoundingFloat("width"), 
				pointElement.getAttributeAsIntegerRoundingFloat("height"));
	}
}
