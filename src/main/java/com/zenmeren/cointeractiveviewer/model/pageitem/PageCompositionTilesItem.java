/*
 * Model of a tile grid. The row, column, tile-size and spacing fields are nullable Integers that
 * stay null until set. tiles is the pool every cell takes its tile from, and getTileWithCode
 * searches that pool in list order.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import java.util.ArrayList;

/**
 * A grid of rows x columns cells, each showing one of the tiles, which the reader changes.
 */
public class PageCompositionTilesItem extends BasePageItem {

	private Integer rows;
	private Integer columns;
	private Integer tileWidth;
	private Integer tileHeight;
	private Integer spacing;
	/**
	 * Created empty and handed out by reference through getTiles, which is how it gets filled,
	 * since there is no setter.
	 */
	private ArrayList<PageCompositionTilesTileItem> tiles = new ArrayList<PageCompositionTilesTileItem>();

	public Integer getRows() {
		return rows;
	}

	public void setRows(Integer rows) {
		this.rows = rows;
	}

	public Integer getColumns() {
		return columns;
	}

	public void setColumns(Integer columns) {
		this.columns = columns;
	}

	public Integer getTileWidth() {
		return tileWidth;
	}

	public void setTileWidth(Integer tileWidth) {
		this.tileWidth = tileWidth;
	}

	public Integer getTileHeight() {
		return tileHeight;
	}

	public void setTileHeight(Integer tileHeight) {
		this.tileHeight = tileHeight;
	}

	public Integer getSpacing() {
		return spacing;
	}

	public void setSpacing(Integer spacing) {
		this.spacing = spacing;
	}

	public ArrayList<PageCompositionTilesTileItem> getTiles() {
		return tiles;
	}

	/**
	 * The first tile with this code, or null.
	 */
	public PageCompositionTilesTileItem getTileWithCode(String code) {
		for (PageCompositionTilesTileItem tile : tiles) {
			// Tiles with a null code are skipped, so a null code argument never matches and the
			// method returns null. With duplicate codes the earlier tile wins.
			if (tile.getCode() != null && tile.getCode().equals(code))
				return tile;
		}
		return null;
	}
}
