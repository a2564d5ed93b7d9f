/*
 * Models one catalog page: metadata, optional per-page sizes and background color, variables,
 * page-level actions and three layer sets whose items carry their own actions. Sizes, background
 * color and variables fall back to the owning InteractiveCatalog when the page has none of its
 * own. Bookmarks live in the catalog, keyed by pageNumber. Action lookups use universal layers
 * when the catalog navigation type is MAGAZINE_2x1_ADAPTABLE; otherwise they use horizontal or
 * vertical layers, depending on COIUIUtils' landscape check for this page. processWebzips walks
 * every layer set and unpacks web zip items.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A catalog page representation.
 * A page has layers for horizontal, vertical or universal orientation (universal in case the catalog is an
 * adaptable magazine).
 * A page can define its own horizontal, vertical and universal sizes; if not, the catalog sizes are used.
 * A page has a set of layers, which hold the items of the page.
 * The page can also define a set of auto-trigger actions.
 */
public class CatalogPage  {

    private String title;
    private String pageDescription;
    /**
     * Key for bookmark calls; it is 0 until setPageNumber is called.
     */
    private int pageNumber;
    private String pageId;
    private String analyticsId;

    private boolean horizontalPageVerticalScrollPager;
    private boolean verticalPageVerticalScrollPager;
    private boolean showInCustomIndex;
    private InteractiveCatalog catalog;

    //Universal layers apply to adaptable magazines. In other cases the horizontal or the vertical layers are used
    //depending on the orientation.
    private ArrayList<CatalogPageLayer> horizontalLayers;
    private ArrayList<CatalogPageLayer> verticalLayers;
    private ArrayList<CatalogPageLayer> universalLayers;


    /**
     * Page-level variables; getVariableWithName searches these before asking the catalog.
     */
    private  ArrayList<Variable> variables;
    /**
     * Page-level actions grouped by the event type that fires them, kept apart from the actions
     * held by items inside the layers.
     */
    private HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent;
    /**
     * Starts empty and is returned by reference from getAutoTriggerActions, so additions made
     * through the getter change this page's own list.
     */
    private ArrayList<BaseCatalogAction> autoTriggerActions;
    private ArrayList<BaseCatalogAction> voiceTriggerActions;
    private HashMap<ArrayList<CatalogPageLayer>, ArrayList<BaseCatalogAction>> voiceActionsHash;

    private ImageContainer horizontalIndexImageContainer;
    private ImageContainer verticalIndexImageContainer;

    private ExternalDisplayModeType externalDisplayModeType;

    /**
     * A null size means the page uses the catalog's size for that orientation; see the size
     * getters below.
     */
    private Size horizontalSize;
    private Size verticalSize;
    private Size universalSize;

    private String adMobUnitId;
    private String adMobTestDevices;
    /**
     * Boxed so that null can mean "no page color", in which case getBackgroundColor returns the
     * catalog color.
     */
    private Integer backgroundColor;

    /**
     * Every collection starts empty, so the getters and loops below never meet null unless a
     * setter later passes null; the external display mode defaults to MIRROR.
     */
    public CatalogPage(InteractiveCatalog catalog) {
        this.catalog = catalog;
        this.horizontalLayers = new ArrayList<>();
        this.verticalLayers = new ArrayList<>();
        this.universalLayers = new ArrayList<>();
        this.variables = new ArrayList<>();
        this.autoTriggerActions = new ArrayList<>();
        this.voiceTriggerActions = new ArrayList<>();
        this.actionsForEvent = new HashMap<>();
        this.voiceActionsHash = new HashMap<>();
		this.externalDisplayModeType = ExternalDisplayModeType.MIRROR;
    }

    public InteractiveCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(InteractiveCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Unboxing a null argument into the int field throws NullPointerException.
     */
    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Returns the int field boxed, so the result is never null.
     */
    public Integer getPageNumber() {
        return this.pageNumber;
    }

    public ArrayList<CatalogPageLayer> getHorizontalLayers() {return horizontalLayers;}

    public void setHorizontalLayers(ArrayList<CatalogPageLayer> horizontalLayers) { this.horizontalLayers = horizontalLayers; }

    public ArrayList<CatalogPageLayer> getVerticalLayers() {return verticalLayers; }

    public void setVerticalLayers(ArrayList<CatalogPageLayer> verticalLayers) { this.verticalLayers = verticalLayers; }

    public ArrayList<CatalogPageLayer> getUniversalLayers() {return universalLayers; }

    public void setUniversalLayers(ArrayList<CatalogPageLayer> universalLayers) { this.universalLayers = universalLayers; }

    public ImageContainer getHorizontalIndexImageContainer() {
        return horizontalIndexImageContainer;
    }

    public void setHorizontalIndexImageContainer(ImageContainer indexImageContainer) {
        this.horizontalIndexImageContainer = indexImageContainer;
    }

    public ImageContainer getVerticalIndexImageContainer() {
        return verticalIndexImageContainer;
    }

    public void setVerticalIndexImageContainer(ImageContainer verticalIndexImageContainer) {
        this.verticalIndexImageContainer = verticalIndexImageContainer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageDescription() {
        return pageDescription;
    }

    public void setPageDescription(String pageDescription) {
        this.pageDescription = pageDescription;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAnalyticsId() {
        // Falls back to pageId when no analytics id was set: with analyticsId null and pageId
        // "p7", the result is "p7". A non-null value, even an empty string, is returned as is.
        return analyticsId == null ? pageId : analyticsId;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public HashMap<ActionEventType, ArrayList<BaseCatalogAction>> getActionsForEvent() {
        return actionsForEvent;
    }

    public void setActionsForEvent(HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent) {
        this.actionsForEvent = actionsForEvent;
    }

	public ExternalDisplayModeType getExternalDisplayModeType() {
		return externalDisplayModeType;
	}

	public void setExternalDisplayModeType(ExternalDisplayModeType externalDisplayModeType) {
		this.externalDisplayModeType = externalDisplayModeType;
	}

	public boolean isHorizontalPageVerticalScrollPager() {
        return horizontalPageVerticalScrollPager;
    }

    public void setHorizontalPageVerticalScrollPager(boolean horizontalPageVerticalScrollPager) {
        this.horizontalPageVerticalScrollPager = horizontalPageVerticalScrollPager;
    }

    public boolean isVerticalPageVerticalScrollPager() {
        return verticalPageVerticalScrollPager;
    }

    public void setVerticalPageVerticalScrollPager(boolean verticalPageVerticalScrollPager) {
        this.verticalPageVerticalScrollPager = verticalPageVerticalScrollPager;
    }

    public boolean isShowInCustomIndex() {
        return showInCustomIndex;
    }

    public void setShowInCustomIndex(boolean showInCustomIndex) {
        this.showInCustomIndex = showInCustomIndex;
    }

    public void setHorizontalSize(Size horizontalSize) {
        this.horizontalSize = horizontalSize;
    }

    public void setVerticalSize(Size verticalSize) {
        this.verticalSize = verticalSize;
    }

    public void setUniversalSize(Size universalSize) {
        this.universalSize = universalSize;
    }

    public Size getHorizontalSize() {
        // A page-specific size wins when set; otherwise the catalog's horizontal size is returned.
        // The vertical and universal getters below follow the same rule.
        return horizontalSize != null ? horizontalSize : this.catalog.getHorizontalSize();
    }

    public Size getVerticalSize() {
        return verticalSize != null ? verticalSize : this.catalog.getVerticalSize();
    }

    public Size getUniversalSize() {
        return universalSize != null ? universalSize : this.catalog.getUniversalSize();
    }

    public String getAdMobUnitId() {
        return adMobUnitId;
    }

    public void setAdMobUnitId(String adMobUnitId) {
        this.adMobUnitId = adMobUnitId;
    }

    public String getAdMobTestDevices() {
        return adMobTestDevices;
    }

    public void setAdMobTestDevices(String adMobTestDevices) {
        this.adMobTestDevices = adMobTestDevices;
    }

    public void toggleBookmark() {
        // Reads the current state from the catalog, then flips it: a bookmarked page is removed
        // and any other page is added.
        if(isBookmarked()) {
            removeBookmark();
        } else {
            addBookmark();
        }
    }

    public ArrayList<Variable> getVariables() {
        return variables;
    }

    public void setVariables(ArrayList<Variable> variables) {
        this.variables = variables;
    }

    public Variable getVariableWithName(String variableName) {
        // Returns the first page variable whose name matches exactly, so a page variable hides a
        // catalog variable with the same name. Only when none matches is the lookup handed to the
        // catalog.
        for(Variable variable : variables) {
            if(variable.getName().equals(variableName)) {
                return variable;
            }
        }
        return this.getCatalog().getVariableWithName(variableName);
    }

    public List<Variable> getAllVariables() {
        // Builds a new list with page variables first, then the catalog's. A name found in both
        // places appears twice rather than being merged, and adding to the result changes neither
        // source list.
        ArrayList<Variable> allVariables = new ArrayList<>();
        allVariables.addAll(variables);
        allVariables.addAll(this.catalog.getAllVariables());
        return allVariables;
    }

    /**
     * True if the page is in bookmarks
     */
    public boolean isBookmarked() {
        // Checks the catalog's bookmark collection using pageNumber as it is at call time.
        return this.catalog.getBookmarks().contains(pageNumber);
    }

    /**
     * Adds page to bookmarks
     */
    public void addBookmark() {
        this.catalog.addBookmarkedPage(pageNumber);
    }

    /**
     * Removes page from bookmarks
     */
    public void removeBookmark() {
        this.catalog.removeBookmarkedPage(pageNumber);
    }

    public ArrayList<BaseCatalogAction> getAutoTriggerActions() {
        return autoTriggerActions;
    }

    public ArrayList<BaseCatalogAction> getVoiceTriggerActions(Context context) {
        // In adaptable magazines the universal layers are used whatever the orientation; otherwise
        // the landscape check chooses between horizontal and vertical layers.
        return catalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)
            ? getVoiceTriggerActionsInLayers(getUniversalLayers()) :
            (
                COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, this) ? getVoiceTriggerActionsInLayers(getHorizontalLayers()) :
                getVoiceTriggerActionsInLayers(getVerticalLayers())
            );
    }

    private ArrayList<BaseCatalogAction> getVoiceTriggerActionsInLayers(ArrayList<CatalogPageLayer> layers) {
        ArrayList<BaseCatalogAction> allActions = voiceActionsHash.get(layers);
        if (allActions == null) {
            allActions = new ArrayList<>();
            // Walks every item and event of each layer in the chosen set, keeping an action when
            // its trigger voice sentence list is non-null and non-empty. An action listed under
            // several events is added once per listing.
            for (CatalogPageLayer layer : layers) {
                for (BasePageItem pageItem : layer.getItems()) {
                    for (ArrayList<BaseCatalogAction> actions : pageItem.getActionsForEvent().values()) {
                        for (BaseCatalogAction action : actions) {
                            if (action.getTriggerVoiceSentences() != null && action.getTriggerVoiceSentences().size() > 0) {
                                allActions.add(action);
                            }
                        }
                    }
                }
            }
        }

        return allActions;
    }

    public Integer getBackgroundColor() {
        // The page color wins when set; null falls through to the catalog color.
        return backgroundColor == null ? this.catalog.getBackgroundColor() : backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void processWebzips() {
        // Horizontal, universal and vertical layers are all processed, not only those for the
        // current orientation, so every web zip item on the page is handled in one call.
        for(CatalogPageLayer layer : this.horizontalLayers) {
            processWebzips(layer);
        }
        for(CatalogPageLayer layer : this.universalLayers) {
            processWebzips(layer);
        }
        for(CatalogPageLayer layer : this.verticalLayers) {
            processWebzips(layer);
        }
    }

    private void processWebzips(CatalogPageLayer layer) {
        for(BasePageItem basePageItem : layer.getItems()) {
            // Only PageWebZipItem entries are unpacked; every other item type is skipped.
            if(basePageItem instanceof PageWebZipItem) {
                PageWebZipItem item = (PageWebZipItem) basePageItem;
                item.unzipIfNotExists();
            }
        }
    }

    public ArrayList<BaseCatalogAction> getActionsForCOIKey(String coiKey, Context context) {
        // Uses the same layer selection as getVoiceTriggerActions; an empty list is returned when
        // no action in the chosen set matches.
        return catalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE) ?
            getActionsForCOIKeyInLayers(coiKey, getUniversalLayers()) :
            (
                COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, this) ? getActionsForCOIKeyInLayers(coiKey, getHorizontalLayers()) :
                        getActionsForCOIKeyInLayers(coiKey, getVerticalLayers())
            );
    }


    private ArrayList<BaseCatalogAction> getActionsForCOIKeyInLayers(String coiKey, ArrayList<CatalogPageLayer> layers) {
        ArrayList<BaseCatalogAction> actionsFound = new ArrayList<>();
        for (CatalogPageLayer layer : layers) {
            for (BasePageItem pageItem : layer.getItems()) {
                for (ArrayList<BaseCatalogAction> actions : pageItem.getActionsForEvent().values()) {
                    for (BaseCatalogAction action : actions) {
                        // Matches coiKey exactly against each action's trigger keys. Matches from
                        // every item and event are collected in layer order, and duplicates are
                        // not removed.
                        if(action.getTriggerKeys().contains(coiKey)) {
                            actionsFound.add(action);
                        }
                    }
                }
            }
        }
        return actionsFound;
    }
}
