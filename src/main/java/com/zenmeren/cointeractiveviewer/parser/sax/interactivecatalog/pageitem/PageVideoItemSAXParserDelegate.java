/*
 * Builds a PageVideoItem from SAX end tags. The video path becomes a File, the thumbnail path
 * becomes an ImageContainer, and the boolean flags, control style and ad tag URL are set from
 * element text. When the delegate is popped, an autoplay video also gets a PlayVideoAction
 * registered as an open-page action. setPageItem must be called before parsing starts.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayVideoAction;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageVideoItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.io.File;

import org.xml.sax.SAXException;

public class PageVideoItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageVideoItem pageItem;

    public PageVideoItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageVideoItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            // Unlike the other paths in these delegates, the video is wrapped in a File rather
            // than an ImageContainer.
            pageItem.setVideoFile(new File(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("thumbPath")) {
            pageItem.setThumbImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("autoPlay")) {
            // Only this flag decides whether beforePopDelegate adds the play action;
            // autoPlayAlways and fullScreen have no effect there.
            pageItem.setAutoPlay(Boolean.parseBoolean(text.toString()));
        }
        else if (localName.equals("autoPlayAlways")) {
            pageItem.setAutoPlayAlways(Boolean.parseBoolean(text.toString()));
        }
        else if (localName.equals("fullScreen")) {
            pageItem.setFullScreen(Boolean.parseBoolean(text.toString()));
        }
        else if (localName.equals("loop")) {
            pageItem.setLoop(Boolean.parseBoolean(text.toString()));
        }
        else if (localName.equals("controlsStyle")) {
            pageItem.setVideoControlsStyle(CatalogParserUtils.parseVideoControlsStyleType(text.toString()));
        }
        else if (localName.equals("adMobTagUrl")) {
            // The URL text is stored as parsed, without catalog path processing.
            pageItem.setAdMobTagUrl(text.toString());
        }
        else {
            super.endElement(uri, localName, qName);
        }

        text.setLength(0);
    }

    /**
     * The base beforePopDelegate runs first, and then autoPlay is checked on the fully parsed
     * item. The play action therefore uses the itemId the base delegate has set by then.
     */
    @Override
    public void beforePopDelegate() {
        super.beforePopDelegate();
        // Auto-playing videos start when the page opens
        if (pageItem.isAutoPlay()) {
            PlayVideoAction showVideoAction = new PlayVideoAction();
            showVideoAction.setItemId(pageItem.getItemId());
            addOpenPageAction(showVideoAction);
        }
    }
}
