package com.lanrador.choicescript;

import android.content.Intent;

/**
 * Billing backend contract. FakeBilling is an implementation that reports every product as owned.
 */
interface IBilling {

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void forceRestoreTransactions();

    public abstract boolean alreadyRestoredTransactions();

    public abstract void maybeRestoreTransactions();

    /** Only checks billing support if it hasn't been checked yet. */
    public abstract void maybeCheckBillingSupported();

    public abstract boolean alreadyPurchased(String item);

    /** Returns the time of the last purchase change. */
    public abstract long getLastPurchaseChange();

    /**
     * productList is space-separated. Results come back through the activity's
     * checkPurchaseCallback, not as a return value.
     */
    public abstract void checkPurchase(String productList);

    public abstract String purchase(String item);

    /** Returns true if activity result handled. */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void getPrice(String product);

    public abstract void consumePurchaseForTesting(String product);

    public abstract void updateAdfree(boolean adFreeFromServer);

}
