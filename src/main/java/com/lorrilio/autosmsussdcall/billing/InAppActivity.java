/*
 * Runs a single purchase of the pro product. On creation it sets up a BillingHelper and, once
 * setup succeeds, queries what the user already owns. If either pro product is owned, it records
 * pro status and closes; otherwise it launches the purchase flow for the regular or discounted
 * product, chosen by the "discount" intent extra. The purchase result comes back through
 * onActivityResult into the helper, which then calls purchaseListener. Every failure shows a
 * dialog whose OK button finishes the activity, and onDestroy disposes and nulls the helper so the
 * listeners' null checks drop late callbacks.
 */
package com.lorrilio.autosmsussdcall.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ProductIds;
import com.lorrilio.autosmsussdcall.iab.BillingHelper;
import com.lorrilio.autosmsussdcall.iab.BillingResult;
import com.lorrilio.autosmsussdcall.iab.Inventory;
import com.lorrilio.autosmsussdcall.iab.Purchase;
import com.lorrilio.autosmsussdcall.ScheduleUtils;
import com.lorrilio.shared.packetreg.AppVersionManager;

public class InAppActivity extends Activity {

    /**
     * Static, and overwritten by each onCreate, so it points to the most recently created
     * instance; the listeners use it for toasts and setProStatus.
     */
    private static Activity activity;
    private BillingHelper billingHelper;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Picks PRO_DISC over PRO in the inventory listener; it defaults to false when the launching
     * intent has no "discount" extra.
     */
    private boolean discountPurchase = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is null after onDestroy, and then the result is dropped rather than passed to
        // super.
        if (billingHelper == null) {
            return;
        }
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);
        activity = this;
        dialogBuilder = new AlertDialog.Builder(activity);
        discountPurchase = getIntent().getBooleanExtra("discount", false);

        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // The helper is kept in a field so onActivityResult can route the purchase result to it
        // and onDestroy can dispose it.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);

        // Setup finishes asynchronously, so the inventory query is issued only from its success
        // branch.
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    dialogBuilder.setMessage(getResources().getString(R.string.msg_in_app_unavailable));
                    dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    dialogBuilder.create().show();
                }
                else {
                    // The activity may have been destroyed, and the helper nulled, before setup
                    // reported back.
                    if (billingHelper != null) {
                        billingHelper.queryInventoryAsync(inventoryListener);
                    }
                }
            }
        });
    }

    /**
     * Initialised as a field when the object is constructed, before onCreate, so it already exists
     * when the setup callback passes it to the query.
     */
    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                dialogBuilder.setMessage(getResources().getString(R.string.msg_try_again));
                dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialogBuilder.create().show();
            }
            else {
                // Owning either product counts as pro, and the flag is also written when it is
                // false, so a stored pro status is cleared when neither product is found.
                boolean isBill = inventory.hasPurchase(ProductIds.PRO) || inventory.hasPurchase(ProductIds.PRO_DISC);
                AppVersionManager.setProStatus(isBill, activity);

                if (isBill) {
                    finish();
                }
                else {
                    String productId = discountPurchase ? ProductIds.PRO_DISC : ProductIds.PRO;
                    // The purchase flow reports back through onActivityResult, which hands the
                    // result to the helper and then on to purchaseListener.
                    billingHelper.launchPurchaseFlow(InAppActivity.this, productId, 10001, purchaseListener);
                }
            }
        }
    };

    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                // A response of -1005 shows only a toast and closes the activity; any other
                // failure shows the helper's message in a dialog.
                if (result.getResponse() == -1005) {
                    ScheduleUtils.showToast(activity, getResources().getString(R.string.msg_in_app_cancel));
                    finish();
                }
                else {
                    // The same builder is reused for every dialog, so this title stays set on any
                    // dialog built from it afterwards.
                    dialogBuilder.setTitle(getResources().getString(R.string.msg_in_app_error));
                    dialogBuilder.setMessage(result.getMessage());
                    dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
            else {
                String productId = purchase.getSku();
                // A successful purchase of any other product id leaves pro status unchanged, shows
                // no dialog and keeps the activity open.
                if (productId.equals(ProductIds.PRO_DISC) || productId.equals(ProductIds.PRO)) {
                    AppVersionManager.setProStatus(true, activity);
                    dialogBuilder.setMessage(getResources().getString(R.string.msg_in_app_success));
                    dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            // Nulling the field is what the early returns in onActivityResult and both listeners
            // test for.
            billingHelper = null;
        }
    }
}
