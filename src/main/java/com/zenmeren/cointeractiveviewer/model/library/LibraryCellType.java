/*
 * Plain constants with no fields or behaviour; the three values after DEFAULT name fuller and
 * fuller cell contents.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * What a catalog cell of the library grid or single view shows, as chosen for each orientation
 * by the library's visual template. DEFAULT: the full cell.
 */
public enum LibraryCellType {
	DEFAULT, COVER_ONLY, COVER_AND_TITLE, COVER_TITLE_AND_DESCRIPTION
}
