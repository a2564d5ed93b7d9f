/*
 * Shows a login dialog with translated user and password labels, then reports the typed values or
 * a cancellation to the given listener. The dialog is kept in a field so dismissDialog can close
 * it later.
 */
package com.zenmeren.cointeractiveviewer.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.commons.i18n.I18nUtils;

public class LoginManager {

	/**
	 * Replaced on each showLogin call, so dismissDialog closes only the most recent dialog.
	 */
	private AlertDialog alertDialog;
	
	public LoginManager() { }
	
	public void showLogin(Context context, ILoginManagerListener listener) {

		LayoutInflater li = LayoutInflater.from(context);
		// No parent is given, because the dialog hosts this view through setView.
		View promptsView = li.inflate(R.layout.login_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);

		TextView userLabel = promptsView.findViewById(R.id.login_dialog_user_label);
		TextView passwordLabel = promptsView.findViewById(R.id.login_dialog_password_label);
		
		userLabel.setText(I18nUtils.getTranslatedResource(R.string.TR_USERNAME));
		passwordLabel.setText(I18nUtils.getTranslatedResource(R.string.TR_PASSWORD));
		
		final EditText userInput = promptsView.findViewById(R.id.login_dialog_user_edittext);
		final EditText passwordInput = promptsView.findViewById(R.id.login_dialog_password_edittext);

		// set dialog buttons
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ACEPTAR),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The text is read when the button is clicked and passed as typed,
								// so empty strings can reach the listener.
								listener.loginWithUsername(userInput.getText().toString(), passwordInput.getText().toString());
							}
						})
				.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								listener.loginCancelled();
							}
						});

		// Creamos y mostramos el diálogo
		alertDialog = alertDialogBuilder.create();
		// Since the dialog is not cancelable, back presses and outside taps leave it open. Only
		// the two buttons close it, after calling the listener.
		alertDialog.show();
		
	}
	
	public void dismissDialog() {
		// Requires an earlier showLogin call, since alertDialog is null until then.
		alertDialog.dismiss();
	}
	

}
