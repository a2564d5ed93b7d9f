/*
 * Reads the AudioItem leaves on top of the common item fields. The audio path becomes a File and
 * the play and stop image paths become ImageContainers, all resolved against the catalog; the
 * three flags are parsed as booleans. When the delegate is popped, it also queues a
 * PlayAudioAction for page open if autoPlay is set.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayAudioAction;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAudioItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.io.File;

import org.xml.sax.SAXException;

/**
 * Reads an AudioItem: the audio file, play and stop images, autoPlay, loop and stopOnPageTurn
 * (model defaults when missing, as in the DOM parser).
 */
public class PageAudioItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageAudioItem pageItem;

    public PageAudioItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageAudioItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            // The path text is passed through processPathInCatalog before the File is made.
            pageItem.setAudioFile(new File(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("playImagePath")) {
            pageItem.setImagePlayContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("stopImagePath")) {
            pageItem.setImageStopContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("autoPlay")) {
            pageItem.setAutoPlay(CatalogParserUtils.parseBoolean(text.toString()));
        }
        else if (localName.equals("loop")) {
            pageItem.setLoop(CatalogParserUtils.parseBoolean(text.toString()));
        }
        else if (localName.equals("stopOnPageTurn")) {
            pageItem.setStopOnPageTurn(CatalogParserUtils.parseBoolean(text.toString()));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }

    /**
     * An auto-playing audio starts when the page opens; one that goes on across page turns only
     * if it is not playing already.
     */
    @Override
    public void beforePopDelegate() {
        // The base runs first, so the item is registered and any auto-started touch actions are
        // queued before the play action.
        super.beforePopDelegate();
        if (pageItem.isAutoPlay()) {
            PlayAudioAction playAudioAction = new PlayAudioAction();
            // The action refers to the item by its itemId, not by the object.
            playAudioAction.setItemId(pageItem.getItemId());
            // Example: autoPlay true with stopOnPageTurn false gives a PlayAudioAction with
            // playOnlyIfStopped true; with stopOnPageTurn true, the flag is left unset.
            if (!pageItem.isStopOnPageTurn())
                playAudioAction.setPlayOnlyIfStopped(true);
            addOpenPageAction(playAudioAction);
        }
    }
}
