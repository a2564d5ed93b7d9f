/*
 * Names its composition item through its own compositionTilesItemId, like the tile-code actions,
 * but extends BaseCatalogAction directly and carries no tile code.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Puts the composition item in the mode that rotates tiles.
 */
public class CompositionTileChangeModeRotationAction extends BaseCatalogAction {

	private Long compositionTilesItemId;

	public Long getCompositionTilesItemId() {
		return compositionTilesItemId;
	}

	public void setCompositionTilesItemId(Long compositionTilesItemId) {
		this.compositionTilesItemId = compositionTilesItemId;
	}
}
