/*
 * Keeps in-app purchases in step with the Play Store billing service. onStart binds to the
 * service, and the connection callback stores it and then runs any support check or restore that
 * was asked for before it arrived. Purchases are stored as flags and tokens in the purchases
 * preferences, and every change goes through record, which stamps lastPurchaseChange and has the
 * activity recompute its ads on the UI thread. Most answers reach the page as JavaScript callbacks
 * on the activity. The exception is purchase, which returns an error string or null and finishes
 * in handleActivityResult.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Purchases through the Play Store's in-app billing service (version 3). They are kept in the
 * preferences named after the parent activity, so that its secondary screens share them.
 */
public class Billing implements IBilling, ServiceConnection {
    /**
     * Request code of the buy flow; handleActivityResult claims only results that carry this code.
     */
    static final int PURCHASE_REQUEST = 10001;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    /**
     * This is the billing service's success code, not Activity.RESULT_OK, which
     * handleActivityResult checks separately for the flow's own result.
     */
    private static final int RESULT_OK = 0;
    /**
     * Preference key for the ad-free state the page reports through updateAdfree, kept apart from
     * the stored adfree product flag.
     */
    private static final String ADFREE_FROM_SERVER = "adfreeFromServer";

    private final ChoiceScriptActivity activity;
    /**
     * Holds each product's flag, its token under product + ".token", and lastPurchaseChange.
     */
    private final SharedPreferences purchases;
    /**
     * Shared settings, where this class writes only billingSupported.
     */
    private final SharedPreferences settings;

    /**
     * Null before connecting, when no store could be bound, and after a disconnect or onStop.
     */
    private IInAppBillingService service;
    private boolean bound;
    /** True once the store has answered the binding, with or without a service */
    private boolean connected;
    /**
     * Set when a support check was asked for before the connection; onServiceConnected runs it
     * then.
     */
    private boolean supportCheckWanted;
    /**
     * Limits the support check to one per Billing object, across stop and start.
     */
    private boolean supportChecked;
    /**
     * Set when a restore was asked for before the connection; onServiceConnected runs it then.
     */
    private boolean restoreWanted;
    /**
     * Set only by a successful restore; maybeRestoreTransactions does nothing once it is true.
     */
    private boolean restoredTransactions;

    public Billing(ChoiceScriptActivity activity, String choiceScriptParent) {
        this.activity = activity;
        purchases = activity.getSharedPreferences(choiceScriptParent, Context.MODE_PRIVATE);
        settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing on the device handles the intent.
        bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // No store on this device
            onServiceConnected(null, null);
        }
    }

    @Override
    public void onStop() {
        // Unbinding only when bound avoids the exception unbindService throws for a connection
        // that was never bound.
        if (bound) {
            activity.unbindService(this);
            bound = false;
        }
        service = null;
        // Clearing connected makes calls that arrive before the next onStart wait for the
        // connection again.
        connected = false;
    }

    @Override
    public void onDestroy() {
        // Same teardown as onStop; running both is harmless because of the bound check.
        onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface yields null for a null binder, so the no-store path ends with connected true
        // and service null, and pending calls then report billing as unsupported.
        service = IInAppBillingService.Stub.asInterface(binder);
        connected = true;
        // Runs the calls that came in before the connection; each one clears its own wanted flag,
        // since connected is now true.
        if (supportCheckWanted) maybeCheckBillingSupported();
        if (restoreWanted) forceRestoreTransactions();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // connected stays true, so later calls go straight through and find no service.
        service = null;
    }

    @Override
    public void maybeCheckBillingSupported() {
        // Remembers the request while unconnected, so that onServiceConnected can call back in.
        supportCheckWanted = !connected;
        if (!connected || supportChecked) return;
        supportChecked = true;
        boolean supported = false;
        try {
            supported = service != null
                    && service.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE) == RESULT_OK;
        } catch (Exception e) {
            Log.e(activity.LOG_TAG, "Couldn't check billing support", e);
        }
        // commit writes synchronously; checkPurchase reads this value, which stays false until a
        // check has run.
        settings.edit().putBoolean("billingSupported", supported).commit();
    }

    @Override
    public void forceRestoreTransactions() {
        // Same deferral as the support check: while unconnected, the restore waits for
        // onServiceConnected.
        restoreWanted = !connected;
        if (!connected) return;
        if (service == null) {
            activity.callback("restoreCallback", JSONObject.quote("Billing is not supported"));
            return;
        }
        try {
            Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, null);
            // A non-OK response is turned into an exception so the catch block reports it to the
            // page with its code.
            if (owned.getInt("RESPONSE_CODE") != RESULT_OK) {
                throw new IllegalStateException("Restore failed: " + owned.getInt("RESPONSE_CODE"));
            }
            // Every owned product is recorded; recordPurchase leaves products that are already
            // stored untouched.
            for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                recordPurchase(new JSONObject(data));
            }
            restoredTransactions = true;
            // A callback with no argument means success to the page; the failure paths pass a
            // quoted message.
            activity.callback("restoreCallback");
        } catch (Exception e) {
            Log.e(activity.LOG_TAG, "Couldn't restore transactions", e);
            activity.callback("restoreCallback", JSONObject.quote(e.getMessage()));
        }
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        return restoredTransactions;
    }

    @Override
    public void maybeRestoreTransactions() {
        if (!restoredTransactions) forceRestoreTransactions();
    }

    @Override
    public boolean alreadyPurchased(String product) {
        // Three sources count as owned: a stored purchase, the activity's pre-purchased list, and,
        // for adfree alone, the server flag.
        return purchases.getBoolean(product, false)
                || Arrays.asList(activity.prePurchasedProductList).contains(product)
                || ("adfree".equals(product) && purchases.getBoolean(ADFREE_FROM_SERVER, false));
    }

    @Override
    public long getLastPurchaseChange() {
        return purchases.getLong("lastPurchaseChange", 0);
    }

    @Override
    public void checkPurchase(String products) {
        // Builds a JSON object. For example, "adfree skiponce" with nothing bought and no support
        // check gives {"billingSupported":false,"adfree":false,"skiponce":false}.
        StringBuilder jsArg = new StringBuilder("{\"billingSupported\":")
                .append(settings.getBoolean("billingSupported", false));
        for (String product : products.split(" ")) {
            jsArg.append(",\"").append(product).append("\":").append(alreadyPurchased(product));
        }
        jsArg.append("}");
        activity.callback("checkPurchaseCallback", jsArg.toString());
    }

    @Override
    public String purchase(String product) {
        try {
            // Returns a message for the page instead of starting a flow; a null return means the
            // flow was started.
            if (service == null) return "Billing is not supported";
            Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), product, ITEM_TYPE, "");
            if (buy.getInt("RESPONSE_CODE") != RESULT_OK) {
                return "Purchase failed: " + buy.getInt("RESPONSE_CODE");
            }
            PendingIntent buyFlow = buy.getParcelable("BUY_INTENT");
            // The flow's result comes back under PURCHASE_REQUEST and is handled by
            // handleActivityResult.
            activity.startIntentSenderForResult(buyFlow.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
            return null;
        } catch (Exception e) {
            Log.e(activity.LOG_TAG, "Couldn't purchase " + product, e);
            return e.toString();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves other request codes to the caller; a cancelled or failed purchase
        // with this code is still claimed, but sends no callback.
        if (requestCode != PURCHASE_REQUEST) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == RESULT_OK) {
            try {
                // The purchase is stored, with its token, before the page is told, so a check run
                // from the callback already sees it.
                recordPurchase(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")));
                activity.callback("purchaseCallback");
            } catch (Exception e) {
                Log.e(activity.LOG_TAG, "Couldn't read the purchase", e);
            }
        }
        return true;
    }

    @Override
    public void getPrice(String product) {
        // Stays empty when there is no service, the call fails or the store lists no such product;
        // the callback is sent in every case, for example "" for an unsold product.
        String price = "";
        if (service != null) {
            try {
                Bundle skus = new Bundle();
                skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(product)));
                Bundle details = service.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE, skus);
                // Only the price of the last entry in the list is kept.
                for (String detail : details.getStringArrayList("DETAILS_LIST")) {
                    price = new JSONObject(detail).getString("price");
                }
            } catch (Exception e) {
                Log.e(activity.LOG_TAG, "Couldn't get the price of " + product, e);
            }
        }
        activity.callback("priceCallback", JSONObject.quote(price));
    }

    @Override
    public void consumePurchaseForTesting(String product) {
        if (service == null) return;
        try {
            // This is the token stored by recordPurchase, or null if the product was never
            // recorded here.
            String token = purchases.getString(product + ".token", null);
            if (service.consumePurchase(API_VERSION, activity.getPackageName(), token) == RESULT_OK) {
                // Removing the flag and token through record moves lastPurchaseChange and brings
                // the ads back.
                record(purchases.edit().remove(product).remove(product + ".token"));
            }
        } catch (Exception e) {
            Log.e(activity.LOG_TAG, "Couldn't consume " + product, e);
        }
    }

    @Override
    public void updateAdfree(boolean adFreeFromServer) {
        // Writing only when the value changes keeps lastPurchaseChange and the ad refresh for real
        // changes.
        if (purchases.getBoolean(ADFREE_FROM_SERVER, false) != adFreeFromServer) {
            record(purchases.edit().putBoolean(ADFREE_FROM_SERVER, adFreeFromServer));
        }
    }

    private void recordPurchase(JSONObject purchase) throws Exception {
        String product = purchase.getString("productId");
        // Skipping products already stored keeps repeated restores from moving lastPurchaseChange.
        if (!purchases.getBoolean(product, false)) {
            record(purchases.edit().putBoolean(product, true)
                    .putString(product + ".token", purchase.getString("purchaseToken")));
        }
    }

    /**
     * Commits a change of purchases, and shows or hides the ads to match
     */
    private void record(SharedPreferences.Editor change) {
        // The timestamp goes into the same commit as the change, so getLastPurchaseChange and the
        // flags move together.
        change.putLong("lastPurchaseChange", System.currentTimeMillis()).commit();
        // manageAdPurchase works on views, so it is posted to the UI thread, since these methods
        // may run on a JavaScript-interface thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.manageAdPurchase();
            }
        });
    }
}
