package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Puts the composition item in the mode that changes tiles to the tile tileCode.
 */
public class CompositionTileSetCurrentTileAction extends BaseCatalogAction {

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
