/*
 * Connects a page item's variable to a TextView. The constructor applies the item's text style,
 * then registers with the IOManager singleton when the variable is known. Value changes arrive in
 * variableValueChanged from any thread and are posted to the view's thread before setText.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.dynamictextfield;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.io.IOVariableListener;
import com.zenmeren.cointeractiveviewer.model.TextStyle;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageDynamicTextFieldItem;
import com.zenmeren.commons.utils.LogUtils;

/**
 * Text that shows the current value of the item's variable, styled by the item's text style. The
 * view registers itself with the IO manager for that variable (the renderer only unregisters it),
 * so it gets the value pushed after the page is rendered and every later change.
 */
public class PageDynamicTextFieldView extends TextView implements IOVariableListener {

	private PageDynamicTextFieldItem pageDynamicTextFieldItem;

	public PageDynamicTextFieldView(Context context, PageDynamicTextFieldItem pageDynamicTextFieldItem) {
		super(context);
		this.pageDynamicTextFieldItem = pageDynamicTextFieldItem;
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
		// Runs before registration, so the style is already set when the first value arrives.
		applyTextStyle(pageDynamicTextFieldItem.getTextStyle());

		// A variable name that did not resolve when the page was parsed leaves the field empty.
		if (getVariable() != null)
			IOManager.getInstance().registerListenerForVariable(this, getVariable());
	}

	/**
	 * A null style leaves the TextView defaults. Each attribute that is null keeps its default as
	 * well.
	 */
	private void applyTextStyle(TextStyle textStyle) {
		if (textStyle == null)
			return;

		int style = Typeface.NORMAL;
		if (TextStyle.TextVariant.BOLD_ITALIC.equals(textStyle.getTextVariant()))
			style = Typeface.BOLD_ITALIC;
		else if (TextStyle.TextVariant.BOLD.equals(textStyle.getTextVariant()))
			style = Typeface.BOLD;
		else if (TextStyle.TextVariant.ITALIC.equals(textStyle.getTextVariant()))
			style = Typeface.ITALIC;
		// A named font is created in the chosen style; without a name, the default typeface in
		// that style is used.
		setTypeface(textStyle.getFontName() != null ? Typeface.create(textStyle.getFontName(), style) : Typeface.defaultFromStyle(style));

		// The size is in page pixels, scaled like the rest of the page.
		if (textStyle.getTextSize() != null)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getTextSize() * pageDynamicTextFieldItem.getScale());

		// A colour string that Color.parseColor rejects is logged and leaves the current text
		// colour.
		if (textStyle.getTextColor() != null) {
			try {
				setTextColor(Color.parseColor(textStyle.getTextColor()));
			} catch (IllegalArgumentException e) {
				LogUtils.e(e);
			}
		}

		// Text is always top-aligned; only the horizontal side changes, and any value other than
		// CENTER or RIGHT aligns left.
		if (TextStyle.TextAlignment.CENTER.equals(textStyle.getTextAlignment()))
			setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		else if (TextStyle.TextAlignment.RIGHT.equals(textStyle.getTextAlignment()))
			setGravity(Gravity.RIGHT | Gravity.TOP);
		else
			setGravity(Gravity.LEFT | Gravity.TOP);
	}

	@Override
	public Variable getVariable() {
		return pageDynamicTextFieldItem.getVariable();
	}

	/**
	 * May be called from outside the UI thread, which is why the text change is posted to the
	 * view.
	 */
	@Override
	public void variableValueChanged(Variable variable, final String newValue, CatalogPage catalogPage) {
		post(new Runnable() {
			@Override
			public void run() {
				// A null value clears the text instead of showing "null".
				setText(newValue != null ? newValue : "");
			}
		});
	}
}
