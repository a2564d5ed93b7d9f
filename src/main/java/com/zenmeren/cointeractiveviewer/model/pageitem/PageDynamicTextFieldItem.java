/*
 * Pairs a page item with the Variable whose value it displays and the TextStyle it is drawn with.
 * Both start null, and this class neither reads nor copies them.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.TextStyle;
import com.zenmeren.cointeractiveviewer.model.io.Variable;

/**
 * Text showing the current value of a variable.
 */
public class PageDynamicTextFieldItem extends BasePageItem {

	private Variable variable;
	private TextStyle textStyle;

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	public TextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(TextStyle textStyle) {
		this.textStyle = textStyle;
	}
}
