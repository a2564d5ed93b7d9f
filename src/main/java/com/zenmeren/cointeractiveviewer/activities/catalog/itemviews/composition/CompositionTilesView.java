/*
 * Lays out a rows by columns grid of image cells at absolute positions inside the item's frame.
 * Every cell starts on the default tile, or on the first tile when none is marked default. Taps go
 * to each Cell, which reads the shared changeModeTile to decide between turning itself and taking
 * that tile. Tile bitmaps are decoded at tile size once per tile and kept in tileBitmaps for all
 * cells to share.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.composition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesTileItem;
import com.zenmeren.commons.utils.LogUtils;

import java.util.HashMap;

/**
 * Grid of rows x columns cells, all showing the default tile at first. In rotation mode (the
 * starting one) a tap turns the tapped cell a quarter clockwise; in tile mode a tap puts the chosen
 * tile in the cell. Actions switch the mode or fill every cell with one tile.
 */
public class CompositionTilesView extends AbsoluteLayout {

	private PageCompositionTilesItem pageCompositionTilesItem;
	/**
	 * The tile a tap puts in a cell, or null in rotation mode
	 */
	private PageCompositionTilesTileItem changeModeTile;
	/**
	 * Row-major: the cell at row r and column c is at index r * columns + c.
	 */
	private Cell[] cells;
	/**
	 * A null entry records a tile whose decode failed, so that tile is not tried again.
	 */
	private HashMap<PageCompositionTilesTileItem, Bitmap> tileBitmaps = new HashMap<PageCompositionTilesTileItem, Bitmap>();
	private int tileWidth;
	private int tileHeight;

	/**
	 * @param rectangle the frame of the item; it sets the tile size the item leaves out
	 */
	public CompositionTilesView(Context context, PageCompositionTilesItem pageCompositionTilesItem, Rectangle rectangle) {
		super(context);
		this.pageCompositionTilesItem = pageCompositionTilesItem;
		setBackgroundColor(Color.TRANSPARENT);

		// Counts missing or not positive fall back to 1 and spacing falls back to 0, so the grid
		// always has at least one cell.
		int rows = valueOrDefault(pageCompositionTilesItem.getRows(), 1);
		int columns = valueOrDefault(pageCompositionTilesItem.getColumns(), 1);
		int spacing = valueOrDefault(pageCompositionTilesItem.getSpacing(), 0);
		// A frame 310 wide with 3 columns and spacing 10 gives (310 - 20) / 3 = 96, using integer
		// division. valueOrDefault then keeps the result at least 1.
		tileWidth = valueOrDefault(pageCompositionTilesItem.getTileWidth(), (rectangle.getWidth() - spacing * (columns - 1)) / columns);
		tileHeight = valueOrDefault(pageCompositionTilesItem.getTileHeight(), (rectangle.getHeight() - spacing * (rows - 1)) / rows);

		PageCompositionTilesTileItem defaultTile = null;
		for (PageCompositionTilesTileItem tile : pageCompositionTilesItem.getTiles()) {
			if (tile.isDefault()) {
				defaultTile = tile;
				break;
			}
		}
		// With no tiles at all, defaultTile stays null and the cells start out empty.
		if (defaultTile == null && !pageCompositionTilesItem.getTiles().isEmpty())
			defaultTile = pageCompositionTilesItem.getTiles().get(0);

		cells = new Cell[rows * columns];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				Cell cell = new Cell(context);
				cells[row * columns + column] = cell;
				// Each cell sits at column * (tileWidth + spacing) and row * (tileHeight +
				// spacing). With 96 wide tiles and spacing 10, column 2 starts at x 212.
				addView(cell, new AbsoluteLayout.LayoutParams(tileWidth, tileHeight, column * (tileWidth + spacing), row * (tileHeight + spacing)));
				cell.setTile(defaultTile);
			}
		}
	}

	/**
	 * Returns the value when it is positive, else the default clamped to at least 1. So
	 * valueOrDefault(null, 0) is 1, not 0, and this holds for spacing too.
	 */
	private static int valueOrDefault(Integer value, int defaultValue) {
		return value != null && value > 0 ? value : Math.max(defaultValue, 1);
	}

	public PageCompositionTilesItem getPageCompositionTilesItem() {
		return pageCompositionTilesItem;
	}

	/**
	 * From now on a tap turns the tapped cell.
	 */
	public void setModeRotation() {
		changeModeTile = null;
	}

	/**
	 * From now on a tap puts this tile in the tapped cell.
	 */
	public void setChangeModeTileWithTile(PageCompositionTilesTileItem tile) {
		changeModeTile = tile;
	}

	/**
	 * Puts this tile, unturned, in every cell.
	 */
	public void setCurrentTiles(PageCompositionTilesTileItem tile) {
		for (Cell cell : cells)
			cell.setTile(tile);
	}

	/**
	 * containsKey rather than a null check, so a cached null for a failed tile returns at once.
	 */
	private Bitmap getTileBitmap(PageCompositionTilesTileItem tile) {
		if (!tileBitmaps.containsKey(tile)) {
			Bitmap bitmap = null;
			try {
				bitmap = tile.getImageContainer().getImageWithSize(tileWidth, tileHeight);
			} catch (Exception e) {
				LogUtils.e(e);
			}
			tileBitmaps.put(tile, bitmap);
		}
		return tileBitmaps.get(tile);
	}

	private class Cell extends ImageView implements View.OnClickListener {

		Cell(Context context) {
			super(context);
			setScaleType(ScaleType.FIT_XY);
			setPadding(0, 0, 0, 0);
			setOnClickListener(this);
		}

		/**
		 * Resets the turn, so a newly placed tile always starts upright.
		 */
		void setTile(PageCompositionTilesTileItem tile) {
			setRotation(0);
			setImageBitmap(tile != null ? getTileBitmap(tile) : null);
		}

		@Override
		public void onClick(View v) {
			// Tile mode puts the tile in upright; rotation mode adds 90 degrees about the cell's
			// pivot, cycling 0, 90, 180, 270, 0.
			if (changeModeTile != null)
				setTile(changeModeTile);
			else
				setRotation((getRotation() + 90) % 360);
		}
	}
}
