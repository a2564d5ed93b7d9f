/*
 * Holds the fields every action shares: the target item, an executed flag, animation settings, and
 * the key and voice triggers. convertKeyEventToCOIKey turns an Android KeyEvent into the same
 * names stored in triggerKeys, so matching a key to an action comes down to comparing strings.
 * Subclasses add only their own parameters.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * Something the viewer does when an item is touched, a page opens, a key is pressed or a sentence
 * is spoken. itemId names the page item the action works on, for the actions that work on one.
 */
public abstract class BaseCatalogAction {

	private Long itemId;
	/**
	 * Starts false; nothing in this class sets it.
	 */
	private boolean executed;
	private ActionAnimationType animationType;
	private Float animationDuration = 1f;
	private boolean animationRepeat;
	private Float animationAutoStart;
	/**
	 * Boxed so that "no auto trigger" (null) stays distinct from a delay of 0 seconds.
	 */
	private Float autoTriggerDelay;
	/**
	 * Both trigger lists start empty and are returned live by their getters, so entries are added
	 * in place.
	 */
	private ArrayList<String> triggerKeys = new ArrayList<String>();
	private ArrayList<String> triggerVoiceSentences = new ArrayList<String>();

	/**
	 * The name a catalog uses in triggerKey for this key: PLAY, STOP, PAUSE, PLAY_PAUSE, PREVIOUS,
	 * NEXT, LEFT, RIGHT, UP, DOWN, HOME, END, or the letter or digit itself. Null for other keys.
	 */
	public static String convertKeyEventToCOIKey(KeyEvent event) {
		if (event == null)
			return null;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			return "PLAY";
		case KeyEvent.KEYCODE_MEDIA_STOP:
			return "STOP";
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			return "PAUSE";
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		// The headset button gives the same name as the play/pause key, so one trigger covers
		// both.
		case KeyEvent.KEYCODE_HEADSETHOOK:
			return "PLAY_PAUSE";
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		// Rewind counts as PREVIOUS and fast forward as NEXT.
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			return "PREVIOUS";
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			return "NEXT";
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return "LEFT";
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return "RIGHT";
		case KeyEvent.KEYCODE_DPAD_UP:
			return "UP";
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return "DOWN";
		case KeyEvent.KEYCODE_MOVE_HOME:
			return "HOME";
		case KeyEvent.KEYCODE_MOVE_END:
			return "END";
		default:
			// Digit and letter key codes each form a contiguous range in KeyEvent. keyCodeToString
			// gives names such as "KEYCODE_7" or "KEYCODE_A", and cutting the prefix leaves "7" or
			// "A".
			if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					|| (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z))
				return KeyEvent.keyCodeToString(keyCode).substring("KEYCODE_".length());
			// Any other key, such as a volume key, has no catalog name.
			return null;
		}
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public boolean isExecuted() {
		return executed;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public ActionAnimationType getAnimationType() {
		return animationType;
	}

	public void setAnimationType(ActionAnimationType animationType) {
		this.animationType = animationType;
	}

	/**
	 * Seconds; 1 unless the catalog says otherwise.
	 */
	public Float getAnimationDuration() {
		return animationDuration;
	}

	public void setAnimationDuration(Float animationDuration) {
		this.animationDuration = animationDuration;
	}

	public boolean isAnimationRepeat() {
		return animationRepeat;
	}

	public void setAnimationRepeat(boolean animationRepeat) {
		this.animationRepeat = animationRepeat;
	}

	/**
	 * Non-null for an item action that also runs when its page opens.
	 */
	public Float getAnimationAutoStart() {
		return animationAutoStart;
	}

	public void setAnimationAutoStart(Float animationAutoStart) {
		this.animationAutoStart = animationAutoStart;
	}

	/**
	 * Seconds after the page opens at which an auto-trigger action runs; null for none.
	 */
	public Float getAutoTriggerDelay() {
		return autoTriggerDelay;
	}

	public void setAutoTriggerDelay(Float autoTriggerDelay) {
		this.autoTriggerDelay = autoTriggerDelay;
	}

	public ArrayList<String> getTriggerKeys() {
		return triggerKeys;
	}

	/**
	 * Upper-cased sentences that run the action when recognised by voice.
	 */
	public ArrayList<String> getTriggerVoiceSentences() {
		return triggerVoiceSentences;
	}
}
