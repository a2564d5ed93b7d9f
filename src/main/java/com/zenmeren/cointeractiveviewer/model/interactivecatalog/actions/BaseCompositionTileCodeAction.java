/*
 * Shared by the two tile actions. Both name their composition item through compositionTilesItemId,
 * a field separate from the inherited itemId, and give the tile code to use.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * An action that puts the tile tileCode in the composition item compositionTilesItemId.
 */
public abstract class BaseCompositionTileCodeAction extends BaseCatalogAction {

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
