/*
 * The constructor makes this the one active helper, releasing any previous helper, and registers
 * application lifecycle callbacks that react only to its own activity. startSpeechRecognition sets
 * the actions to match and starts a recognizer when none exists. Each result or error then
 * schedules restartRunnable, so listening runs as a loop of single recognition sessions. Pause
 * destroys the recognizer, resume starts a new one while actions remain, and destroy releases
 * everything and unregisters the callbacks. A missing RECORD_AUDIO permission is requested once.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice commands of the viewer: while the page shown has actions with trigger sentences, listens
 * continuously with the platform SpeechRecognizer and runs the actions whose sentence is heard.
 * Listening pauses with the activity and ends when it is destroyed. Used on the UI thread.
 */
public class CatalogViewerSpeechRecognitionHelper implements RecognitionListener {

	/**
	 * Identifies the RECORD_AUDIO request in the activity's permission result.
	 */
	private static final int PERMISSION_REQUEST_CODE = 4711;
	/**
	 * Static, so a new helper can find and release the one before it; one slot for all viewer
	 * activities.
	 */
	private static CatalogViewerSpeechRecognitionHelper activeHelper;

	private CatalogViewerActivity activity;
	private LibraryCatalog libraryCatalog;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<BaseCatalogAction> actions = new ArrayList<BaseCatalogAction>();
	private SpeechRecognizer speechRecognizer;
	/**
	 * Starts true; only the pause and resume callbacks change it.
	 */
	private boolean activityResumed = true;
	/**
	 * Set once, so the permission request is made at most once per helper.
	 */
	private boolean permissionRequested;

	/**
	 * Posted after each session ends. Every path that posts or releases removes it first, so at
	 * most one restart is waiting.
	 */
	private Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			startListening();
		}
	};

	private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(Activity a) {
			if (a == activity) {
				activityResumed = true;
				startListening();
			}
		}

		@Override
		public void onActivityPaused(Activity a) {
			if (a == activity) {
				activityResumed = false;
				// On pause the recognizer is destroyed, not just stopped; resume builds a new one.
				releaseRecognizer();
			}
		}

		@Override
		public void onActivityDestroyed(Activity a) {
			if (a == activity)
				release();
		}

		@Override
		public void onActivityCreated(Activity a, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		}
	};

	public CatalogViewerSpeechRecognitionHelper(CatalogViewerActivity activity, LibraryCatalog libraryCatalog) {
		this.activity = activity;
		this.libraryCatalog = libraryCatalog;
		// A reloaded library builds a new helper: the previous one must not keep listening.
		if (activeHelper != null)
			activeHelper.release();
		activeHelper = this;
		activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	/**
	 * Listens for the sentences of these actions, which replace the previous ones.
	 */
	public void startSpeechRecognition(ArrayList<BaseCatalogAction> actions) {
		// Copied, so later changes to the caller's list do not change what is matched.
		this.actions = new ArrayList<BaseCatalogAction>(actions);
		// When a recognizer is already running, no new session starts; the running session's
		// results are matched against the new list.
		if (speechRecognizer == null)
			startListening();
	}

	public void stopSpeechRecognition() {
		actions.clear();
		releaseRecognizer();
	}

	private void startListening() {
		handler.removeCallbacks(restartRunnable);
		// With no actions, or a paused or finishing activity, nothing starts and no restart is
		// scheduled.
		if (actions.isEmpty() || !activityResumed || activity.isFinishing())
			return;
		if (activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Asked once; the next page shown or resume starts listening once it is granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionRequested) {
				permissionRequested = true;
				activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
			}
			return;
		}
		// No retry is scheduled here, so listening stays off until the next resume or
		// startSpeechRecognition call.
		if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
			LogUtils.d("Speech recognition is not available on this device");
			return;
		}
		// Reused across sessions; only a pause or a release destroys it.
		if (speechRecognizer == null) {
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
			speechRecognizer.setRecognitionListener(this);
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLanguage());
		// Up to five candidates, which onResults tries in order.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
		speechRecognizer.startListening(intent);
	}

	private String getLanguage() {
		String language = null;
		if (libraryCatalog != null && libraryCatalog.getLibrary() != null)
			language = libraryCatalog.getLibrary().getCurrentLanguage();
		if (language == null)
			language = I18nUtils.getCurrentLanguage();
		// The library's current language comes first, then the app's current language, then the
		// device locale.
		return language != null ? language : Locale.getDefault().getLanguage();
	}

	private void releaseRecognizer() {
		handler.removeCallbacks(restartRunnable);
		if (speechRecognizer != null) {
			// cancel ends any running session before the recognizer is destroyed.
			speechRecognizer.cancel();
			speechRecognizer.destroy();
			speechRecognizer = null;
		}
	}

	private void release() {
		stopSpeechRecognition();
		activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		// The shared slot is cleared only while it still points here, so releasing an old helper
		// never clears its successor.
		if (activeHelper == this)
			activeHelper = null;
	}

	private void restartListening(long delayMillis) {
		handler.removeCallbacks(restartRunnable);
		// No restart when the recognizer is gone or there is nothing to match, so a pause or stop
		// ends the loop.
		if (speechRecognizer != null && !actions.isEmpty())
			handler.postDelayed(restartRunnable, delayMillis);
	}

	/**
	 * The best candidate that holds a trigger sentence runs every action with that sentence.
	 */
	@Override
	public void onResults(Bundle results) {
		ArrayList<String> candidates = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
		if (candidates != null) {
			for (String candidate : candidates) {
				// Candidates are upper-cased and trimmed, but sentences are compared as stored, so
				// only upper-case sentences can match. For example, the candidate "OPEN THE MAP
				// PLEASE" contains the sentence "OPEN THE MAP".
				ArrayList<BaseCatalogAction> matched = getActionsForCandidate(candidate.toUpperCase().trim());
				if (!matched.isEmpty()) {
					for (BaseCatalogAction action : matched) {
						activity.processAction(action);
					}
					// Only the first candidate with any match runs; later candidates are ignored
					// even when they match other actions.
					break;
				}
			}
		}
		// Listening starts again 100 ms later, whether or not anything matched.
		restartListening(100);
	}

	private ArrayList<BaseCatalogAction> getActionsForCandidate(String candidate) {
		ArrayList<BaseCatalogAction> matched = new ArrayList<BaseCatalogAction>();
		for (BaseCatalogAction action : actions) {
			if (action.getTriggerVoiceSentences() == null)
				continue;
			for (String sentence : action.getTriggerVoiceSentences()) {
				// Empty sentences are skipped, since every candidate contains them; one matching
				// sentence is enough for each action.
				if (sentence != null && sentence.length() > 0 && candidate.contains(sentence)) {
					matched.add(action);
					break;
				}
			}
		}
		return matched;
	}

	@Override
	public void onError(int error) {
		if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
			LogUtils.d("Speech recognition without RECORD_AUDIO permission");
			// No restart without the permission; the recognizer stays dropped until startListening
			// runs again.
			releaseRecognizer();
		} else if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
				|| error == SpeechRecognizer.ERROR_SERVER) {
			// Network and server errors wait 5 seconds before the next try.
			restartListening(5000);
		} else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT) {
			// A busy recognizer or a client error is cancelled first, then retried after 1 second.
			if (speechRecognizer != null)
				speechRecognizer.cancel();
			restartListening(1000);
		} else {
			// All other errors, such as no match or a speech timeout, restart after 100 ms.
			restartListening(100);
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
