package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Puts the composition item in the mode that changes tiles to the tile tileCode.
 */
public class CompositionTileSetCurrentTileAction extends BaseCompositionTileCodeAction {
}
