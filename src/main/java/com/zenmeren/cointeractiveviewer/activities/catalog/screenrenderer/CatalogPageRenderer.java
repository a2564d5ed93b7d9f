/*
 * Turns the items of a catalog page into Android views inside a container, and cleans those views
 * up when the page changes or the catalog closes. renderPageInView picks the page's layers and
 * passes each item through doRenderPageItemLayers to renderPageItemInView, which builds a view
 * that depends on the item type. Every built view then goes through processCommonParams for tag,
 * layout and hit rects, and through addViewToContainer for lazy and disposable registration. The
 * caller owns the persistentViews and disposableViews lists and shares them with this class, which
 * appends to them. Variable listeners gather in pageItemListeners until freeResourcesInPageChange
 * or freeResourcesInCatalogClose unregisters them; setMetrics must run before rendering if video
 * items should get screen metrics.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.screenrenderer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogHistoryManager;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerUtils;
import com.zenmeren.cointeractiveviewer.activities.catalog.PageItemVariableListener;
import com.zenmeren.cointeractiveviewer.activities.catalog.ZoomablePageAbsoluteLayout;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers.PageImageButtonItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers.PageImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers.PageLargeImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers.PageScrollImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IPageItemActionListener;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.animatedimage.LazyAnimatedImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.audio.AudioContainerView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.banner.AdMobBannerViewBuilder;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.browser.PageBrowserItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.cameraalpha.PageCameraAlphaImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.composition.CompositionTilesView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.dynamictextfield.PageDynamicTextFieldView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.gallery.GalleryImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.multistateobject.MultiStateObjectItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.panorama360.Panorama360ItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.touchalpha.TouchAlphaItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.touchimagesequence.TouchImageSequenceItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.video.VideoContainerView;
import com.zenmeren.cointeractiveviewer.customviews.COISingleTapButton;
import com.zenmeren.cointeractiveviewer.customviews.ICOIButtonOnTapListener;
import com.zenmeren.cointeractiveviewer.customviews.PanoramaHorizontalScroll;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ICompositeLazyView;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.io.IOVariableListener;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPageLayer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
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
import com.zenmeren.cointeractiveviewer.plugins.COInteractivePageWidget;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class CatalogPageRenderer {

    /**
     * Pixel limit on an image's original width and height. An image with both sides at most 1024
     * gets a plain PageImageItemView; any larger side switches to PageLargeImageItemView, which
     * also receives this value. For example 1024x1024 stays plain, while 2048x800 goes lazy
     * because its width is over the limit.
     */
    private static final int TILE_SIZE_LAZY_LOAD = 1024;

    private CatalogPage catalogPage;
    private Activity context;
    private ViewGroup containerView;
    private RelativeLayout rootContainerView;
    private InteractiveCatalog interactiveCatalog;
    private Rectangle cropFrame;
    private IPageItemActionListener pageItemActionListener;
    private Size screenMetrics;
    /**
     * Holds every IOVariableListener created while rendering the current page: one per variable of
     * each conditional property, plus each dynamic text field view. unregisterVariables empties
     * it, so it only ever describes the page shown last.
     */
    private ArrayList<IOVariableListener> pageItemListeners = new ArrayList<IOVariableListener>();
    /**
     * The caller supplies this list and keeps it by reference. Views of items marked persistent
     * are appended here, and an item whose view is already in it is not built again on the next
     * render.
     */
    private List<View> persistentViews;
    /**
     * Also supplied by the caller. Every view added through addViewToContainer that implements
     * IDisposableView is appended here, so its resources can be freed on a page change or a
     * catalog close.
     */
    private List<IDisposableView> disposableViews;
    private boolean renderHorizontal;

    /**
     * Only stores references; neither list is copied, so additions made here are visible to the
     * caller. screenMetrics is not set here and stays null until setMetrics is called.
     */
    public CatalogPageRenderer(Activity context, ViewGroup containerView,
                               RelativeLayout rootContainerView, InteractiveCatalog interactiveCatalog,
                               Rectangle cropFrame, List<View> persistentViews, List<IDisposableView> disposableViews,
                               IPageItemActionListener pageItemActionListener) {
        this.interactiveCatalog = interactiveCatalog;
        this.containerView = containerView;
        this.rootContainerView = rootContainerView;
        this.context = context;
        this.cropFrame = cropFrame;
        this.pageItemActionListener = pageItemActionListener;
        this.persistentViews = persistentViews;
        this.disposableViews = disposableViews;
    }

    /**
     * Renders one page into containerView and records a screen-tracking event first. The screen
     * name comes from placeholder replacement: catalog title "Spring" and page title "Cover" give
     * "Spring/Cover", and a null page title gives "Spring/". The page and orientation are stored,
     * items are built layer by layer, current variable values are pushed, and the root background
     * is set.
     */
    public void renderPageInView(CatalogPage catalogPage,
                                 CatalogHistoryManager catalogHistoryManager) {
        //Lanzar evento de seguimiento por cada página que se muestre
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("PUBLICATION_XXX_PAGE_YYY"
                .replace("PUBLICATION_XXX_", String.format("%s/", catalogPage.getCatalog().getTitle()))
                .replace("PAGE_YYY", catalogPage.getTitle() != null ? catalogPage.getTitle() : "")
        ,catalogPage != null ? catalogPage.getTitle() : null);

        this.catalogPage = catalogPage;
        this.renderHorizontal = COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, catalogPage);

        // Pages in MAGAZINE_2x1_ADAPTABLE navigation always use their universal layers, whatever
        // the orientation. Every other navigation type chooses the horizontal or vertical layer
        // set from the current orientation for this page.
        if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)) {
            this.doRenderPageItemLayers(catalogPage.getUniversalLayers(), catalogPage, catalogHistoryManager);
        } else {
            if (COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, catalogPage)) {
                this.doRenderPageItemLayers(catalogPage.getHorizontalLayers(), catalogPage, catalogHistoryManager);
            } else {
                this.doRenderPageItemLayers(catalogPage.getVerticalLayers(), catalogPage, catalogHistoryManager);
            }
        }

        // The variable push is skipped when the IO manager has no listeners at all. Otherwise each
        // variable of the page is sent to the listeners for this page, so conditional properties
        // and text fields show their current values right after rendering.
        if (IOManager.getInstance().getVariableListeners().size() > 0) {
            List<Variable> pageVariables = catalogPage.getAllVariables();
            for (Variable v : pageVariables) {
                IOManager.getInstance().invokeVariableListenersForCatalogPage(v, catalogPage);
            }
        }

        // Posible cambio de background
        if (catalogPage.getBackgroundColor() == null) {
            // A page without a background color resets the root to white, so a color left by the
            // previous page does not carry over.
            rootContainerView.setBackgroundColor(Color.WHITE);
        } else {
            rootContainerView.setBackgroundColor(catalogPage.getBackgroundColor());
        }

        // Asks the container to redraw now that children and background have changed.
        this.containerView.invalidate();
    }

    /**
     * Walks the layers in order and the items within each layer in order. Views are therefore
     * appended to the container in that same order, and later layers sit above earlier ones in the
     * child order.
     */
    private void doRenderPageItemLayers(ArrayList<CatalogPageLayer> layers,
                                        CatalogPage catalogPage,
                                        CatalogHistoryManager catalogHistoryManager) {
        for (CatalogPageLayer layer : layers) {
            for (BasePageItem pageItem : layer.getItems()) {
                // Conditional properties are registered before the view exists, so their listeners
                // are in place before the variable push at the end of rendering. A carried-over
                // view gets them again too, as the page change unregistered them.
                if (pageItem.getConditionalProperties().size() > 0) {
                    for (ConditionalProperty conditionalProperty : pageItem.getConditionalProperties()) {
                        this.registerConditionalProperty(pageItem, conditionalProperty, catalogPage, containerView);
                    }
                }
                // An item already shown by a carried-over persistent view is not built again. Its
                // conditional properties were still registered above.
                if (this.persistentViews.size() >= 0 && this.isPageItemInPersistentViews(pageItem))
                    continue;

                View v = this.renderPageItemInView(pageItem, containerView, catalogPage);
                // Navigation items get a visibility that depends on history. An item with
                // previous-view actions is hidden on the first page. Any other item in this
                // branch, which has next-view actions, is hidden on the last page. Both are shown
                // otherwise.
                if (pageItem.hasPreviousOrNextViewActions()) {
                    if (pageItem.hasPreviousViewActions()) {
                        CatalogViewerUtils.changeVisibilityView(v, catalogHistoryManager.isFirstPage() ? View.INVISIBLE : View.VISIBLE);
                    } else {
                        CatalogViewerUtils.changeVisibilityView(v, catalogHistoryManager.isLastPage() ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Linear scan that compares each persistent view's tag with the item through equals. The tag
     * is the item itself, set in processCommonParams, so a match means this item's view was kept
     * from an earlier page.
     */
    private boolean isPageItemInPersistentViews(BasePageItem pageItem) {
        boolean result = false;

        for (View v : this.persistentViews) {
            if (v.getTag().equals(pageItem)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Also public, so callers can build a single item into a container other than containerView.
     * The rectangle is the item's layout for the given container. The instanceof chain stops at
     * the first match, so a type tested earlier takes precedence over any supertype tested later.
     * Returns null for an unknown type or a failed widget; otherwise the built view, which has
     * already been added to the container.
     */
    public View renderPageItemInView(final BasePageItem pageItem, final ViewGroup currentContainerView, CatalogPage catalogPage) {
        Rectangle rectangle = pageItem.calculateLayoutForContainer(currentContainerView);
        View itemView = null;

        if (pageItem instanceof PageTouchAlphaImageItem) {
            PageTouchAlphaImageItem touchAlphaImageItem = (PageTouchAlphaImageItem) pageItem;
            TouchAlphaItemView touchAlphaImageView = new TouchAlphaItemView(context, touchAlphaImageItem);
            this.processCommonParams(touchAlphaImageItem, touchAlphaImageView, rectangle);
            this.addViewToContainer(touchAlphaImageView, currentContainerView);
            touchAlphaImageView.setBackgroundColor(Color.TRANSPARENT);
            itemView = touchAlphaImageView;
        } else if (pageItem instanceof PageImageItem) {
            PageImageItem imageItem = (PageImageItem) pageItem;

            // Both original dimensions must be within the limit for the plain view. 1025x10
            // already takes the large, lazily loaded branch.
            if (imageItem.getImageContainer().getOriginalImageWidth() <= TILE_SIZE_LAZY_LOAD && imageItem.getImageContainer().getOriginalImageHeight() <= TILE_SIZE_LAZY_LOAD) {
                PageImageItemView loadableImageView = new PageImageItemView(context, imageItem, rectangle);
                this.processCommonParams(imageItem, loadableImageView, rectangle);
                this.addViewToContainer(loadableImageView, currentContainerView);
                itemView = loadableImageView;
            } else {
                PageLargeImageItemView lazyLoadableImageView = new PageLargeImageItemView(context, imageItem, rectangle, TILE_SIZE_LAZY_LOAD);
                this.processCommonParams(imageItem, lazyLoadableImageView, rectangle);
                this.addViewToContainer(lazyLoadableImageView, currentContainerView);
                itemView = lazyLoadableImageView;
            }
        } else if (pageItem instanceof PagePanoramaImageItem) {
            PagePanoramaImageItem panoramaImageItem = (PagePanoramaImageItem) pageItem;
            PanoramaHorizontalScroll autoScrollHorizontalScrollView = new PanoramaHorizontalScroll(context, panoramaImageItem);
            // Scroll bars are turned off on the panorama. The whole image is then wrapped in a
            // BitmapDrawable for the scroll view to display.
            autoScrollHorizontalScrollView.setVerticalScrollBarEnabled(false);
            autoScrollHorizontalScrollView.setHorizontalScrollBarEnabled(false);
            autoScrollHorizontalScrollView.buildWithImage(new BitmapDrawable(panoramaImageItem.getImageContainer().getImage()));
            this.processCommonParams(panoramaImageItem, autoScrollHorizontalScrollView, rectangle);
            this.addViewToContainer(autoScrollHorizontalScrollView, currentContainerView);
            itemView = autoScrollHorizontalScrollView;
        } else if (pageItem instanceof PagePanoramaItem) {
            PagePanoramaItem panoramaItem = (PagePanoramaItem) pageItem;
            Panorama360ItemView panorama360ItemView = new Panorama360ItemView(context, panoramaItem);
            this.processCommonParams(panoramaItem, panorama360ItemView, rectangle);
            this.addViewToContainer(panorama360ItemView, currentContainerView);
            itemView = panorama360ItemView;
        } else if (pageItem instanceof PageAnimatedImageItem) {
            PageAnimatedImageItem imageItem = (PageAnimatedImageItem) pageItem;
            LazyAnimatedImageItemView animatedImageItemView = new LazyAnimatedImageItemView(context, imageItem);
            this.processCommonParams(imageItem, animatedImageItemView, rectangle);
            this.addViewToContainer(animatedImageItemView, currentContainerView);
            itemView = animatedImageItemView;
        } else if (pageItem instanceof PageGalleryImageItem) {
            PageGalleryImageItem galleryImageItem = (PageGalleryImageItem) pageItem;
            GalleryImageItemView galleryImageItemView = new GalleryImageItemView(context, galleryImageItem);

            this.processCommonParams(galleryImageItem, galleryImageItemView, rectangle);
            this.addViewToContainer(galleryImageItemView, currentContainerView);
            // The gallery's tap callback does nothing. Raw touch events are forwarded to a
            // zoomable container through onTouchEventWithoutPropagation, so pan and zoom keep
            // working over the gallery. With any other container they are dropped.
            galleryImageItemView.setTapListener(new ICOIButtonOnTapListener() {
                @Override
                public void buttonTapped() {
                }

                @Override
                public void onTouch(View v, MotionEvent event) {
                    if (currentContainerView instanceof ZoomablePageAbsoluteLayout) {
                        ((ZoomablePageAbsoluteLayout) currentContainerView).onTouchEventWithoutPropagation(event);
                    }

                }
            });
            itemView = galleryImageItemView;
        } else if (pageItem instanceof PageTouchImageSequenceItem) {
            PageTouchImageSequenceItem sequenceImageItem = (PageTouchImageSequenceItem) pageItem;

            // The sequence view also receives the laid-out width in container pixels.
            TouchImageSequenceItemView sequenceImageItemView = new TouchImageSequenceItemView(context, sequenceImageItem, rectangle.getWidth());

            this.processCommonParams(sequenceImageItem, sequenceImageItemView, rectangle);
            this.addViewToContainer(sequenceImageItemView, currentContainerView);
            itemView = sequenceImageItemView;

        } else if (pageItem instanceof PageCameraAlphaImageItem) {
            PageCameraAlphaImageItem cameraAlphaImageItem = (PageCameraAlphaImageItem) pageItem;
            PageCameraAlphaImageItemView cameraAlphaImageView = new PageCameraAlphaImageItemView(context, cameraAlphaImageItem, rootContainerView);
            cameraAlphaImageView.setBackgroundColor(Color.TRANSPARENT);
            // Width and height are scaled by the current zoom while x and y stay unchanged. The
            // int cast truncates, so a width of 201 at zoom 1.5 becomes 301, not 302.
            rectangle = new Rectangle(rectangle.getX(), rectangle.getY(), (int) (rectangle.getWidth() * ZoomablePageAbsoluteLayout.getCurrentZoom()), (int) (rectangle.getHeight() * ZoomablePageAbsoluteLayout.getCurrentZoom()));

            this.processCommonParams(cameraAlphaImageItem, cameraAlphaImageView, rectangle);

            this.addViewToContainer(cameraAlphaImageView, currentContainerView);

            itemView = cameraAlphaImageView;
        } else if (pageItem instanceof PageBrowserItem) {
            PageBrowserItem browserItem = (PageBrowserItem) pageItem;

            // The width handed to the browser view is the item width divided by its scale,
            // rounded. A width of 600 at scale 1.5 gives 400.
            Integer scaledWidth = Math.round(browserItem.getWidth().getValue().intValue() / browserItem.getScale());
            PageBrowserItemView browserItemView = new PageBrowserItemView(context, browserItem.getUrl(), scaledWidth, browserItem.isAutoAdaptSize());

            this.processCommonParams(browserItem, browserItemView, rectangle);
            this.addViewToContainer(browserItemView, currentContainerView);
            itemView = browserItemView;
        } else if (pageItem instanceof PageWebZipItem) {
            PageWebZipItem webZipItem = (PageWebZipItem) pageItem;

            // Runs before the width, the index file and the auto-adapt flag are read for the view
            // below.
            webZipItem.setAutoAdaptWithIndexFile();
            Integer scaledWidth = Math.round(webZipItem.getWidth().getValue().intValue() / webZipItem.getScale());
            PageBrowserItemView webZipItemView = new PageBrowserItemView(context, webZipItem.getHtmlIndexFile(), scaledWidth, webZipItem.isAutoAdaptSize());

            this.processCommonParams(webZipItem, webZipItemView, rectangle);
            this.addViewToContainer(webZipItemView, currentContainerView);
            itemView = webZipItemView;
        } else if (pageItem instanceof PageScrollImageItem) {
            PageScrollImageItem scrollImageItem = (PageScrollImageItem) pageItem;

            PageScrollImageItemView scrollImageItemView = new PageScrollImageItemView(context, scrollImageItem, rectangle);

            this.processCommonParams(scrollImageItem, scrollImageItemView, rectangle);
            this.addViewToContainer(scrollImageItemView, currentContainerView);
            // Same forwarding as for the gallery: the tap callback is empty, and touches reach a
            // zoomable container so it can pan and zoom.
            scrollImageItemView.setTapListener(new ICOIButtonOnTapListener() {
                @Override
                public void buttonTapped() {
                }

                @Override
                public void onTouch(View v, MotionEvent event) {
                    if (currentContainerView instanceof ZoomablePageAbsoluteLayout) {
                        ((ZoomablePageAbsoluteLayout) currentContainerView).onTouchEventWithoutPropagation(event);
                    }

                }
            });
            itemView = scrollImageItemView;
        } else if (pageItem instanceof PageImageButtonItem) {
            // Only an image button that has actions becomes an interactive
            // PageImageButtonItemView. Without actions it is drawn as a plain PageImageItemView
            // with no tap listener.
            if (pageItem.hasActions()) {
                final PageImageButtonItem imageButtonItem = (PageImageButtonItem) pageItem;
                final PageImageButtonItemView imageButtonItemView = new PageImageButtonItemView(context, imageButtonItem, rectangle);

                this.processCommonParams(imageButtonItem, imageButtonItemView, rectangle);
                imageButtonItemView.setTapListener(new ICOIButtonOnTapListener() {
                    @Override
                    public void buttonTapped() {
                        // hasActions is checked again at tap time. A tap is reported to
                        // pageItemActionListener along with the button view, whose tag is the
                        // item.
                        if (imageButtonItem.hasActions()) {
                            pageItemActionListener.imageButtonClicked(imageButtonItemView);
                        }
                    }

                    @Override
                    public void onTouch(View v, MotionEvent event) {
                        if (currentContainerView instanceof ZoomablePageAbsoluteLayout) {
                            ((ZoomablePageAbsoluteLayout) currentContainerView).onTouchEventWithoutPropagation(event);
                        }

                    }
                });
                this.addViewToContainer(imageButtonItemView, currentContainerView);
                itemView = imageButtonItemView;
            } else {
                PageImageButtonItem imageButtonItem = (PageImageButtonItem) pageItem;
                PageImageItemView loadableImageView = new PageImageItemView(context, imageButtonItem, rectangle);

                this.processCommonParams(imageButtonItem, loadableImageView, rectangle);
                this.addViewToContainer(loadableImageView, currentContainerView);
                itemView = loadableImageView;
            }


        } else if (pageItem instanceof PageButtonItem) {
            final PageButtonItem buttonItem = (PageButtonItem) pageItem;
            // A transparent button: an invisible hit area over the page artwork. Taps are reported
            // only when the item has actions, and raw touches go to a zoomable container.
            final COISingleTapButton button = new COISingleTapButton(context);
            button.setBackgroundColor(Color.TRANSPARENT);
            this.processCommonParams(buttonItem, button, rectangle);
            button.setTapListener(new ICOIButtonOnTapListener() {
                @Override
                public void buttonTapped() {
                    if (buttonItem.hasActions()) {
                        pageItemActionListener.imageButtonClicked(button);
                    }
                }

                @Override
                public void onTouch(View v, MotionEvent event) {
                    if (currentContainerView instanceof ZoomablePageAbsoluteLayout) {
                        ((ZoomablePageAbsoluteLayout) currentContainerView).onTouchEventWithoutPropagation(event);
                    }
                }
            });
            this.addViewToContainer(button, currentContainerView);
            itemView = button;
        } else if (pageItem instanceof PageVideoItem) {
            PageVideoItem pageVideoItem = (PageVideoItem) pageItem;
            // screenMetrics is whatever setMetrics stored last, and null if it was never called.
            // The view also gets both the page container and the root container.
            VideoContainerView pageVideoItemView = new VideoContainerView(context, pageVideoItem, screenMetrics, currentContainerView, rootContainerView);
            this.processCommonParams(pageVideoItem, pageVideoItemView, rectangle);
            this.addViewToContainer(pageVideoItemView, currentContainerView);
            itemView = pageVideoItemView;
        } else if (pageItem instanceof PageAudioItem) {
            PageAudioItem audioButtonItem = (PageAudioItem) pageItem;
            AudioContainerView audioContainerView = new AudioContainerView(context, audioButtonItem);
            this.processCommonParams(audioButtonItem, audioContainerView, rectangle);
            this.addViewToContainer(audioContainerView, currentContainerView);
            itemView = audioContainerView;
        } else if (pageItem instanceof PageCompositionTilesItem) {
            PageCompositionTilesItem compositionTilesItem = (PageCompositionTilesItem) pageItem;
            CompositionTilesView compositionTilesView = new CompositionTilesView(context, compositionTilesItem, rectangle);
            this.processCommonParams(compositionTilesItem, compositionTilesView, rectangle);
            this.addViewToContainer(compositionTilesView, currentContainerView);
            itemView = compositionTilesView;
        } else if (pageItem instanceof PageMultiStateObjectItem) {
            PageMultiStateObjectItem multiStateObjectItem = (PageMultiStateObjectItem) pageItem;
            // Unlike the other views, the multi-state object receives this renderer and the page.
            MultiStateObjectItemView multiStateObjectItemView = new MultiStateObjectItemView(context, multiStateObjectItem, rectangle, this, catalogPage);
            this.processCommonParams(multiStateObjectItem, multiStateObjectItemView, rectangle);
            this.addViewToContainer(multiStateObjectItemView, currentContainerView);
            itemView = multiStateObjectItemView;
        } else if (pageItem instanceof PageDynamicTextFieldItem) {
            PageDynamicTextFieldItem dynamicTextFieldItem = (PageDynamicTextFieldItem) pageItem;
            PageDynamicTextFieldView dynamicTextFieldView = new PageDynamicTextFieldView(context, dynamicTextFieldItem);
            // Kept in pageItemListeners so unregisterVariables removes it from its variable on a
            // page change or a catalog close.
            this.pageItemListeners.add(dynamicTextFieldView);
            this.processCommonParams(dynamicTextFieldItem, dynamicTextFieldView, rectangle);
            this.addViewToContainer(dynamicTextFieldView, currentContainerView);
            itemView = dynamicTextFieldView;
        } else if (pageItem instanceof PageWidgetItem) {
            PageWidgetItem pageWidgetItem = (PageWidgetItem) pageItem;

            // The class name is built from the widget name: a widget named Clock loads
            // com.zenmeren.cointeractiveviewer.plugins.widget.ClockWidget through its public
            // no-argument constructor. Any failure is only logged and leaves the item without a
            // view: a missing class, the wrong type, or an exception from the setters or
            // createView.
            try {
                // Widget classes are resolved by name from the item's widget name
                COInteractivePageWidget widget = (COInteractivePageWidget) Class.forName(String.format("com.zenmeren.cointeractiveviewer.plugins.widget.%sWidget", pageWidgetItem.getWidgetName())).newInstance();
                // Zoom, context and page item are all set before createView, so the widget has
                // them when it builds its view.
                widget.setZoom(pageWidgetItem.getZoom());
                widget.setContext(this.context);
                widget.setPageItem(pageItem);
                // Builds the view with the activity's inflater, the current container as parent,
                // and null as the third argument.
                View pageWidgetItemView = widget.createView(context.getLayoutInflater(), currentContainerView, null);

                this.processCommonParams(pageWidgetItem, pageWidgetItemView, rectangle);
                this.addViewToContainer(pageWidgetItemView, currentContainerView);
                itemView = pageWidgetItemView;

            } catch (Exception e) {
                // itemView stays null, so the caller gets null and nothing is added to
                // persistentViews.
                LogUtils.e(e);
            }
        } else if (pageItem instanceof PageAdMobBannerItem) {
            PageAdMobBannerItem banner = (PageAdMobBannerItem) pageItem;
            // The ad view is built, laid out and added to the container first. Only after that is
            // the ad request started.
            AdView adMobBanner = AdMobBannerViewBuilder.buildAdViewForAdMobBannerItem(catalogPage, banner, rectangle, context);
            this.processCommonParams(banner, adMobBanner, rectangle);
            this.addViewToContainer(adMobBanner, currentContainerView);
            AdMobBannerViewBuilder.loadAdInAdView(context, adMobBanner, banner);
            itemView = adMobBanner;
        } else {
            // Unknown item types are only logged. No view is created and null is returned.
            LogUtils.d("PageItem inesperado " + pageItem);
        }

        // Views of persistent items are recorded so the next page's render skips those items. A
        // null view is never added.
        if (pageItem.isPersistent() && itemView != null)
            persistentViews.add(itemView);

        return itemView;
    }

    /**
     * Only a ZoomablePageAbsoluteLayout learns about lazy views. For a composite lazy view each
     * child is registered on its own as well. In any other container that registration is skipped,
     * while disposable tracking and addView still happen.
     */
    private void addViewToContainer(View v, ViewGroup containerView) {
        if (containerView instanceof ZoomablePageAbsoluteLayout) {
            if (v instanceof ILazyView) {
                ILazyView lazyView = (ILazyView) v;
                ((ZoomablePageAbsoluteLayout) containerView).addLazyView(lazyView);
                if (lazyView instanceof ICompositeLazyView) {
                    for (ILazyView child : ((ICompositeLazyView) lazyView).getChildrenLazyViews()) {
                        ((ZoomablePageAbsoluteLayout) containerView).addLazyView(child);
                    }
                }
            }
        }

        if (v instanceof IDisposableView) {
            IDisposableView disposableView = (IDisposableView) v;
            this.disposableViews.add(disposableView);
        }

        containerView.addView(v);
    }

    /**
     * When persistent views exist, disposable views are walked from the end, so remove(i) never
     * shifts an index still to be visited. Persistent ones are kept and not freed. For example,
     * with [A, P, B] and P persistent, B and then A are freed and [P] remains. Without persistent
     * views every entry is freed and the list cleared. Variable listeners are unregistered in both
     * cases.
     */
    public void freeResourcesInPageChange() {
        if (this.persistentViews.size() > 0) {
            for (int i = disposableViews.size() - 1; i >= 0; i--) {
                IDisposableView disposableView = disposableViews.get(i);
                if (!this.persistentViews.contains(disposableView)) {
                    disposableView.freeResources();
                    this.disposableViews.remove(i);
                }
            }
        } else {
            for (IDisposableView disposableView : this.disposableViews) {
                disposableView.freeResources();
            }
            this.disposableViews.clear();
        }

        this.unregisterVariables();
    }

    /**
     * Frees every disposable view, persistent ones included, and unregisters all variable
     * listeners. The persistentViews list itself is left as it is.
     */
    public void freeResourcesInCatalogClose() {
        for (IDisposableView disposableView : this.disposableViews) {
            disposableView.freeResources();
        }
        this.disposableViews.clear();

        this.unregisterVariables();
    }

    /**
     * Every listener held in pageItemListeners is unregistered from its own variable with the IO
     * manager, and the list is emptied.
     */
    private void unregisterVariables() {
        for (IOVariableListener listener : this.pageItemListeners) {
            IOManager.getInstance().unregisterListenerForVariable(listener, listener.getVariable());
        }
        this.pageItemListeners.clear();
    }

    /**
     * Applies what every item view shares. The tag is the item, which isPageItemInPersistentViews
     * relies on. Layout params come from the rectangle, and hidden items are INVISIBLE, so they
     * keep their space. Lazy views get the rectangle as hit rect. Composite children are offset by
     * the parent's origin: a parent at (100,50) and a child at (10,20,30,40) give (110,70,30,40).
     */
    private void processCommonParams(BasePageItem pageItem, View itemView, Rectangle rectangle) {
        itemView.setTag(pageItem);
        itemView.setLayoutParams(buildLayoutParamsFromRectangle(rectangle));
        itemView.setVisibility(pageItem.isHidden() ? View.INVISIBLE : View.VISIBLE);

        if (itemView instanceof ILazyView) {
            ILazyView lazyView = (ILazyView) itemView;
            lazyView.setHitRect(rectangle);

            if (lazyView instanceof ICompositeLazyView) {
                for (ILazyView child : ((ICompositeLazyView) lazyView).getChildrenLazyViews()) {
                    Rectangle relativeRectangle = ((ICompositeLazyView) lazyView).getRelativeRectangleForChild(child);
                    child.setHitRect(new Rectangle(rectangle.getX() + relativeRectangle.getX(), rectangle.getY() + relativeRectangle.getY(), relativeRectangle.getWidth(), relativeRectangle.getHeight()));
                }
            }
        }
    }

    /**
     * AbsoluteLayout.LayoutParams takes width and height first, then x and y.
     */
    private ViewGroup.LayoutParams buildLayoutParamsFromRectangle(Rectangle rectangle) {
        return new AbsoluteLayout.LayoutParams(rectangle.getWidth(), rectangle.getHeight(), rectangle.getX(), rectangle.getY());
    }

    /**
     * Creates one PageItemVariableListener per variable the property depends on for this page,
     * keeps it in pageItemListeners for later unregistration, and registers it with the IO
     * manager. Nothing checks whether an identical listener already exists.
     */
    private void registerConditionalProperty(BasePageItem pageItem, ConditionalProperty conditionalProperty, CatalogPage catalogPage, ViewGroup currentContainerView) {
        List<Variable> variables = conditionalProperty.getAllVariablesForCatalogPage(catalogPage);
        for (Variable variable : variables) {
            IOVariableListener listener = new PageItemVariableListener(pageItem, variable, conditionalProperty, catalogPage, currentContainerView);
            this.pageItemListeners.add(listener);
            IOManager.getInstance().registerListenerForVariable(listener, variable);
        }
    }


    /**
     * Stored for the video views built after this call; views already rendered keep the value they
     * were given.
     */
    public void setMetrics(Size size) {
        screenMetrics = size;
    }
}
