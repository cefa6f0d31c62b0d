/*
 * Wraps a billing response code with its message; isSuccess compares the code against IabHelper's
 * OK constant, and toString puts both into one line for logging.
 */
package com.zenvevia.amp.lib.billing;

/**
 * The outcome of a call to the store's billing service: a response code (0 is success) and a
 * message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
