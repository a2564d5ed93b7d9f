/*
 * Immutable value made only through its two factories, so a success always has a null message and
 * an error may carry one or not.
 */
package com.zenmeren.cointeractiveviewer.webservice.adddevice;

/**
 * Reply of the add-device call: success, or an error with an optional message.
 */
public class AddDeviceResult {

	private final boolean success;
	private final String message;

	private AddDeviceResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static AddDeviceResult createSuccessResult() {
		return new AddDeviceResult(true, null);
	}

	/**
	 * message may be null; the parser passes null for a missing or empty message.
	 */
	public static AddDeviceResult createErrorResultWithMessage(String message) {
		return new AddDeviceResult(false, message);
	}

	public boolean isSuccess() {
		return this.success;
	}

	public String getMessage() {
		return this.message;
	}
}
