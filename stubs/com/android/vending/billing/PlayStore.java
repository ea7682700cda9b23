/*
 * Keeps prices and purchases in two in-memory maps. getBuyIntent() refuses unknown or owned
 * products, pay() records a purchase, and consumePurchase() removes it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, which can't be had here. It sells what it is
 * told to sell and owns nothing: only pay(), the buyer's own step in the buy flow, gives it a purchase.
 */
public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices = new HashMap<>();
    /** Purchase data of each owned product */
    private final Map<String, String> owned = new HashMap<>();

    public PlayStore(Context context) {
        this.context = context;
    }

    public void sell(String sku, String price) {
        prices.put(sku, price);
    }

    /**
     * The buyer pays for a product in the buy flow.
     *
     * @return the result that the buy flow hands back to the app
     */
    public Intent pay(String sku) throws JSONException {
        String data = new JSONObject().put("productId", sku).put("purchaseToken", "token:" + sku).toString();
        owned.put(sku, data);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("price", prices.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        Intent buyFlow = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyFlow, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        // The real service also returns INAPP_DATA_SIGNATURE_LIST; this stub gives no signatures,
        // here or in pay().
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // This reads the product id back from the "token:" tokens that pay() makes; real tokens
        // are opaque.
        String sku = purchaseToken.substring(purchaseToken.indexOf(':') + 1);
        return owned.remove(sku) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
