/*
 * populateAdapter copies library.getAllSubscriptions into the list that getCount, getItem and
 * getView read, so it has to run before display and after the subscriptions change. Each row's
 * click handler is rebound in getView from isValidNow at that moment, and the listener is read at
 * click time, so setListener can come after the rows exist.
 */
package com.zenmeren.cointeractiveviewer.menu.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.menu.listeners.ISubscriptionClickListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;

/**
 * Rows of the subscriptions menu: name, description and price, or "active" for a subscription
 * in force. The menu's list does not handle these clicks, so a tap on a row that can be bought
 * goes straight to the listener.
 */
public class MenuSuscriptionManagerAdapter extends BaseAdapter {

	private final Activity context;
	private final Library library;
	private final ArrayList<LibrarySubscription> subscriptions = new ArrayList<LibrarySubscription>();
	/**
	 * May be null; clicks are then ignored.
	 */
	private ISubscriptionClickListener listener;

	public MenuSuscriptionManagerAdapter(Activity context, Library library) {
		this.context = context;
		this.library = library;
	}

	public void setListener(ISubscriptionClickListener listener) {
		this.listener = listener;
	}

	public void populateAdapter() {
		subscriptions.clear();
		// Cleared first, so repeated calls do not duplicate rows; the order is the one
		// getAllSubscriptions gives.
		subscriptions.addAll(library.getAllSubscriptions());
	}

	@Override
	public int getCount() {
		return subscriptions.size();
	}

	@Override
	public Object getItem(int position) {
		return subscriptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_menu_subscription, parent, false);
			int textColor = library.getThemeToolbarTintSecondaryColor();
			((TextView) convertView.findViewById(R.id.menu_subscription_name)).setTextColor(textColor);
			((TextView) convertView.findViewById(R.id.menu_subscription_description)).setTextColor(textColor);
			((TextView) convertView.findViewById(R.id.menu_subscription_price)).setTextColor(library.getThemeToolbarTintColor());
		}
		// Final, so the click handler captures this row's subscription.
		final LibrarySubscription subscription = subscriptions.get(position);
		((TextView) convertView.findViewById(R.id.menu_subscription_name)).setText(StringUtils.getStringNullSafe(subscription.getName()));
		TextView description = convertView.findViewById(R.id.menu_subscription_description);
		description.setText(StringUtils.getStringNullSafe(subscription.getSubscriptionDescription()));
		// GONE collapses the row when there is no description.
		description.setVisibility(StringUtils.isEmpty(subscription.getSubscriptionDescription()) ? View.GONE : View.VISIBLE);
		// Read on every bind, so a subscription that lapses shows its price again once the list
		// redraws.
		boolean active = subscription.isValidNow();
		((TextView) convertView.findViewById(R.id.menu_subscription_price)).setText(active
				? I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCION_ACTIVA) : StringUtils.getStringNullSafe(subscription.getPriceString()));
		// Set to null for active rows because a recycled row may still hold the handler of a
		// purchasable one.
		convertView.setOnClickListener(active ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSubscriptionMenuClickListener(subscription);
				}
			}
		});
		return convertView;
	}
}
