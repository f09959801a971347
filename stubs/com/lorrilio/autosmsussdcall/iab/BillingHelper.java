package com.lorrilio.autosmsussdcall.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing service. It answers unpaid: setup works, the user owns no
 * product and a purchase never completes. Only a test's own call may add to ownedForTests.
 */
public class BillingHelper {
	/** Response of a purchase that was not paid. */
	public static final int RESPONSE_NOT_PAID = 6;

	/** Products that a test marks as owned; empty in every run of the app. */
	public static final Set<String> ownedForTests = new HashSet<String>();

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingResult(0, "Billing set up."));
	}

	public void queryInventoryAsync(InventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(0, "Inventory read."),
				new Inventory(new HashSet<String>(ownedForTests)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		listener.onPurchaseFinished(new BillingResult(RESPONSE_NOT_PAID,
				"Not paid: " + sku + " was not bought."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
