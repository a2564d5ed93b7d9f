/*
 * Maps the xsi:type of a page item or action element to a new model object and the SAX delegate
 * that will fill it. getXsiType strips the namespace prefix from the attribute, and each factory
 * compares that local name against a fixed chain of type names, some of which differ from the
 * model class, such as GalleryItem, PlayMovieAction and OpenWebAction. A known page item comes
 * back as a delegate already holding its item, and a known action as a delegate holding its action
 * and whether it reads an itemId; neither is pushed here. For a missing or unknown type both
 * factories log it, push a bare BaseSAXParserDelegate onto the main parser and return null, so
 * callers must check for null.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.AddEventToCalendarAction;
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
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ToggleMenuAction;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAdMobBannerItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAnimatedImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAudioItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageBrowserItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCameraAlphaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageDynamicTextFieldItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageGalleryImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObjectItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageScrollImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchAlphaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchImageSequenceItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageVideoItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWidgetItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.BasicInteractiveCatalogSAXParserPageItemDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageAnimatedImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageAudioItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageBrowserItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageCameraAlphaImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageCompositionTilesItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageDynamicTextFieldItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageGalleryImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageImageButtonItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageMultiStateObjectItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PagePanoramaImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PagePanoramaItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageScrollImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageTouchAlphaImageItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageTouchImageSequenceItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageVideoItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageWebZipItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.PageWidgetItemSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action.BasicInteractiveCatalogSAXParserCatalogActionDelegate;
import com.zenmeren.commons.utils.LogUtils;

import org.xml.sax.Attributes;

/**
 * Builds the model object and delegate for an item or action element from its xsi:type, with the
 * same type names as the DOM parser. For a type it does not know it returns null and pushes a
 * delegate that skips the element, so none of its children reach the parent delegate (the DOM
 * parser drops such elements too).
 */
public class InteractiveCatalogParserUtils {

	/**
	 * The standard XML Schema instance namespace, used to look up the type attribute by namespace
	 * URI and local name.
	 */
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * The local part of xsi:type ("ic:VideoItem" gives "VideoItem"), or null.
	 */
	public static String getXsiType(Attributes atts) {
		// The namespace lookup goes first and finds the attribute whatever prefix the document
		// binds to this namespace, as long as the reader is namespace aware.
		String type = atts.getValue(XSI_NAMESPACE, "type");
		// A reader that is not namespace aware reports the attribute only under its qualified
		// name, which the next lookup covers, but only for the literal prefix xsi.
		if (type == null)
			type = atts.getValue("xsi:type");
		// No type attribute under either lookup; both factories then treat the null as an unknown
		// type.
		if (type == null)
			return null;
		// lastIndexOf gives -1 when there is no colon, so an unprefixed "VideoItem" is returned
		// whole, and "a:b:VideoItem" gives "VideoItem". A trailing colon gives an empty string,
		// which matches no type.
		return type.substring(type.lastIndexOf(':') + 1);
	}

	/**
	 * Expects the attributes of the item element itself, since the type is read from them; a
	 * missing xsi:type falls through to the final branch and is logged as null.
	 */
	public static BasicInteractiveCatalogSAXParserPageItemDelegate getDelegateForPageItem(Attributes atts, BaseSAXParserHandler mainParser) {
		String type = getXsiType(atts);
		// Stays null only in the unknown-type branch; every listed type assigns it.
		BasicInteractiveCatalogSAXParserPageItemDelegate delegate = null;
		// Each branch keeps the specific delegate type in a local so its setPageItem can be called
		// with the matching item before the delegate is widened to the basic type.
		if ("ImageItem".equals(type)) {
			PageImageItemSAXParserDelegate imageItemDelegate = new PageImageItemSAXParserDelegate(mainParser);
			// A fresh item is created on every call, so two elements of the same type never share
			// one model object.
			imageItemDelegate.setPageItem(new PageImageItem());
			delegate = imageItemDelegate;
		} else if ("PanoramaImageItem".equals(type)) {
			PagePanoramaImageItemSAXParserDelegate panoramaImageItemDelegate = new PagePanoramaImageItemSAXParserDelegate(mainParser);
			panoramaImageItemDelegate.setPageItem(new PagePanoramaImageItem());
			delegate = panoramaImageItemDelegate;
		} else if ("PanoramaItem".equals(type)) {
			// PanoramaItem and PanoramaImageItem have distinct delegates and models; equals
			// compares whole strings, so neither name matches the other's branch.
			PagePanoramaItemSAXParserDelegate panoramaDelegate = new PagePanoramaItemSAXParserDelegate(mainParser);
			panoramaDelegate.setPageItem(new PagePanoramaItem());
			delegate = panoramaDelegate;
		} else if ("ScrollImageItem".equals(type)) {
			PageScrollImageItemSAXParserDelegate scrollDelegate = new PageScrollImageItemSAXParserDelegate(mainParser);
			scrollDelegate.setPageItem(new PageScrollImageItem());
			delegate = scrollDelegate;
		} else if ("TouchAlphaImageItem".equals(type)) {
			PageTouchAlphaImageItemSAXParserDelegate touchAlphaDelegate = new PageTouchAlphaImageItemSAXParserDelegate(mainParser);
			touchAlphaDelegate.setPageItem(new PageTouchAlphaImageItem());
			delegate = touchAlphaDelegate;
		} else if ("CameraAlphaImageItem".equals(type)) {
			PageCameraAlphaImageItemSAXParserDelegate cameraAlphaImageItemDelegate = new PageCameraAlphaImageItemSAXParserDelegate(mainParser);
			cameraAlphaImageItemDelegate.setPageItem(new PageCameraAlphaImageItem());
			delegate = cameraAlphaImageItemDelegate;
		} else if ("ButtonItem".equals(type)) {
			// ButtonItem has no delegate class of its own: the basic delegate reads it, and the
			// item is set through setBasePageItem.
			delegate = new BasicInteractiveCatalogSAXParserPageItemDelegate(mainParser);
			delegate.setBasePageItem(new PageButtonItem());
		} else if ("WidgetItem".equals(type)) {
			PageWidgetItemSAXParserDelegate widgetItemDelegate = new PageWidgetItemSAXParserDelegate(mainParser);
			widgetItemDelegate.setPageItem(new PageWidgetItem());
			delegate = widgetItemDelegate;
		} else if ("ImageButtonItem".equals(type)) {
			PageImageButtonItemSAXParserDelegate imageButtonItemDelegate = new PageImageButtonItemSAXParserDelegate(mainParser);
			imageButtonItemDelegate.setPageItem(new PageImageButtonItem());
			delegate = imageButtonItemDelegate;
		} else if ("AnimatedImageItem".equals(type)) {
			PageAnimatedImageItemSAXParserDelegate animatedImageItemDelegate = new PageAnimatedImageItemSAXParserDelegate(mainParser);
			animatedImageItemDelegate.setPageItem(new PageAnimatedImageItem());
			delegate = animatedImageItemDelegate;
		} else if ("GalleryItem".equals(type)) {
			// The XML name GalleryItem maps to PageGalleryImageItem and its gallery image
			// delegate.
			PageGalleryImageItemSAXParserDelegate galleryImageItemDelegate = new PageGalleryImageItemSAXParserDelegate(mainParser);
			galleryImageItemDelegate.setPageItem(new PageGalleryImageItem());
			delegate = galleryImageItemDelegate;
		} else if ("TouchImageSequenceItem".equals(type)) {
			PageTouchImageSequenceItemSAXParserDelegate sequenceDelegate = new PageTouchImageSequenceItemSAXParserDelegate(mainParser);
			sequenceDelegate.setPageItem(new PageTouchImageSequenceItem());
			delegate = sequenceDelegate;
		} else if ("BrowserItem".equals(type)) {
			PageBrowserItemSAXParserDelegate browserItemDelegate = new PageBrowserItemSAXParserDelegate(mainParser);
			browserItemDelegate.setPageItem(new PageBrowserItem());
			delegate = browserItemDelegate;
		} else if ("WebZipItem".equals(type)) {
			PageWebZipItemSAXParserDelegate webZipDelegate = new PageWebZipItemSAXParserDelegate(mainParser);
			webZipDelegate.setPageItem(new PageWebZipItem());
			delegate = webZipDelegate;
		} else if ("VideoItem".equals(type)) {
			PageVideoItemSAXParserDelegate videoDelegate = new PageVideoItemSAXParserDelegate(mainParser);
			videoDelegate.setPageItem(new PageVideoItem());
			delegate = videoDelegate;
		} else if ("AudioItem".equals(type)) {
			PageAudioItemSAXParserDelegate audioItemDelegate = new PageAudioItemSAXParserDelegate(mainParser);
			audioItemDelegate.setPageItem(new PageAudioItem());
			delegate = audioItemDelegate;
		} else if ("CompositionTilesItem".equals(type)) {
			// The tile actions that go with this item are built in getDelegateForCatalogAction, in
			// the group that does not read itemId.
			PageCompositionTilesItemSAXParserDelegate compositionTilesItemDelegate = new PageCompositionTilesItemSAXParserDelegate(mainParser);
			compositionTilesItemDelegate.setPageItem(new PageCompositionTilesItem());
			delegate = compositionTilesItemDelegate;
		} else if ("MultiStateObjectItem".equals(type)) {
			PageMultiStateObjectItemSAXParserDelegate multiStateObjectItemDelegate = new PageMultiStateObjectItemSAXParserDelegate(mainParser);
			multiStateObjectItemDelegate.setPageItem(new PageMultiStateObjectItem());
			delegate = multiStateObjectItemDelegate;
		} else if ("DynamicTextFieldItem".equals(type)) {
			PageDynamicTextFieldItemSAXParserDelegate dynamicTextFieldItemDelegate = new PageDynamicTextFieldItemSAXParserDelegate(mainParser);
			dynamicTextFieldItemDelegate.setPageItem(new PageDynamicTextFieldItem());
			delegate = dynamicTextFieldItemDelegate;
		} else if ("AdMobBannerItem".equals(type)) {
			// AdMobBannerItem is read by the basic delegate, the same way as ButtonItem.
			delegate = new BasicInteractiveCatalogSAXParserPageItemDelegate(mainParser);
			delegate.setBasePageItem(new PageAdMobBannerItem());
		} else {
			// Reached for null and for any unlisted name; the comparison is case-sensitive, so
			// "imageItem" also lands here.
			LogUtils.d("Error al parsear item con tipo: " + type);
			// Pushed here rather than by the caller, because the caller gets null and has nothing
			// to push; delegate was never assigned, so null is returned.
			mainParser.pushServiceHandlerDelegate(new BaseSAXParserDelegate(mainParser));
		}
		return delegate;
	}

	/**
	 * The delegate holds its new action (getBaseCatalogAction) before it is pushed.
	 */
	public static BasicInteractiveCatalogSAXParserCatalogActionDelegate getDelegateForCatalogAction(Attributes atts, BaseSAXParserHandler mainParser) {
		// Resolves the type once; an absent type stays null, matches no string in either chain and
		// ends as an unknown action.
		String type = getXsiType(atts);
		BaseCatalogAction action = null;
		// Only these types read an itemId element into the action's itemId
		boolean readsItemId = true;
		if ("GoToStateAction".equals(type)) {
			// Each match creates a new action object, so repeated elements never share one.
			action = new GoToStateAction();
		} else if ("GoToNextStateAction".equals(type)) {
			action = new GoToNextStateAction();
		} else if ("GoToPreviousStateAction".equals(type)) {
			action = new GoToPreviousStateAction();
		} else if ("HideItemAction".equals(type) || "ShowItemAction".equals(type)) {
			// Hide and show share one class, told apart by the hide flag: HideItemAction gives
			// hide true, and ShowItemAction gives hide false.
			ShowHideAction showHideAction = new ShowHideAction();
			showHideAction.setHide("HideItemAction".equals(type));
			action = showHideAction;
		} else if ("PlayMovieAction".equals(type)) {
			// Movie names map to the video action classes: PlayMovieAction builds PlayVideoAction,
			// and Stop, Resume and Pause follow the same pattern.
			action = new PlayVideoAction();
		} else if ("StopMovieAction".equals(type)) {
			action = new StopVideoAction();
		} else if ("ResumeMovieAction".equals(type)) {
			action = new ResumeVideoAction();
		} else if ("PauseMovieAction".equals(type)) {
			action = new PauseVideoAction();
		} else if ("PlayAudioAction".equals(type)) {
			action = new PlayAudioAction();
		} else if ("StopAudioAction".equals(type)) {
			action = new StopAudioAction();
		} else if ("ResumeAudioAction".equals(type)) {
			action = new ResumeAudioAction();
		} else if ("PauseAudioAction".equals(type)) {
			action = new PauseAudioAction();
		} else {
			// Cleared before the second chain, so every action built below and any unknown type
			// carries false; for example, GoToPageAction yields readsItemId false.
			readsItemId = false;
			if ("GoToPageAction".equals(type)) {
				action = new GoToPageAction();
			} else if ("GoToNextViewAction".equals(type)) {
				action = new GoToNextViewAction();
			} else if ("GoToPreviousViewAction".equals(type)) {
				action = new GoToPreviousViewAction();
			} else if ("OpenWebAction".equals(type)) {
				// The XML name OpenWebAction maps to ShowWebAction.
				action = new ShowWebAction();
			} else if ("CompositionTileSetCurrentTileAction".equals(type)) {
				// CompositionTileSetCurrentTileAction and CompositionTileSetCurrentTilesAction
				// differ only by the trailing s, and whole-string equals keeps them apart.
				action = new CompositionTileSetCurrentTileAction();
			} else if ("CompositionTileSetCurrentTilesAction".equals(type)) {
				action = new CompositionTileSetCurrentTilesAction();
			} else if ("CompositionTileChangeModeRotationAction".equals(type)) {
				action = new CompositionTileChangeModeRotationAction();
			} else if ("ExitCatalogAction".equals(type)) {
				action = new ExitCatalogAction();
			} else if ("StartAutoPlayAction".equals(type)) {
				action = new StartAutoPlayAction();
			} else if ("StopAutoPlayAction".equals(type)) {
				action = new StopAutoPlayAction();
			} else if ("ToggleAutoPlayAction".equals(type)) {
				action = new ToggleAutoPlayAction();
			} else if ("SetValueAction".equals(type)) {
				// SetValueAction, AddValueAction and SubstractValueAction are matched by their
				// exact names and carry readsItemId false.
				action = new SetValueAction();
			} else if ("AddValueAction".equals(type)) {
				action = new AddValueAction();
			} else if ("SubstractValueAction".equals(type)) {
				action = new SubstractValueAction();
			} else if ("ToggleMenuAction".equals(type)) {
				action = new ToggleMenuAction();
			} else if ("AddEventToCalendarAction".equals(type)) {
				// This is the last entry of the chain; a name matching none of the entries leaves
				// action null.
				action = new AddEventToCalendarAction();
			}
		}
		// A null action means the type matched neither chain, including a missing xsi:type;
		// readsItemId is then false but unused.
		if (action == null) {
			// The log line carries the raw type, or "null" when xsi:type was absent.
			LogUtils.d("Error al parsear acci\u00f3n con tipo: " + type);
			// As with page items, the bare delegate is pushed here because the caller receives
			// null and cannot push anything for this element.
			mainParser.pushServiceHandlerDelegate(new BaseSAXParserDelegate(mainParser));
			return null;
		}
		// The delegate is not pushed here; it receives both the action and readsItemId, so
		// HideItemAction, for example, arrives as a ShowHideAction with hide true and readsItemId
		// true.
		return new BasicInteractiveCatalogSAXParserCatalogActionDelegate(mainParser, action, readsItemId);
	}
}
