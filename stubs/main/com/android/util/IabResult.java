/*
 * Stand-in for the in-app billing helper, not the real billing service: the outcome of one of
 * its operations. The helper answers unpaid, so a purchase always ends in a failed result.
 */
package com.android.util;

public class IabResult {
	private final boolean success;
	private final String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
