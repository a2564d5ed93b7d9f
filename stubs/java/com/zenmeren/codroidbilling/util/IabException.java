// Stand-in for the in-app billing (Play Billing v3) helper package: see IabHelper.
package com.zenmeren.codroidbilling.util;

/**
 * A store operation that failed, with its result.
 */
public class IabException extends Exception {

	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
