/*
 * Rescales an interactive catalog's laid-out dimensions to fit the current screen.
 * adaptCatalogToCurrentWindow must run first: it stores the screen size and scales the
 * catalog-level sizes for the navigation type. adaptPageToCurrentWindow then handles one page at
 * most once. For each orientation the mode uses, it takes the scale already recorded for that Size
 * object, or else a fresh fit-inside scale, and pushes it down through the page's sizes, layers
 * and items. The identity map of scaled sizes keeps any Size object from being scaled twice.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueType;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPageLayer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAnimatedImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAudioItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCameraAlphaImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesTileItem;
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
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWidgetItem;
import com.zenmeren.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class InteractiveCatalogSizeAdapter {

  /**
   * Pages already adapted; contains uses equals, so passing the same or an equal page again is
   * skipped, which keeps item values from being multiplied a second time.
   */
  private ArrayList<CatalogPage> pagesAdapted = new ArrayList<>();
  private InteractiveCatalog interactiveCatalog;
  /**
   * Screen size stored by adaptCatalogToCurrentWindow and read by adaptPageToCurrentWindow, so
   * pages must be adapted after the catalog.
   */
  private Size metrics;
  /** The scale each Size object got; a page without its own size shares the catalog's, scaled once. */
  private IdentityHashMap<Size, Float> scaledSizes = new IdentityHashMap<>();

  public InteractiveCatalogSizeAdapter(InteractiveCatalog interactiveCatalog) {
    this.interactiveCatalog = interactiveCatalog;
  }

  public void adaptCatalogToCurrentWindow(Context context, Size screenMetrics){
    // Copied into a new Size, so later changes to the caller's object do not alter page scaling.
    metrics = new Size(screenMetrics.getWidth(), screenMetrics.getHeight());
    // Landscape-style modes take the longer screen side as width and the shorter as height, and
    // portrait-style modes the reverse, so the result does not depend on the device's current
    // rotation.
    if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_HORIZONTAL)) {
      int displayWidth = Math.max(metrics.getWidth(), metrics.getHeight());
      int displayHeight = Math.min(metrics.getWidth(), metrics.getHeight());
      Size catalogSize = interactiveCatalog.getHorizontalSize();
      // Fit-inside scale, the smaller of the two ratios; e.g. a 1920x1080 screen and a 1024x768
      // catalog give min(1.875, 1.40625) = 1.40625, so height is the limit.
      Float scaleHorizontal = Math.min(displayWidth/(float) catalogSize.getWidth(), displayHeight/(float) catalogSize.getHeight());
      adaptSizeToScale(catalogSize, scaleHorizontal);
      LogUtils.d("Adaptando tamaño horizontal (ONLY_HORIZONTAL) de catálogo con scale " + scaleHorizontal);
    } else if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_VERTICAL)) {
      int displayWidth = Math.min(metrics.getWidth(), metrics.getHeight());
      int displayHeight = Math.max(metrics.getWidth(), metrics.getHeight());
      Size catalogSize = interactiveCatalog.getVerticalSize();
      Float scaleVertical = Math.min(displayWidth/(float) catalogSize.getWidth(), displayHeight/(float) catalogSize.getHeight());
      adaptSizeToScale(catalogSize, scaleVertical);
      LogUtils.d("Adaptando tamaño vertical (ONLY_VERTICAL) de catálogo con scale " + scaleVertical);
    } else if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)) {
      int displayWidth = Math.min(metrics.getWidth(), metrics.getHeight());
      int displayHeight = Math.max(metrics.getWidth(), metrics.getHeight());
      Size catalogSize = interactiveCatalog.getUniversalSize();
      Float scaleVertical = Math.min(displayWidth/(float) catalogSize.getWidth(), displayHeight/(float) catalogSize.getHeight());
      adaptSizeToScale(catalogSize, scaleVertical);
      LogUtils.d("Adaptando tamaño vertical (MAGAZINE_2x1_ADAPTABLE) de catálogo con scale " + scaleVertical);
    } else if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.INDEPENDENT_ORIENTATIONS)) {
      int displayWidthVertical = Math.min(metrics.getWidth(), metrics.getHeight());
      int displayHeightVertical = Math.max(metrics.getWidth(), metrics.getHeight());
      Size catalogSizeVertical = interactiveCatalog.getVerticalSize();
      Float scaleVertical = Math.min(displayWidthVertical/(float) catalogSizeVertical.getWidth(), displayHeightVertical/(float) catalogSizeVertical.getHeight());
      adaptSizeToScale(catalogSizeVertical, scaleVertical);
      LogUtils.d("Adaptando tamaño horizontal (INDEPENDENT_ORIENTATIONS) de catálogo con scale " + scaleVertical);
      int displayWidthHorizontal = Math.max(metrics.getWidth(), metrics.getHeight());
      int displayHeightHorizontal = Math.min(metrics.getWidth(), metrics.getHeight());
      Size catalogSizeHorizontal = interactiveCatalog.getHorizontalSize();
      Float scaleHorizontal = Math.min(displayWidthHorizontal/(float) catalogSizeHorizontal.getWidth(), displayHeightHorizontal/(float) catalogSizeHorizontal.getHeight());
      adaptSizeToScale(catalogSizeHorizontal, scaleHorizontal);
      LogUtils.d("Adaptando tamaño horizontal (INDEPENDENT_ORIENTATIONS)  de catálogo con scale " + scaleHorizontal);
    }
  }

  public void adaptPageToCurrentWindow(CatalogPage catalogPage, Context context){
    // Each page is adapted at most once, and it is recorded before any scaling happens.
    if (!pagesAdapted.contains(catalogPage)) {
      pagesAdapted.add(catalogPage);
      Float scalePageHorizontalLayers = null;
      Float scalePageVerticalLayers = null;
      Float scalePageUniversalLayers = null;
      if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_VERTICAL) ||
          interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.INDEPENDENT_ORIENTATIONS)) {
        int displayWidth = Math.min(metrics.getWidth(), metrics.getHeight());
        int displayHeight = Math.max(metrics.getWidth(), metrics.getHeight());
        Size catalogSize = catalogPage.getVerticalSize();
        // If this Size object was already scaled, for instance a catalog size shared by the page,
        // its recorded scale is reused so the items match it. Recomputing from the already-resized
        // size would give a ratio near 1. Otherwise a fresh fit-inside scale comes from the page's
        // unscaled size.
        scalePageVerticalLayers = scaledSizes.containsKey(catalogSize) ? scaledSizes.get(catalogSize) : Math.min(displayWidth/(float) catalogSize.getWidth(), displayHeight/(float) catalogSize.getHeight());
        LogUtils.d("Adaptando tamaño vertical de página " + catalogPage.getPageNumber() + " con scale " + scalePageVerticalLayers);
      }
      // Not an else-if: INDEPENDENT_ORIENTATIONS passes through both the vertical and the
      // horizontal branch.
      if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_HORIZONTAL) ||
          interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.INDEPENDENT_ORIENTATIONS)) {
        int displayWidth = Math.max(metrics.getWidth(), metrics.getHeight());
        int displayHeight = Math.min(metrics.getWidth(), metrics.getHeight());
        Size catalogSize = catalogPage.getHorizontalSize();
        scalePageHorizontalLayers = scaledSizes.containsKey(catalogSize) ? scaledSizes.get(catalogSize) : Math.min(displayWidth/(float) catalogSize.getWidth(), displayHeight/(float) catalogSize.getHeight());
        LogUtils.d("Adaptando tamaño horizontal de página " + catalogPage.getPageNumber() + " con scale " + scalePageHorizontalLayers);
      }
      // Magazine mode fits the universal size against portrait orientation, as the catalog-level
      // pass does.
      if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)) {
        int displayWidth = Math.min(metrics.getWidth(), metrics.getHeight());
        int displayHeight = Math.max(metrics.getWidth(), metrics.getHeight());
        Size catalogSize = catalogPage.getUniversalSize();
        scalePageUniversalLayers = scaledSizes.containsKey(catalogSize) ? scaledSizes.get(catalogSize) : Math.min(displayWidth/(float) catalogSize.getWidth(), displayHeight/(float) catalogSize.getHeight());
      }
      // A scale left null marks an orientation this navigation type does not use; its sizes and
      // layers are skipped.
      adaptLibraryCatalogPageToCurrentWindowWithScale(context, catalogPage, scalePageHorizontalLayers, scalePageVerticalLayers, scalePageUniversalLayers);
    }
  }

  /**
   * Sizes are scaled before layers. adaptSizeToScale skips Size objects already in scaledSizes, so
   * a shared catalog size is not resized again.
   */
  private void adaptLibraryCatalogPageToCurrentWindowWithScale(Context context, CatalogPage page, Float scaleHorizontal, Float scaleVertical, Float scaleUniversal){
    if (scaleHorizontal != null) adaptSizeToScale(page.getHorizontalSize(), scaleHorizontal);
    if (scaleVertical != null) adaptSizeToScale(page.getVerticalSize(), scaleVertical);
    if (scaleUniversal != null) adaptSizeToScale(page.getUniversalSize(), scaleUniversal);
    // Each layer list is scaled only with its own orientation's scale.
    if (scaleHorizontal != null)
      for (CatalogPageLayer pageLayer : page.getHorizontalLayers())
        adaptLibraryCatalogPageLayerToCurrentWindowWithScale(context, pageLayer, scaleHorizontal);
    if (scaleVertical != null)
      for (CatalogPageLayer pageLayer : page.getVerticalLayers())
        adaptLibraryCatalogPageLayerToCurrentWindowWithScale(context, pageLayer, scaleVertical);
    if (scaleUniversal != null)
      for (CatalogPageLayer pageLayer : page.getUniversalLayers())
        adaptLibraryCatalogPageLayerToCurrentWindowWithScale(context, pageLayer, scaleUniversal);
  }

  private static void adaptLibraryCatalogPageLayerToCurrentWindowWithScale(Context context, CatalogPageLayer pageLayer, float scale) {
    // Items are changed in place, in list order.
    for (BasePageItem pageItem : pageLayer.getItems()) {
      adaptPageItemWithScale(pageItem, scale);
    }
  }

  /**
   * Frame values are scaled first, then the scale is stored on the item, then the type-specific
   * fields. The first matching instanceof branch handles the item, so an item matching several
   * types gets only that branch's handling.
   */
  private static void adaptPageItemWithScale(BasePageItem pageItem, float scale) {
    adaptNumericWrapperToScale(pageItem.getLeft(), scale);
    adaptNumericWrapperToScale(pageItem.getTop(), scale);
    adaptNumericWrapperToScale(pageItem.getRight(), scale);
    adaptNumericWrapperToScale(pageItem.getBottom(), scale);
    adaptNumericWrapperToScale(pageItem.getWidth(), scale);
    adaptNumericWrapperToScale(pageItem.getHeight(), scale);
    pageItem.setScale(scale);
    if (pageItem instanceof PageAnimatedImageItem) {
      PageAnimatedImageItem thePageItem = (PageAnimatedImageItem) pageItem;
      // Each list entry is replaced in place with a wrapper through set, so the list returned by
      // the getter must accept set.
      for (int i = 0; i < thePageItem.getImageContainers().size(); i++) {
        ImageContainer imageContrainer = thePageItem.getImageContainers().get(i);
        thePageItem.getImageContainers().set(i, wrapImageContainerWithScale(imageContrainer, scale));
      }
    } else  if (pageItem instanceof PageAudioItem) {
      PageAudioItem thePageItem = (PageAudioItem) pageItem;
      thePageItem.setImagePlayContainer(wrapImageContainerWithScale(thePageItem.getImagePlayContainer(), scale));
      thePageItem.setImageStopContainer(wrapImageContainerWithScale(thePageItem.getImageStopContainer(), scale));
    } else if (pageItem instanceof PageCameraAlphaImageItem) {
      PageCameraAlphaImageItem thePageItem = (PageCameraAlphaImageItem) pageItem;
      thePageItem.setImageContainer(wrapImageContainerWithScale(thePageItem.getImageContainer(), scale));
    } else if (pageItem instanceof PageCompositionTilesItem) {
      PageCompositionTilesItem thePageItem = (PageCompositionTilesItem) pageItem;

      // Tile sizes and spacing are plain integers, scaled with rounding only when present; e.g. a
      // tile width of 101 at scale 0.5 becomes 51.
      if (thePageItem.getTileWidth() != null) thePageItem.setTileWidth(Math.round(thePageItem.getTileWidth() * scale));
      if (thePageItem.getTileHeight() != null) thePageItem.setTileHeight(Math.round(thePageItem.getTileHeight() * scale));
      if (thePageItem.getSpacing() != null) thePageItem.setSpacing(Math.round(thePageItem.getSpacing() * scale));

      for (PageCompositionTilesTileItem tileItem : thePageItem.getTiles()) {
        tileItem.setImageContainer(wrapImageContainerWithScale(tileItem.getImageContainer(), scale));
      }
    } else if (pageItem instanceof PageImageButtonItem) {
      PageImageButtonItem thePageItem = (PageImageButtonItem) pageItem;
      thePageItem.setImageNormalContainer(wrapImageContainerWithScale(thePageItem.getImageNormalContainer(), scale));
      thePageItem.setImageSelectedContainer(wrapImageContainerWithScale(thePageItem.getImageSelectedContainer(), scale));
    } else if (pageItem instanceof PageImageItem) {
      PageImageItem thePageItem = (PageImageItem) pageItem;
      thePageItem.setImageContainer(wrapImageContainerWithScale(thePageItem.getImageContainer(), scale));
    } else if (pageItem instanceof PagePanoramaImageItem) {
      PagePanoramaImageItem thePageItem = (PagePanoramaImageItem) pageItem;
      thePageItem.setImageContainer(wrapImageContainerWithScale(thePageItem.getImageContainer(), scale));
      // Panorama-image, scroll and touch-alpha items also scale their content-size wrappers, again
      // only when those are absolute.
      adaptNumericWrapperToScale(thePageItem.getContentWidth(), scale);
      adaptNumericWrapperToScale(thePageItem.getContentHeight(), scale);
    } else if (pageItem instanceof PagePanoramaItem) {
      PagePanoramaItem thePageItem = (PagePanoramaItem) pageItem;
      thePageItem.setFrontImageContainer(wrapImageContainerWithScale(thePageItem.getFrontImageContainer(), scale));
      thePageItem.setTopImageContainer(wrapImageContainerWithScale(thePageItem.getTopImageContainer(), scale));
      thePageItem.setBottomImageContainer(wrapImageContainerWithScale(thePageItem.getBottomImageContainer(), scale));
      thePageItem.setLeftImageContainer(wrapImageContainerWithScale(thePageItem.getLeftImageContainer(), scale));
      thePageItem.setRightImageContainer(wrapImageContainerWithScale(thePageItem.getRightImageContainer(), scale));
      thePageItem.setBackImageContainer(wrapImageContainerWithScale(thePageItem.getBackImageContainer(), scale));
    } else if (pageItem instanceof PageScrollImageItem) {
      PageScrollImageItem thePageItem = (PageScrollImageItem) pageItem;
      thePageItem.setImageContainer(wrapImageContainerWithScale(thePageItem.getImageContainer(), scale));
      adaptNumericWrapperToScale(thePageItem.getContentWidth(), scale);
      adaptNumericWrapperToScale(thePageItem.getContentHeight(), scale);
    } else if (pageItem instanceof PageTouchAlphaImageItem) {
      PageTouchAlphaImageItem thePageItem = (PageTouchAlphaImageItem) pageItem;
      thePageItem.setImageContainer(wrapImageContainerWithScale(thePageItem.getImageContainer(), scale));
      adaptNumericWrapperToScale(thePageItem.getContentWidth(), scale);
      adaptNumericWrapperToScale(thePageItem.getContentHeight(), scale);
    } else if (pageItem instanceof PageTouchImageSequenceItem) {
      PageTouchImageSequenceItem thePageItem = (PageTouchImageSequenceItem) pageItem;
      // Same in-place replacement as for animated images, one wrapper per frame container.
      for (int i = 0; i < thePageItem.getImageContainers().size(); i++) {
        ImageContainer imageContrainer = thePageItem.getImageContainers().get(i);
        thePageItem.getImageContainers().set(i, wrapImageContainerWithScale(imageContrainer, scale));
      }
    } else if (pageItem instanceof PageVideoItem) {
      PageVideoItem thePageItem = (PageVideoItem) pageItem;
      thePageItem.setThumbImageContainer(wrapImageContainerWithScale(thePageItem.getThumbImageContainer(), scale));
    } else if (pageItem instanceof PageWidgetItem) {
      PageWidgetItem thePageItem = (PageWidgetItem) pageItem;
      // Widgets receive the scale as their zoom rather than having images wrapped.
      thePageItem.setZoom(scale);
    } else if (pageItem instanceof PageMultiStateObjectItem) {
      PageMultiStateObjectItem thePageItem = (PageMultiStateObjectItem) pageItem;
      // Each state's nested item goes through this same method recursively, so its frame, stored
      // scale and images are adapted too.
      for (PageMultiStateObject object : thePageItem.getMultiStateObjects()) {
        adaptPageItemWithScale(object.getPageItem(), scale);
      }
    }
  }

  private static ImageContainer wrapImageContainerWithScale(ImageContainer imageContainer, float scale){
    // A null container stays null, so absent images remain absent instead of becoming empty
    // wrappers.
    return imageContainer == null ? null : new ImageContainerScaleWrapper(imageContainer, scale);
  }

  private void adaptSizeToScale(Size size, float scale){
    // The map compares keys by identity, so one Size object is resized once, while two distinct
    // but equal Size objects are each resized.
    if (size != null && !scaledSizes.containsKey(size)) {
      scaledSizes.put(size, scale);
      // e.g. a width of 768 at scale 1.40625 becomes 1080, and a height of 1024 becomes 1440.
      size.setWidth(Math.round(size.getWidth() * scale));
      size.setHeight(Math.round(size.getHeight() * scale));
    }
  }

  private static void adaptNumericWrapperToScale(LayoutNumericValueWrapper wrapper, float scale){
    // Only ABSOLUTE values are scaled; null wrappers and other value types are left as they are,
    // e.g. an absolute 150 at scale 0.5 becomes 75.
    if (wrapper != null && LayoutNumericValueType.ABSOLUTE.equals(wrapper.getType()))
      wrapper.setValue(Math.round(wrapper.getValue() * scale));
  }

}
