package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Shows the tile tileCode in every cell of the composition item.
 */
public class CompositionTileSetCurrentTilesAction extends BaseCatalogAction {

	private Long compositionTilesItemId;
	private String tileCode;

	public Long getCompositionTilesItemId() {
		return compositionTilesItemId;
	}

	public void setCompositionTilesItemId(Long compositionTilesItemId) {
		this.compositionTilesItemId = compositionTilesItemId;
	}

	public String getTileCode() {
		return tileCode;
	}

	public void setTileCode(String tileCode) {
		this.tileCode = tileCode;
	}
}
