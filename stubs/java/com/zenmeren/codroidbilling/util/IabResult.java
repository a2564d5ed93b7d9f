// Stand-in for the in-app billing (Play Billing v3) helper package: see IabHelper.
package com.zenmeren.codroidbilling.util;

/**
 * Outcome of a store operation: a store response code (0 is success) and a message.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// Kept as given, unlike the helper's IabResult, which appends a description of the
		// response code.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
