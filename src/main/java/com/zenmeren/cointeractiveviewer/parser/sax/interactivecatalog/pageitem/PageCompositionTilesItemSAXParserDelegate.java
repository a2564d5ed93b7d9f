/*
 * Reads a CompositionTilesItem in two modes chosen by the tile field. Outside a compositionTile
 * element, the grid values are parsed as integers and other elements go to the common item
 * reading. Inside one, only code, path and default are read into the current tile. Tiles are
 * appended to the item when their start tag is seen, so the list follows document order.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesTileItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a CompositionTilesItem: rows, columns, tileWidth, tileHeight, spacing and its
 * compositionTile elements (code, path, default), in document order.
 */
public class PageCompositionTilesItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageCompositionTilesItem pageItem;
    /** The compositionTile being read, null outside one. */
    private PageCompositionTilesTileItem tile;

    public PageCompositionTilesItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageCompositionTilesItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("compositionTile")) {
            tile = new PageCompositionTilesTileItem();
            // As in the DOM parser, a tile without path still has an image container
            tile.setImageContainer(ImageContainer.getImageWithPath(null));
            pageItem.getTiles().add(tile);
        }
        else if (tile == null) {
            super.startElement(namespaceURI, localName, qName, atts);
        }
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // While a tile is open, end tags other than code, path, default and compositionTile are
        // dropped, and none of them reach the base.
        if (tile != null) {
            // Leaving tile mode here makes later rows, columns and item leaves go to the item
            // again.
            if (localName.equals("compositionTile"))
                tile = null;
            else if (localName.equals("code"))
                tile.setCode(text.toString());
            else if (localName.equals("path"))
                tile.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
            else if (localName.equals("default"))
                tile.setDefault(CatalogParserUtils.parseBoolean(text.toString()));
        }
        else if (localName.equals("rows")) {
            // Example: rows 3, columns 4 and tileWidth 100 are stored as given; no grid size is
            // checked against the number of tiles here.
            pageItem.setRows(CatalogParserUtils.parseInteger(text.toString()));
        }
        else if (localName.equals("columns")) {
            pageItem.setColumns(CatalogParserUtils.parseInteger(text.toString()));
        }
        else if (localName.equals("tileWidth")) {
            pageItem.setTileWidth(CatalogParserUtils.parseInteger(text.toString()));
        }
        else if (localName.equals("tileHeight")) {
            pageItem.setTileHeight(CatalogParserUtils.parseInteger(text.toString()));
        }
        else if (localName.equals("spacing")) {
            pageItem.setSpacing(CatalogParserUtils.parseInteger(text.toString()));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }
}
