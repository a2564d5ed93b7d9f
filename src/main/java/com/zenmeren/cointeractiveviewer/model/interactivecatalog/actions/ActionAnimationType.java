/*
 * An action's animationType starts null, so no constant here is a default.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * How a show/hide action animates its item: fade (EASE_OUT) or a flip around the vertical axis.
 */
public enum ActionAnimationType {
	EASE_OUT,
	FLIP_LEFT,
	FLIP_RIGHT
}
