package com.lorrilio.autosmsussdcall.iab;

/**
 * Part of the billing stand-in: the outcome of one billing call, 0 for success.
 */
public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}
}
