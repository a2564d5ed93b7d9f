package com.zenmeren.cointeractiveviewer.parser.dom;

import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySocialConfiguration;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.parser.IInfoLibraryParser;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.LibraryVersionSaxParser;
import com.zenmeren.cointeractiveviewer.utils.DOMElementWithMemory;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Builds a Library model from the library XML. The File and InputStream entry points both produce
 * a DOM Document and delegate to the Document overload, which does the actual mapping.
 */
public class InfoLibraryParser implements IInfoLibraryParser {

	@Override
	public Library parseLibraryDataWithLibraryLoadInfo(File libraryFile, LibraryLoadInfo libraryLoadInfo) {

		LogUtils.d("En parseLibraryDataWithLibraryLoadInfo");

		Library result = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is enabled so namespaced elements are parsed correctly.
			factory.setNamespaceAware(true);
			// The features must be set before newDocumentBuilder(), because the builder takes the
			// factory settings at creation.
			disableExternalEntities(factory);
			Document libraryDoc = factory.newDocumentBuilder().parse(libraryFile);
			result = parseLibraryDataWithLibraryLoadInfo(libraryDoc, libraryLoadInfo);

			LogUtils.d("Fin de parseLibraryDataWithLibraryLoadInfo");

		} catch (Exception e) {
			// Any failure, including malformed XML or a missing file, is printed and swallowed.
			// Callers receive null and must check for it.
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public String parseLibraryVersionWithLibraryLoadInfo(File libraryFile, LibraryLoadInfo libraryLoadInfo) {

		LogUtils.d("En parseLibraryVersionWithLibraryLoadInfo");

		String result = null;

		try {
			LibraryVersionSaxParser saxParser = new LibraryVersionSaxParser();
			// The version is read with a separate SAX parser rather than through the DOM path used
			// for the full library data.
			result = saxParser.parseLibraryVersion(libraryFile);
		} catch (Exception e) {
			// A failure in the SAX version parser is swallowed as well, and null is returned
			// instead of a version.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Devuelve la descripción de una biblioteca a partir de la información del objeto de carga LibraryLoadInformation
	 * 
	 * @param libraryLoadInfo
	 *            La información de carga de la biblioteca
	 */
	public static Library parseLibraryDataWithLibraryLoadInfo(InputStream inputStream, LibraryLoadInfo libraryLoadInfo) {

		Library result = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			disableExternalEntities(factory);
			// The stream is not closed here, so closing it stays with the caller.
			Document libraryDoc = factory.newDocumentBuilder().parse(inputStream);

			result = parseLibraryDataWithLibraryLoadInfo(libraryDoc, libraryLoadInfo);

		} catch (Exception e) {
			// Any parsing failure leaves result null, which is what the caller gets back.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Desactiva la resolución de entidades externas y de DTDs externos en el parser
	 * 
	 * @param factory
	 *            La factoría a configurar
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] disabledFeatures = { "http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		// Each feature is tried on its own, so one the parser does not support does not stop the
		// others from being disabled.
		for (String feature : disabledFeatures) {
			try {
				factory.setFeature(feature, false);
			} catch (Exception e) {
				// El parser no soporta la característica; se mantiene su configuración por defecto
			}
		}
	}

	/**
	 * Devuelve la descripción de una biblioteca a partir del documento XML y del objeto de carga LibraryLoadInformation
	 * 
	 * @param libraryLoadInfo
	 *            La información de carga de la biblioteca
	 */
	public static Library parseLibraryDataWithLibraryLoadInfo(Document docLibrary, LibraryLoadInfo libraryLoadInfo) {

		// Creamos el elemento library ---------------------------------------------------------------------------------

		DOMElementWithMemory contentElement = new DOMElementWithMemory(docLibrary.getDocumentElement());

		Library result = new Library();

		// Almacenamos el objeto libraryLoadInformation en la library
		result.setLibraryLoadInfo(libraryLoadInfo);

		// Procesamos los diferentes nodos hijos
		result.setTitle(contentElement.getChildValueAsString("title"));
		result.setAppUrl(contentElement.getChildValueAsString("appUrl"));
		result.setLibraryId(contentElement.getChildValueAsString("libraryId"));
		result.setVersion(contentElement.getChildValueAsString("version"));
		result.setBaseUrl(contentElement.getChildValueAsString("baseUrl"));
		// Both index orientations default to false when the node is missing.
		result.setHorizontalIndex(contentElement.getChildValueAsBoolean("horizontalIndex", false));
		result.setVerticalIndex(contentElement.getChildValueAsBoolean("verticalIndex", false));
		// Resources count as compressed unless the XML says otherwise.
		result.setCompressedResources(contentElement.getChildValueAsBoolean("compressedResources", true)); // Por
																											// defecto
																											// están
																											// comprimidos
		result.setLibraryActivityClassName(contentElement.getChildValueAsString("libraryViewControllerClassName"));
		result.setChecksum(contentElement.getChildValueAsString("checksum"));
		result.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(contentElement.getChildValueAsString("resourcesFilePath"), libraryLoadInfo));
		result.setSandboxMode(contentElement.getChildValueAsBoolean("sandboxMode", false));
		result.setAndroidBackButtonMode(CatalogParserUtils.processAndroidBackButtonMode(contentElement.getChildValueAsString("androidBackButtonMode"), AndroidBackButtonMode.STANDARD));

		result.setEnableAnalytics(contentElement.getChildValueAsBoolean("enableAnalytics", false));
		// This is read as an integer with no default given, unlike the boolean flags around it.
		result.setAnalyticsUserIdDimension(contentElement.getChildValueAsInteger("analyticsUserIdDimension"));
		result.setAnalyticsId(contentElement.getChildValueAsString("analyticsId"));

		result.setSingleIssueApp(contentElement.getChildValueAsBoolean("singleIssueApp", false));
		result.setExpandPagesXml(contentElement.getChildValueAsBoolean("expandPagesXml", false));

		// Añadimos si tiene control remoto y reconocimiento de voz
		result.setEnableRemoteControl(contentElement.getChildValueAsBoolean("enableRemoteControl", false));
		result.setEnableVoiceRecognition(contentElement.getChildValueAsBoolean("enableVoiceRecognition", false));
		result.setAutoStart(contentElement.getChildValueAsBoolean("autoStart", false));

		// Procesamos los idiomas del dispositivo
		ArrayList<String> translateLanguages = contentElement.getChildValuesWithName("deviceLanguage");
		// Languages are appended in document order. Duplicates are kept, and existing entries in
		// the list are not cleared.
		for (String language : translateLanguages) {
			result.getLanguages().add(language);
		}

		// Nombre del resourceFilePath (si procede). Si no se ha introducido el nodo resourcesFilePath sera
		// xxx-resources.zip siendo xxx el libraryId de la library.
		if (result.getResourcesPath() == null) {
			// The default path relies on libraryId already being set above. For a libraryId of
			// "abc" the name is "abc-resources.zip". If libraryId is missing, String.format writes
			// "null", giving "null-resources.zip".
			result.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(String.format("%s-resources.zip", result.getLibraryId()), libraryLoadInfo));
		}

		// Tipos de vista
		ArrayList<String> viewTypes = contentElement.getChildValuesWithName("viewType");
		// View types are appended in document order, with duplicates kept.
		for (String viewType : viewTypes) {
			result.getViewTypes().add(viewType);
		}

		// Imagen de la librería
		String libraryImagePath = contentElement.getChildValueAsString("image");
		if (libraryImagePath != null) {
			// The library built so far is passed in to resolve the path. That is why image paths
			// are resolved only after the library's own fields are set.
			result.setLibraryImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryImagePath, result)));
		}

		// Tipo de orden del índice
		result.setIndexSortType(CatalogParserUtils.processIndexSortType(contentElement.getChildValueAsString("indexSortType")));

		// Plantilla visual de la librería
		// Si no existe, le pasamos un elemento vacío. Todo lo procesa el método
		// processVisualTemplateElementInLibrary
		DOMElementWithMemory visualTemplateElement = contentElement.getChildElementWithName("visualTemplate");
		if (visualTemplateElement == null) {
			// The placeholder element is created from the document but never attached to it. It
			// lets processVisualTemplateElementInLibrary apply all its defaults, such as the
			// buttons shown by default, even when the XML has no visualTemplate.
			visualTemplateElement = new DOMElementWithMemory(docLibrary.createElement("visualTemplate"));
		}
		// The template is processed before the catalogs, so the library's visual settings are
		// already in place when the catalogs are built.
		processVisualTemplateElementInLibrary(visualTemplateElement, result);

		// Procesamos los elementos recursos descargables que va a tener la librería
		ArrayList<DOMElementWithMemory> downloadableResourceElements = contentElement.getChildElementsWithName("downloadableResource");
		for (DOMElementWithMemory downloadableResourceElement : downloadableResourceElements) {
			// One DownloadableResource is added per element, in document order.
			result.getDownloadableResources().add(processDownloadableResourceElement(downloadableResourceElement));
		}

		// Procesamos los elementos que definen a cada catálogo --------------------------------------------------------

		ArrayList<DOMElementWithMemory> catalogs = contentElement.getChildElementsWithName("catalog");
		// Carpeta de cada elemento catalog (null para los catálogos de la librería)
		ArrayList<LibraryCatalog> parentCatalogs = new ArrayList<LibraryCatalog>(Collections.nCopies(catalogs.size(), (LibraryCatalog) null));

		// Recorremos todas las descripciones de catálogos que haya en el xml, las de las carpetas incluidas
		for (int i = 0; i < catalogs.size(); i++) {
			DOMElementWithMemory catalogElement = catalogs.get(i);

			// Creamos el catálogo
			LibraryCatalog newCatalog = new LibraryCatalog(result, CatalogParserUtils.processCatalogType(catalogElement.getChildValueAsString("catalogType")));

			// Nodos que posee cada catálogo
			newCatalog.setTitle(catalogElement.getChildValueAsString("title"));
			newCatalog.setSubtitle(catalogElement.getChildValueAsString("subtitle"));
			newCatalog.setCatalogDescription(catalogElement.getChildValueAsString("description"));
			newCatalog.setCatalogId(catalogElement.getChildValueAsString("catalogId"));
			// Archiving is allowed unless the catalog says otherwise; protection is off by
			// default.
			newCatalog.setAllowArchive(catalogElement.getChildValueAsBoolean("allowArchive", true));
			newCatalog.setCatalogProtected(catalogElement.getChildValueAsBoolean("catalogProtected", false));
			newCatalog.setVersion(catalogElement.getChildValueAsString("version"));
			newCatalog.setFullscreen(catalogElement.getChildValueAsBoolean("fullscreen", false));
			// The catalog SKU comes from the "androidProductId" node.
			newCatalog.setSku(catalogElement.getChildValueAsString("androidProductId"));
			// The catalog size is read as a long with no default given.
			newCatalog.setSize(catalogElement.getChildValueAsLong("size"));
			newCatalog.setPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(catalogElement.getChildValueAsString("path"), libraryLoadInfo));
			newCatalog.setChecksum(catalogElement.getChildValueAsString("checksum"));
			newCatalog.setIntelligentFolderUrl(catalogElement.getChildValueAsString("intelligentFolderUrl"));
			newCatalog.setUseAsRoot(catalogElement.getChildValueAsBoolean("useAsRoot", false));

			// These flags use the overload without a default, unlike the library-level flags,
			// which all pass an explicit default.
			newCatalog.setShowIndexButton(catalogElement.getChildValueAsBoolean("showIndexButton"));
			newCatalog.setShowPageSlider(catalogElement.getChildValueAsBoolean("showPageSlider"));
			newCatalog.setShowExitButton(catalogElement.getChildValueAsBoolean("showExitButton"));
			newCatalog.setShowBookmarksButton(catalogElement.getChildValueAsBoolean("showBookmarksButton"));
			newCatalog.setShowCatalogMenu(catalogElement.getChildValueAsBoolean("showCatalogMenu"));
			newCatalog.setShowShareButton(catalogElement.getChildValueAsBoolean("showShareButton"));
			newCatalog.setEnableRemoteControl(catalogElement.getChildValueAsBoolean("enableRemoteControl"));
			newCatalog.setEnableVoiceRecognition(catalogElement.getChildValueAsBoolean("enableVoiceRecognition"));
			newCatalog.setEnableVoiceChangePage(catalogElement.getChildValueAsBoolean("enableVoiceChangePage"));

			// Número de páginas del catálogo
			newCatalog.setNumPages(catalogElement.getChildValueAsInteger("numPages"));

			// Checksum de los recursos descargables
			newCatalog.setDownloadableResourcesChecksum(catalogElement.getChildValueAsString("downloadableResourcesChecksum"));

			// The library-level mode read above is the fallback here, so the library value must be
			// set before any catalog is parsed. A catalog without its own node takes the library's
			// mode, and that in turn defaults to STANDARD.
			newCatalog.setAndroidBackButtonMode(CatalogParserUtils.processAndroidBackButtonMode(catalogElement.getChildValueAsString("androidBackButtonMode"),
					result.getAndroidBackButtonMode()));
			newCatalog.setAutoStart(catalogElement.getChildValueAsBoolean("autoStart", false));

			// Fecha de publicación (la fecha de actual si no hay)
			newCatalog.setPublishDate(catalogElement.getChildValueAsDate("publishDate"));
			if (newCatalog.getPublishDate() == null) {
				// A catalog without publishDate gets the time of parsing. Two parses of the same
				// file can therefore give different dates, and such catalogs share roughly the
				// same date.
				newCatalog.setPublishDate(new Date());
			}

			// Imagenes horizontal y vertical del catálogo
			String horizontalImagePath = catalogElement.getChildValueAsString("horizontalImage");
			if (horizontalImagePath != null) {
				newCatalog.setHorizontalImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(horizontalImagePath, result)));
			}
			String verticalImagePath = catalogElement.getChildValueAsString("verticalImage");
			if (verticalImagePath != null) {
				newCatalog.setVerticalImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(verticalImagePath, result)));
			}
			String backImagePath = catalogElement.getChildValueAsString("backImage");
			if (backImagePath != null) {
				newCatalog.setBackImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(backImagePath, result)));
			}

			// Añadimos el catálogo, a la librería o a su carpeta
			if (parentCatalogs.get(i) == null) {
				result.addCatalog(newCatalog);
			} else {
				parentCatalogs.get(i).addChildCatalog(newCatalog);
			}
			// Los catálogos de una carpeta se procesan después, con ella como carpeta
			for (DOMElementWithMemory childCatalogElement : catalogElement.getChildElementsWithName("catalog")) {
				catalogs.add(childCatalogElement);
				parentCatalogs.add(newCatalog);
			}
		}

		// Base url de la librería
		result.setBaseUrl(contentElement.getChildValueAsString("baseUrl"));

		// Procesamos la configuración Social
		DOMElementWithMemory socialConfigurationElement = contentElement.getChildElementWithName("socialConfiguration");
		// Without a socialConfiguration node, no social configuration is set on the library.
		if (socialConfigurationElement != null) {
			result.setLibrarySocialConfiguration(processSocialConfigurationInLibrary(socialConfigurationElement, result));
		}

		// Procesamos las suscripciones -----------------------------------------------
		ArrayList<DOMElementWithMemory> appleSubscriptions = contentElement.getChildElementsWithName("appleSubscription");
		// Subscriptions must be read after every catalog has been added, because each listed
		// catalogId is resolved against the catalogs already in the library. Each
		// "appleSubscription" element is read with the same fields as the Android subscription
		// reader.
		for (DOMElementWithMemory appleSubscription : appleSubscriptions) {
			// Añadimos la subscripción
			result.getAllSubscriptions().add(processAndroidSubscriptionElementInLibrary(appleSubscription, result));
		}

		// Procesamos las variables -----------------------------------------------
		ArrayList<DOMElementWithMemory> variablesElement = contentElement.getChildElementsWithName("variable");
		for (DOMElementWithMemory variableElement : variablesElement) {
			// Añadimos la variable
			result.getVariables().add(processVariableElement(variableElement));
		}

		// Devolvemos la library procesada
		return result;
	}

	/**
	 * Procesa un elemento "variable" de la library XML
	 * 
	 * @param variableElement
	 *            El elemento que se supone que describe una variable
	 * @return La variable extraida del elemento
	 */
	protected static Variable processVariableElement(DOMElementWithMemory variableElement) {
		Variable result = new Variable();
		result.setName(variableElement.getChildValueAsString("name"));
		result.setType(CatalogParserUtils.processVariableType(variableElement.getChildValueAsString("type")));
		result.setCalculationType(CatalogParserUtils.processCalculationType(variableElement.getChildValueAsString("calculationType")));
		result.setInitialValue(variableElement.getChildValueAsString("initialValue"));
		result.setAnalyticsDimensionId(variableElement.getChildValueAsInteger("analyticsDimensionId"));
		result.setAnalyticsMetricId(variableElement.getChildValueAsInteger("analyticsMetricId"));
		return result;
	}

	/**
	 * Procesa el nodo "downloadableResource" para extraer los atributos definidos en el elemento
	 * 
	 * @param downloadableResourceElement
	 *            El elemento del XML a procesar
	 * @return Los datos del recurso descargable extraidos del elemento del XML
	 */
	private static DownloadableResource processDownloadableResourceElement(DOMElementWithMemory downloadableResourceElement) {

		DownloadableResource result = new DownloadableResource();

		// Cogemos los datos que vienen en los atributos
		result.setChecksum(downloadableResourceElement.getAttributeAsString("checksum"));
		result.setRelativePath(downloadableResourceElement.getAttributeAsString("relativePath"));
		// The size is read from an attribute, not a child node, like the other downloadable
		// resource fields.
		result.setSize(downloadableResourceElement.getAttributeAsLong("size"));
		result.setAbsolutePath(downloadableResourceElement.getAttributeAsString("path"));

		return result;
	}

	/**
	 * Procesa el nodo "appleSubscription"
	 * 
	 * @param subscriptionElement
	 *            El elemento del XML a procesar
	 * @param library
	 *            La library en la que se está procesando la subscripción
	 * @return Los datos de la subscripción a la librería extraidos del elemento del XML
	 */
	private static LibrarySubscription processAndroidSubscriptionElementInLibrary(DOMElementWithMemory subscriptionElement, Library library) {

		LibrarySubscription result = new LibrarySubscription();

		result.setSubscriptionId(subscriptionElement.getChildValueAsString("subscriptionId"));
		result.setName(subscriptionElement.getChildValueAsString("name"));
		// The subscription SKU also comes from "androidProductId".
		result.setSku(subscriptionElement.getChildValueAsString("androidProductId"));
		result.setDuration(CatalogParserUtils.processSubscriptionDuration(subscriptionElement.getChildValueAsString("androidDuration")));
		// The number of last catalogs is read as an integer with no default given.
		result.setNumLastCatalogs(subscriptionElement.getChildValueAsInteger("numLastCatalogs"));
		result.setValidCatalogsType(CatalogParserUtils.processValidCatalogsType(subscriptionElement.getChildValueAsString("validCatalogsType")));
		result.setSubscriptionDescription(subscriptionElement.getChildValueAsString("description"));

		// Procesamos los catalogIds
		ArrayList<String> catalogIds = subscriptionElement.getChildValuesWithName("catalogId");
		for (String catalogId : catalogIds) {
			LibraryCatalog catalog = library.getCatalogWithId(catalogId);
			// A catalogId with no matching catalog is dropped without error, so the subscription
			// may end up with fewer valid catalogs than ids listed, or none.
			if (catalog != null) {
				result.addValidCatalog(catalog);
			}
		}

		return result;
	}

	/**
	 * Procesa el nodo "socialConfiguration"
	 * 
	 * @param socialConfigurationElement
	 *            El elemento del XML a procesar
	 * @param library
	 *            La library en la que se está procesando la configuración social
	 * @return Los datos de la configuración social extraidos del elemento del XML
	 */
	private static LibrarySocialConfiguration processSocialConfigurationInLibrary(DOMElementWithMemory socialConfigurationElement, Library library) {

		LibrarySocialConfiguration result = new LibrarySocialConfiguration();

		// Procesamos el xml social
		result.setAppName(socialConfigurationElement.getChildValueAsString("appName"));
		result.setAppUrl(socialConfigurationElement.getChildValueAsString("appUrl"));
		result.setAppUrlShort(socialConfigurationElement.getChildValueAsString("appUrlShort"));
		result.setFacebookAPIKey(decryptInLibrary(socialConfigurationElement.getChildValueAsString("facebookAPIKey"), library));
		// The Twitter and Facebook values go through decryptInLibrary, which currently returns
		// them exactly as read.
		result.setTwitterConsumerKey(decryptInLibrary(socialConfigurationElement.getChildValueAsString("twitterConsumerKey"), library));
		result.setTwitterSecret(decryptInLibrary(socialConfigurationElement.getChildValueAsString("twitterSecret"), library));
		result.setTwitterCallbackUrl(decryptInLibrary(socialConfigurationElement.getChildValueAsString("twitterCallbackUrl"), library));
		result.setShowActionSheetMoreButton(socialConfigurationElement.getChildValueAsBoolean("showActionSheetMoreButton", false));
		result.setShareCatalogText(socialConfigurationElement.getChildValueAsString("shareTextCatalog"));
		result.setShareCatalogTitle(socialConfigurationElement.getChildValueAsString("shareTitleCatalog"));
		result.setShareCatalogTwitterText(socialConfigurationElement.getChildValueAsString("shareTextCatalogTwitter"));

		// Sharers ---------------------------------------------------------------------------------------------------

		ArrayList<String> url = socialConfigurationElement.getChildValuesWithName("urlSharer");
		// Each sharer string goes through processSharer and is added to the list of its kind.
		for (String s : url) {
			result.getUrlSharers().add(CatalogParserUtils.processSharer(s));
		}

		ArrayList<String> image = socialConfigurationElement.getChildValuesWithName("imageSharer");
		for (String s : image) {
			result.getImageSharers().add(CatalogParserUtils.processSharer(s));
		}

		ArrayList<String> text = socialConfigurationElement.getChildValuesWithName("textSharer");
		for (String s : text) {
			result.getTextSharers().add(CatalogParserUtils.processSharer(s));
		}

		ArrayList<String> file = socialConfigurationElement.getChildValuesWithName("fileSharer");
		for (String s : file) {
			result.getFileSharers().add(CatalogParserUtils.processSharer(s));
		}

		return result;
	}

	/**
	 * Devuelve una cadena procedente de la library XML; actualmente se devuelve sin transformar
	 * 
	 * @param inputValue
	 *            La cadena leída del XML
	 * @param library
	 *            La librería en la que se está procesando esa cadena
	 * @return La misma cadena recibida
	 */
	private static String decryptInLibrary(String inputValue, Library library) {
		// The value is returned unchanged: null stays null, and the library argument is not used.
		return inputValue;
	}

	/**
	 * Procesa el elemento del XML que describe la plantilla visual de la biblioteca
	 * 
	 * @param visueTemplateElement
	 *            El elemento del XML con la plantilla
	 * @param library
	 *            La librería donde se procesará el elemento de la plantilla visual
	 */
	private static void processVisualTemplateElementInLibrary(DOMElementWithMemory visueTemplateElement, Library library) {

		// Procesamos las diferentes vistas que a su vez se apoyan en las celdas concretas de cada layout

		// Vista library horizontal
		library.setHorizontalLibraryGridViewCellType(CatalogParserUtils.processHorizontalLibraryGridViewCellType(visueTemplateElement.getChildValueAsString("horizontalLibraryGridViewCellType")));

		// Vista library vertical
		library.setVerticalLibraryGridViewCellType(CatalogParserUtils.processVerticalLibraryGridViewCellType(visueTemplateElement.getChildValueAsString("verticalLibraryGridViewCellType")));

		// Vista library horizontal single
		library.setHorizontalLibrarySingleViewCellType(CatalogParserUtils.processHorizontalLibrarySingleViewCellType(visueTemplateElement.getChildValueAsString("horizontalLibrarySingleViewCellType")));

		// Vista library vertical single
		library.setVerticalLibrarySingleViewCellType(CatalogParserUtils.processVerticalLibrarySingleViewCellType(visueTemplateElement.getChildValueAsString("verticalLibrarySingleViewCellType")));

		// Layout del indice y de su búsqueda
		library.setCatalogIndexClassName(CatalogParserUtils.processCatalogIndexType(visueTemplateElement.getChildValueAsString("catalogIndexStyle")));
		// Both the index class and the index search class come from the same "catalogIndexStyle"
		// node.
		library.setCatalogIndexSearchClassName(CatalogParserUtils.processCatalogIndexSearchType(visueTemplateElement.getChildValueAsString("catalogIndexStyle")));

		// Layout de la librería de marcadores
		library.setCatalogBookmarksClassName(CatalogParserUtils.processCatalogBookmarksType(visueTemplateElement.getChildValueAsString("catalogBookmarksStyle")));

		// These defaults hold when the node is absent: every button is shown, and only the page
		// slider is hidden.
		library.setShowSubscriptionsButton(visueTemplateElement.getChildValueAsBoolean("showSubscriptionsButton", true));
		library.setShowIndexButton(visueTemplateElement.getChildValueAsBoolean("showIndexButton", true));
		library.setShowExitButton(visueTemplateElement.getChildValueAsBoolean("showExitButton", true));
		library.setShowBookmarksButton(visueTemplateElement.getChildValueAsBoolean("showBookmarksButton", true));
		library.setShowCatalogMenu(visueTemplateElement.getChildValueAsBoolean("showCatalogMenu", true));
		library.setShowShareButton(visueTemplateElement.getChildValueAsBoolean("showShareButton", true));
		library.setShowPageSlider(visueTemplateElement.getChildValueAsBoolean("showPageSlider", false));

		// Imágenes de información horizontal y vertical
		ArrayList<String> horizontalInfoImages = visueTemplateElement.getChildValuesWithName("horizontalLibraryInfoImage");
		for (String horizontalInfoImage : horizontalInfoImages) {
			// Info images keep document order, and each path is resolved against the library.
			library.getHorizontalInfoImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(horizontalInfoImage, library)));
		}
		ArrayList<String> verticalInfoImages = visueTemplateElement.getChildValuesWithName("verticalLibraryInfoImage");
		for (String verticalInfoImage : verticalInfoImages) {
			library.getVerticalInfoImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(verticalInfoImage, library)));
		}

		// Banner de la vista library horizontal y vertical
		// Banner por tag
		String horizontalBannerImage = visueTemplateElement.getChildValueAsString("horizontalBannerImage");
		// Tag banners need the image node; the link and height nodes are optional extras read
		// alongside it.
		if (horizontalBannerImage != null) {
			ImageContainer bannerImage = ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(horizontalBannerImage, library));
			library.getHorizontalBanners().add(new LibraryBanner(bannerImage,
					visueTemplateElement.getChildValueAsString("horizontalBannerImageLink"), visueTemplateElement.getChildValueAsInteger("horizontalBannerImageHeight")));
		}
		// Banner por tag
		String verticalBannerImage = visueTemplateElement.getChildValueAsString("verticalBannerImage");
		if (verticalBannerImage != null) {
			ImageContainer bannerImage = ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(verticalBannerImage, library));
			library.getVerticalBanners().add(
					new LibraryBanner(bannerImage, visueTemplateElement.getChildValueAsString("verticalBannerImageLink"), visueTemplateElement
							.getChildValueAsInteger("verticalBannerImageHeight")));
		}

		// Banner por nodo child. Si existen, sustituyen a los banners por tag.
		ArrayList<DOMElementWithMemory> horizontalBanners = visueTemplateElement.getChildElementsWithName("horizontalBanner");
		// Child banner nodes replace the banners given by tag. The list is cleared only when at
		// least one child exists, so a template with only the tag form keeps its tag banner.
		if (horizontalBanners.size() > 0) {
			library.getHorizontalBanners().clear();
		}
		for (DOMElementWithMemory horizontalBanner : horizontalBanners) {
			// A banner child without an "image" node still adds a banner, with a null path passed
			// to the resolver.
			ImageContainer bannerImage = ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(horizontalBanner.getChildValueAsString("image"), library));
			library.getHorizontalBanners().add(
					new LibraryBanner(bannerImage, horizontalBanner.getChildValueAsString("url"), horizontalBanner.getChildValueAsInteger("height")));
		}
		ArrayList<DOMElementWithMemory> verticalBanners = visueTemplateElement.getChildElementsWithName("verticalBanner");
		// Same rule as the horizontal banners: any verticalBanner child discards the tag-based
		// vertical banner.
		if (verticalBanners.size() > 0) {
			library.getVerticalBanners().clear();
		}
		for (DOMElementWithMemory verticalBanner : verticalBanners) {
			ImageContainer bannerImage = ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(verticalBanner.getChildValueAsString("image"), library));
			library.getVerticalBanners().add(
					new LibraryBanner(bannerImage, verticalBanner.getChildValueAsString("url"), verticalBanner.getChildValueAsInteger("height")));
		}

		// Tiempo entre banners.
		Integer bannerInterval = visueTemplateElement.getChildValueAsInteger("bannerInterval");
		// The interval is set only when present, so the library keeps its own value otherwise.
		if (bannerInterval != null) {
			library.setBannerInterval(bannerInterval);
		}

		// Imágenes de los botones.
		String libraryHomeButtonImagePath = visueTemplateElement.getChildValueAsString("libraryHomeButtonImage");
		// Each button image is set only when its node exists, so missing nodes leave the library's
		// own value in place.
		if (libraryHomeButtonImagePath != null) {
			library.setLibraryHomeButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryHomeButtonImagePath, library)));
		}
		String libraryHomeSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("libraryHomeSelectedButtonImage");
		if (libraryHomeSelectedButtonImagePath != null) {
			library.setLibraryHomeSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryHomeSelectedButtonImagePath, library)));
		}
		String libraryDownloadButtonImagePath = visueTemplateElement.getChildValueAsString("libraryDownloadButtonImage");
		if (libraryDownloadButtonImagePath != null) {
			library.setLibraryDownloadButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryDownloadButtonImagePath, library)));
		}
		String libraryDownloadSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("libraryDownloadSelectedButtonImage");
		if (libraryDownloadSelectedButtonImagePath != null) {
			library.setLibraryDownloadSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryDownloadSelectedButtonImagePath, library)));
		}
		String libraryInfoButtonImagePath = visueTemplateElement.getChildValueAsString("libraryInfoButtonImage");
		if (libraryInfoButtonImagePath != null) {
			library.setLibraryInfoButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryInfoButtonImagePath, library)));
		}
		String libraryInfoSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("libraryInfoSelectedButtonImage");
		if (libraryInfoSelectedButtonImagePath != null) {
			library.setLibraryInfoSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryInfoSelectedButtonImagePath, library)));
		}
		String libraryWebButtonImagePath = visueTemplateElement.getChildValueAsString("libraryWebButtonImage");
		if (libraryWebButtonImagePath != null) {
			library.setLibraryWebButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryWebButtonImagePath, library)));
		}
		String libraryWebSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("libraryWebSelectedButtonImage");
		if (libraryWebSelectedButtonImagePath != null) {
			library.setLibraryWebSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(libraryWebSelectedButtonImagePath, library)));
		}
		String catalogHomeButtonImagePath = visueTemplateElement.getChildValueAsString("catalogHomeButtonImage");
		if (catalogHomeButtonImagePath != null) {
			library.setCatalogHomeButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogHomeButtonImagePath, library)));
		}
		String catalogHomeSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("catalogHomeSelectedButtonImage");
		if (catalogHomeSelectedButtonImagePath != null) {
			library.setCatalogHomeSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogHomeSelectedButtonImagePath, library)));
		}
		String catalogIndexButtonImagePath = visueTemplateElement.getChildValueAsString("catalogIndexButtonImage");
		if (catalogIndexButtonImagePath != null) {
			library.setCatalogIndexButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogIndexButtonImagePath, library)));
		}
		String catalogIndexSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("catalogIndexSelectedButtonImage");
		if (catalogIndexSelectedButtonImagePath != null) {
			library.setCatalogIndexSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogIndexSelectedButtonImagePath, library)));
		}
		String catalogShareButtonImagePath = visueTemplateElement.getChildValueAsString("catalogShareButtonImage");
		if (catalogShareButtonImagePath != null) {
			library.setCatalogShareButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogShareButtonImagePath, library)));
		}
		String catalogShareSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("catalogShareSelectedButtonImage");
		if (catalogShareSelectedButtonImagePath != null) {
			library.setCatalogShareSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogShareSelectedButtonImagePath, library)));
		}
		String catalogBookmarksButtonImagePath = visueTemplateElement.getChildValueAsString("catalogBookmarksButtonImage");
		if (catalogBookmarksButtonImagePath != null) {
			library.setCatalogBookmarksButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogBookmarksButtonImagePath, library)));
		}
		String catalogBookmarksSelectedButtonImagePath = visueTemplateElement.getChildValueAsString("catalogBookmarksSelectedButtonImage");
		if (catalogBookmarksSelectedButtonImagePath != null) {
			library.setCatalogBookmarksSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(catalogBookmarksSelectedButtonImagePath, library)));
		}
	}
}
