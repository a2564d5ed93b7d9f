/*
 * Closed set of eight catalog kinds, several of them folder kinds.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public enum CatalogType {
    PDF, VIDEO, INTERACTIVE, INTERACTIVE_PACKAGE, INTELLIGENT_FOLDER, FOLDER, GO_UP_FOLDER, OTHER
}
