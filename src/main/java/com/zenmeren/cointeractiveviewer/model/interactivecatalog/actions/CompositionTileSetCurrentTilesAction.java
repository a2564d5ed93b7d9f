package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Shows the tile tileCode in every cell of the composition item.
 */
public class CompositionTileSetCurrentTilesAction extends BaseCompositionTileCodeAction {
}
