/*
 * Builds a Library from the library XML in one SAX pass, starting from a root LibraryDelegate.
 * That delegate counts element depth: it reads the root's direct children itself, and reads the
 * children of socialConfiguration and appleSubscription one level further down. For
 * visualTemplate, catalog and variable it pushes their own delegates. Anything that needs the
 * whole document, such as matching subscription catalog ids, is queued to run at its end. The
 * default resources path is set when the root delegate is popped. Any exception is printed and the
 * caller gets null.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySocialConfiguration;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.parser.IInfoLibraryParser;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.LibraryVersionSaxParser;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.SAXVariableDelegate;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser for the library XML. It gives the same Library as the DOM InfoLibraryParser
 * whatever the order of the elements, plus what only this parser reads: the visual template's
 * search, language and theme elements, the catalog fields that SAXLibraryCatalogDelegate reads
 * beyond the DOM parser's, and googlePlayLicenseKey, installUrlAppVersion and minimumAppVersion.
 */
public class InfoLibrarySAXParser extends BaseSAXParserHandler implements IInfoLibraryParser {

	@Override
	public Library parseLibraryDataWithLibraryLoadInfo(File libraryFile, LibraryLoadInfo libraryLoadInfo) {
		LogUtils.d("En parseLibraryDataWithLibraryLoadInfo (SAX)");
		Library library = new Library();
		// Set first: every path of the XML is resolved through it
		library.setLibraryLoadInfo(libraryLoadInfo);
		try {
			// Any exception during parsing returns null, so the partly filled library is never
			// handed out.
			parseWithRootDelegate(libraryFile, new LibraryDelegate(this, library));
			return library;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parseLibraryVersionWithLibraryLoadInfo(File libraryFile, LibraryLoadInfo libraryLoadInfo) {
		try {
			// The version comes from a separate parser that reads the file on its own, and it also
			// gives null on failure.
			return new LibraryVersionSaxParser().parseLibraryVersion(libraryFile);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the root's own elements and those of socialConfiguration and appleSubscription; the
	 * visual template, catalogs and variables go to their own delegates.
	 */
	private static class LibraryDelegate extends BaseSAXTextParserDelegate {

		private Library library;
		/**
		 * Counts the nesting of the elements this delegate receives. 1 is the root, 2 is one of
		 * its children, and 3 is a child of one of those.
		 */
		private int depth;
		/**
		 * Records whether resourcesFilePath appeared, so the default path is used only when there
		 * was no explicit one.
		 */
		private boolean resourcesPathSet;
		/** The socialConfiguration or appleSubscription being read, null outside them. */
		private LibrarySocialConfiguration socialConfiguration;
		private LibrarySubscription subscription;
		/**
		 * The ids gathered while the current appleSubscription is open; they are turned into
		 * catalogs only at the end of the document.
		 */
		private ArrayList<String> subscriptionCatalogIds;

		LibraryDelegate(BaseSAXParserHandler mainParser, Library library) {
			super(mainParser);
			this.library = library;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			depth++;
			text.setLength(0);
			// Only the root's direct children start anything here; deeper elements just get a
			// cleared buffer.
			if (depth != 2)
				return;
			if (localName.equals("visualTemplate")) {
				mainParser.pushServiceHandlerDelegate(new SAXVisualTemplateDelegate(mainParser, library));
			} else if (localName.equals("catalog")) {
				mainParser.pushServiceHandlerDelegate(new SAXLibraryCatalogDelegate(mainParser, library, null));
			} else if (localName.equals("variable")) {
				SAXVariableDelegate.pushForNewVariable(mainParser, library.getVariables());
			} else if (localName.equals("downloadableResource")) {
				// A downloadableResource is read entirely from its attributes at start; its end
				// finds no matching branch in endLibraryElement.
				library.getDownloadableResources().add(CatalogParserUtils.processDownloadableResourceElement(atts));
			} else if (localName.equals("socialConfiguration")) {
				socialConfiguration = new LibrarySocialConfiguration();
				// Like the DOM parser, the first one counts
				if (library.getLibrarySocialConfiguration() == null)
					library.setLibrarySocialConfiguration(socialConfiguration);
			} else if (localName.equals("appleSubscription")) {
				subscription = new LibrarySubscription();
				// Every subscription starts with the valid-catalogs type that
				// processValidCatalogsType gives for null, and a later validCatalogsType element
				// replaces it.
				subscription.setValidCatalogsType(CatalogParserUtils.processValidCatalogsType(null));
				subscriptionCatalogIds = new ArrayList<String>();
				// The subscription is added to the library on start, so even an empty
				// appleSubscription element gives one entry.
				library.getAllSubscriptions().add(subscription);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String value = takeText();
			// Which handler gets an end depends on its depth. At depth 2 the end belongs to a
			// child of the root, including the close of either block. At depth 3 it goes to
			// whichever block is open, and socialConfiguration is checked first.
			if (depth == 2)
				endLibraryElement(localName, value);
			else if (depth == 3 && socialConfiguration != null)
				endSocialConfigurationElement(localName, value);
			else if (depth == 3 && subscription != null)
				endSubscriptionElement(localName, value);
			// Depth goes down only after the end has been handled, so the closing element is
			// matched at the depth its start had.
			depth--;
		}

		private void endLibraryElement(String localName, String value) {
			LibraryLoadInfo libraryLoadInfo = library.getLibraryLoadInfo();
			if (localName.equals("title")) {
				library.setTitle(value);
			} else if (localName.equals("appUrl")) {
				library.setAppUrl(value);
			} else if (localName.equals("libraryId")) {
				library.setLibraryId(value);
			} else if (localName.equals("version")) {
				library.setVersion(value);
			} else if (localName.equals("baseUrl")) {
				library.setBaseUrl(value);
			} else if (localName.equals("horizontalIndex")) {
				library.setHorizontalIndex(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("verticalIndex")) {
				library.setVerticalIndex(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("compressedResources")) {
				library.setCompressedResources(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("libraryViewControllerClassName")) {
				library.setLibraryActivityClassName(value);
			} else if (localName.equals("checksum")) {
				library.setChecksum(value);
			} else if (localName.equals("resourcesFilePath")) {
				// The path is resolved through the load info, which is why that info is set on the
				// library before parsing starts.
				library.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(value, libraryLoadInfo));
				resourcesPathSet = true;
			} else if (localName.equals("sandboxMode")) {
				library.setSandboxMode(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("androidBackButtonMode")) {
				// The current mode is passed along with the text, so the call gets both the new
				// text and the mode the library already has.
				library.setAndroidBackButtonMode(CatalogParserUtils.processAndroidBackButtonMode(value, library.getAndroidBackButtonMode()));
			} else if (localName.equals("enableAnalytics")) {
				library.setEnableAnalytics(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("analyticsUserIdDimension")) {
				library.setAnalyticsUserIdDimension(CatalogParserUtils.parseInteger(value));
			} else if (localName.equals("analyticsId")) {
				library.setAnalyticsId(value);
			} else if (localName.equals("singleIssueApp")) {
				library.setSingleIssueApp(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("expandPagesXml")) {
				library.setExpandPagesXml(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("enableRemoteControl")) {
				library.setEnableRemoteControl(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("enableVoiceRecognition")) {
				library.setEnableVoiceRecognition(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("autoStart")) {
				library.setAutoStart(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("deviceLanguage")) {
				// Languages and view types build up, one entry per element, in document order.
				library.getLanguages().add(value);
			} else if (localName.equals("viewType")) {
				library.getViewTypes().add(value);
			} else if (localName.equals("image")) {
				library.setLibraryImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(value, library)));
			} else if (localName.equals("indexSortType")) {
				library.setIndexSortType(CatalogParserUtils.processIndexSortType(value));
			} else if (localName.equals("googlePlayLicenseKey")) {
				library.setGooglePlayLicenseKey(value);
			} else if (localName.equals("installUrlAppVersion")) {
				library.setInstallUrlAppVersion(value);
			} else if (localName.equals("minimumAppVersion")) {
				library.setMinimumAppVersion(value);
			} else if (localName.equals("socialConfiguration")) {
				// Closing the block sets the field back to null, so depth-3 elements that come
				// later are no longer routed to it.
				socialConfiguration = null;
			} else if (localName.equals("appleSubscription")) {
				// The lookup is queued before the field is cleared, and it holds its own
				// references to this subscription and its id list.
				addValidCatalogsAtEndOfDocument(subscription, subscriptionCatalogIds);
				subscription = null;
			}
		}

		private void endSocialConfigurationElement(String localName, String value) {
			LibrarySocialConfiguration configuration = socialConfiguration;
			if (localName.equals("appName")) {
				configuration.setAppName(value);
			} else if (localName.equals("appUrl")) {
				configuration.setAppUrl(value);
			} else if (localName.equals("appUrlShort")) {
				configuration.setAppUrlShort(value);
			} else if (localName.equals("facebookAPIKey")) {
				configuration.setFacebookAPIKey(value);
			} else if (localName.equals("twitterConsumerKey")) {
				configuration.setTwitterConsumerKey(value);
			} else if (localName.equals("twitterSecret")) {
				configuration.setTwitterSecret(value);
			} else if (localName.equals("twitterCallbackUrl")) {
				configuration.setTwitterCallbackUrl(value);
			} else if (localName.equals("showActionSheetMoreButton")) {
				configuration.setShowActionSheetMoreButton(CatalogParserUtils.parseBoolean(value));
			} else if (localName.equals("shareTextCatalog")) {
				configuration.setShareCatalogText(value);
			} else if (localName.equals("shareTitleCatalog")) {
				configuration.setShareCatalogTitle(value);
			} else if (localName.equals("shareTextCatalogTwitter")) {
				configuration.setShareCatalogTwitterText(value);
			} else if (localName.equals("urlSharer")) {
				configuration.getUrlSharers().add(CatalogParserUtils.processSharer(value));
			} else if (localName.equals("imageSharer")) {
				configuration.getImageSharers().add(CatalogParserUtils.processSharer(value));
			} else if (localName.equals("textSharer")) {
				configuration.getTextSharers().add(CatalogParserUtils.processSharer(value));
			} else if (localName.equals("fileSharer")) {
				configuration.getFileSharers().add(CatalogParserUtils.processSharer(value));
			}
		}

		private void endSubscriptionElement(String localName, String value) {
			if (localName.equals("subscriptionId")) {
				subscription.setSubscriptionId(value);
			} else if (localName.equals("name")) {
				subscription.setName(value);
			} else if (localName.equals("androidProductId")) {
				subscription.setSku(value);
			} else if (localName.equals("androidDuration")) {
				subscription.setDuration(CatalogParserUtils.processSubscriptionDuration(value));
			} else if (localName.equals("numLastCatalogs")) {
				subscription.setNumLastCatalogs(CatalogParserUtils.parseInteger(value));
			} else if (localName.equals("validCatalogsType")) {
				subscription.setValidCatalogsType(CatalogParserUtils.processValidCatalogsType(value));
			} else if (localName.equals("description")) {
				subscription.setSubscriptionDescription(value);
			} else if (localName.equals("catalogId")) {
				subscriptionCatalogIds.add(value);
			}
		}

		/**
		 * Catalog ids are looked up once every catalog is known; unknown ids are dropped.
		 */
		private void addValidCatalogsAtEndOfDocument(final LibrarySubscription librarySubscription, final ArrayList<String> catalogIds) {
			mainParser.runAtEndOfDocument(new Runnable() {
				@Override
				public void run() {
					// Ids are resolved in the order they were gathered, and an id with no matching
					// catalog is skipped.
					for (String catalogId : catalogIds) {
						LibraryCatalog catalog = library.getCatalogWithId(catalogId);
						if (catalog != null)
							librarySubscription.addValidCatalog(catalog);
					}
				}
			});
		}

		/**
		 * Without resourcesFilePath the resources zip is "<libraryId>-resources.zip", with the
		 * libraryId of the whole document.
		 */
		@Override
		public void beforePopDelegate() {
			// The superclass step runs first; after it, the default path is filled in only if no
			// resourcesFilePath was seen.
			super.beforePopDelegate();
			// The libraryId read from anywhere in the document is used. For example, "lib42" gives
			// "lib42-resources.zip", resolved through the load info; with no libraryId,
			// String.format writes "null-resources.zip".
			if (!resourcesPathSet)
				library.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(String.format("%s-resources.zip", library.getLibraryId()), library.getLibraryLoadInfo()));
		}
	}
}
