/*
 * Settings screen for the local sync server and for device linking. onCreate shows the device's IP
 * address and the server's default port, binds a switch that starts or stops the application's
 * sync server and saves that choice for auto-start, and offers a QR scan button. The scan result
 * returns through onActivityResult, which sends any code containing "add-device" to
 * AddDeviceService. Its callbacks are posted to the UI thread through a Handler, where they close
 * the progress dialog and report the outcome. The show, change and hide helpers share a single
 * ProgressDialog field.
 */
package com.zenmeren.cointeractiveviewer.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.cointeractiveviewer.webservice.adddevice.AddDeviceService;
import com.zenmeren.cointeractiveviewer.webservice.adddevice.IAddDeviceResultListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;

public class SettingsActivity extends ActionBarBaseActivity {

	/**
	 * Request code that onActivityResult matches to recognise the scanner's result.
	 */
	protected static final int REQUEST_CODE_SCAN_ORIGEN = 101;

	/**
	 * At most one progress dialog is tracked; each show helper dismisses the existing one before
	 * creating another.
	 */
	private ProgressDialog currentDialog;

	/**
	 * Built during construction on the main thread, so runnables posted to it run there, whichever
	 * thread posts them.
	 */
	private Handler handler = new Handler();
	
	private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_manager);
		// Declared final so the switch listener can capture it.
		final COInteractiveSyncServer syncServer = COInteractiveViewerApplication.getInstance().getSyncServer();

		// Ocultamos el action bar pues en esta ventana no la queremos
		this.hideActionBar();

		TextView title = findViewById(R.id.settings_manager_title);
		title.setText(I18nUtils.getTranslatedResource(R.string.TR_SERVIDOR_SINCRONIZACION_TITLE));

		TextView description = findViewById(R.id.settings_manager_description);
		// The format string receives the local IP address and the server's default port, in that
		// order.
		description.setText(String.format(I18nUtils.getTranslatedResourceForFormat(R.string.TR_SERVIDOR_SINCRONIZACION_SUBTITLE), NetworkUtils.getLocalIpAddress(), syncServer.getDefaultPort()));

		TextView scanButton = findViewById(R.id.settings_manager_scan_button);
		scanButton.setText(I18nUtils.getTranslatedResource(R.string.TR_SCAN_QR_ADD_DEVICE));
		scanButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hacemos un scaner QR para lanzar la orden de vincular
				// dispositivos.
				Intent intent = new Intent(SettingsActivity.this, CaptureActivity.class);
				// The action and extras set up the ZXing capture screen to scan QR codes, with an
				// empty instructions message.
				intent.setAction("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				intent.putExtra("INSTRUCTIONS_MESSAGE", "");
				startActivityForResult(intent, REQUEST_CODE_SCAN_ORIGEN);
			}

		});

		SwitchCompat switchCompat = findViewById(R.id.settings_manager_switch);
		// The starting switch state follows whether the server is running right now, not the saved
		// auto-start flag.
		switchCompat.setChecked(syncServer.isAlive());
		switchCompat.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The auto-start flag is set only after start returns without throwing.
					try {
						syncServer.start();
						
						COInteractiveViewerApplicationCache.getInstance().setAutoStartSyncServer(true);
					} catch (IOException e) {
						// Unchecking the switch fires this listener again with false, so a failed
						// start also runs stop and clears the auto-start flag.
						e.printStackTrace();
						((SwitchCompat) buttonView).setChecked(false);
					}
				} else {
					syncServer.stop();
					
					COInteractiveViewerApplicationCache.getInstance().setAutoStartSyncServer(false);
				}
			}
		});
		
		// Created here but registered only in onResume.
		deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans and results for any other request code are ignored.
		if (requestCode == REQUEST_CODE_SCAN_ORIGEN && resultCode == RESULT_OK) {
			String contents = data.getStringExtra("SCAN_RESULT");

			// Only text containing "add-device" is sent on, and the whole scanned string is passed
			// to the service.
			if (contents.contains("add-device")) {
				showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_LINKING_DEVICE));
				AddDeviceService addDeviceService = new AddDeviceService();
				addDeviceService.addDevice(contents, new IAddDeviceResultListener() {

					@Override
					public void errorAddingDevice() {
						// Both callbacks post to the handler so that dialog and toast work runs on
						// the UI thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								hideProgressDialog();
								showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_LINKING_DEVICE));
							}
						});
					}

					@Override
					public void deviceAdded() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								hideProgressDialog();

								Toast.makeText(SettingsActivity.this, I18nUtils.getTranslatedResource(R.string.TR_DEVICE_LINKED), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			} else {
				Toast.makeText(this, I18nUtils.getTranslatedResource(R.string.TR_QR_INCORRECTO), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Modal error dialog; the OK button has no listener, so it only dismisses the dialog.
	 */
	protected void showErrorMessage(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(I18nUtils.getTranslatedResource(R.string.error));

		dialogBuilder.setMessage(message);

		dialogBuilder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.ok), null);

		dialogBuilder.show();
	}

	/**
	 * Indeterminate dialog with an empty title that the user can cancel with the back key.
	 */
	protected void showProgressDialog(String message) {
		if (currentDialog != null) {
			this.hideProgressDialog();
		}

		currentDialog = ProgressDialog.show(this, "", message, true);
		currentDialog.setCancelable(true);
	}

	protected void showProgressDialog(String message, boolean cancelable) {
		if (currentDialog != null) {
			this.hideProgressDialog();
		}

		currentDialog = ProgressDialog.show(this, "", message, true);
		currentDialog.setCancelable(cancelable);
	}

	/**
	 * Determinate variant where progress is a fraction scaled to 0–100; for example, 0.374 becomes
	 * Math.round(37.4) = 37.
	 */
	protected void showProgressDialog(String message, float progress) {
		if (currentDialog != null) {
			this.hideProgressDialog();
		}

		currentDialog = ProgressDialog.show(this, "", message, false);
		currentDialog.setCancelable(true);

		currentDialog.setMax(100);

		currentDialog.setProgress(Math.round(progress * 100));
	}

	/**
	 * Creates a determinate dialog if none exists; otherwise it updates the message and progress
	 * of the current one in place.
	 */
	protected void changeProgressDialogProgress(String message, float progress) {
		if (currentDialog == null) {
			this.showProgressDialog(message, progress);
		} else {
			currentDialog.setMessage(message);

			currentDialog.setProgress(Math.round(progress * 100));
		}
	}

	/**
	 * Any exception from dismiss is swallowed and the field is cleared either way, so the next
	 * show starts fresh.
	 */
	protected void hideProgressDialog() {
		if (currentDialog != null) {
			try {
				currentDialog.dismiss();
			} catch (Exception e) {
				;
			}

			currentDialog = null;
		}
	}
	
	@Override
	public Library getCurrentLibrary() {
		// Returns null because this screen is not tied to a library.
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause means device commands are handled only
		// while this screen is in the foreground.
		deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();
		
		COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("CONFIGURATION");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();
	}
}
