/*
 * Stands in for a real billing back end so the game runs without a store. Lifecycle, restore,
 * price and consume calls do nothing, and every ownership query succeeds. checkPurchase answers
 * the JavaScript side through the activity callback, which is the only part of the class that
 * holds state.
 */
package com.lanrador.choicescript;

import android.content.Intent;

/**
* Fake implementation of {@link IBilling} that treats every product as already purchased.
*/
public class FakeBilling implements IBilling {
    private final ChoiceScriptActivity activity;

    public FakeBilling(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void forceRestoreTransactions() {}

    @Override
    public boolean alreadyRestoredTransactions() {
        return true;
    }

    @Override
    public void maybeRestoreTransactions() {}

    @Override
    public void maybeCheckBillingSupported() {}

    @Override
    public boolean alreadyPurchased(String product) {
        return true;
    }

    @Override
    public long getLastPurchaseChange() {
        // There is never a purchase change to report, so this stays fixed at zero.
        return 0;
    }

    @Override
    public void checkPurchase(String products) {
        // Builds a JSON object by hand, e.g. products "a b" becomes
        // {"billingSupported":false,"a":true,"b":true} and is passed to checkPurchaseCallback.
        StringBuilder jsArg = new StringBuilder("{\"billingSupported\":false");
        for (String product : products.split(" ")) {
            jsArg.append(",\"").append(product).append("\":true");
        }
        jsArg.append("}");
        activity.callback("checkPurchaseCallback", jsArg.toString());
    }

    @Override
    public String purchase(String product) {
        return null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void getPrice(String product) {}

    @Override
    public void consumePurchaseForTesting(String product) {}

    @Override
    public void updateAdfree(boolean override) {}
}
