/*
 * Stand-in for the in-app billing helper, not the real billing service: the error of a failed
 * operation, such as consuming an item that was not bought. The helper answers unpaid.
 */
package com.android.util;

public class IabException extends Exception {
	public IabException(String message) {
		super(message);
	}
}
