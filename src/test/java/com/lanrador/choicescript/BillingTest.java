/*
 * Drives Billing through the activity against a fake store. It checks that without a store nothing
 * is bought or offered, that Upgrade starts the buy flow, that owned products are restored at
 * start, and that prices come from the store. It also checks that the server's ad-free flag lasts
 * until sign-out. openStore must run before start, because binding happens while the activity
 * starts.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStore;
import com.lanrador.heroproject.HeroProject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends GameTest {
    @Test
    public void withNoStoreNothingIsBoughtOrOffered() {
        start();
        game.billing.checkPurchase("adfree");
        // With no store, the support check stored false, so the callback reports billingSupported
        // false.
        assertTrue(lastJs().contains("window.checkPurchaseCallback({\"billingSupported\":false,\"adfree\":false})"));
        assertTrue(bannerShown());
        // Upgrade is not offered when billing is unsupported.
        assertNull(item("Upgrade"));
        controller.pause().resume();
        // No upgrade nag is shown on resume either.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void upgradeBuysAdFreeThroughTheStoresBuyFlow() throws Exception {
        PlayStore store = openStore();
        store.sell("adfree", "$1.99");
        start();
        select("Upgrade");
        // Selecting Upgrade started the store's buy flow for a result, and its request code routes
        // the answer back.
        ShadowActivity.IntentSenderRequest buyFlow = shadowOf(game).getLastIntentSenderRequest();
        assertNotNull(buyFlow);
        // A cancelled flow buys nothing.
        game.onActivityResult(buyFlow.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(game.purchasedAdFree());

        // pay builds the result data the store returns for a completed purchase.
        game.onActivityResult(buyFlow.requestCode, Activity.RESULT_OK, store.pay("adfree"));
        assertTrue(lastJs().contains("window.purchaseCallback()"));
        assertTrue(game.purchasedAdFree());
        assertFalse(bannerShown());
        // Rebuilding the menu drops Upgrade now that adfree is owned.
        game.invalidateOptionsMenu();
        idle();
        assertNull(item("Upgrade"));
        // Two resume cycles after the purchase reload the page once, not on every resume.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, shadowOf(game.appView).getReloadInvocations());
    }

    @Test
    public void ownedProductsAreRestoredAtStartAndConsumedForTesting() throws Exception {
        PlayStore store = openStore();
        store.sell("adfree", "$1.99");
        // Paid before the app starts, so only the restore at start can find it.
        store.pay("adfree");
        start();
        assertTrue(game.purchasedAdFree());
        assertTrue(game.billing.alreadyRestoredTransactions());
        // Consuming removes the stored purchase and the banner comes back.
        game.billing.consumePurchaseForTesting("adfree");
        assertFalse(game.purchasedAdFree());
        assertTrue(bannerShown());
    }

    @Test
    public void priceComesFromTheStoreAndAdFreeFromThePageUntilSignOut() {
        openStore().sell("adfree", "$1.99");
        start();
        game.billing.getPrice("adfree");
        assertTrue(lastJs().contains("window.priceCallback(\"$1.99\")"));
        // A product the store does not sell still gets a callback, with an empty price.
        game.billing.getPrice("skiponce");
        assertTrue(lastJs().contains("window.priceCallback(\"\")"));

        ((FakeLocalStorage) bridge("androidStorage")).setItem("PSstorePSlogin", "true");
        // While logged in, the page's ad-free flag hides the banner; signing out brings the banner
        // back.
        game.billing.updateAdfree(true);
        assertFalse(bannerShown());
        game.invalidateOptionsMenu();
        idle();
        select("Sign Out");
        assertTrue(bannerShown());
    }

    @Test
    public void theNagOffersTheUpgradeOnResumeAtMostOnceInFiveMinutes() {
        openStore().sell("adfree", "$1.99");
        start();
        // The first resume with a purchasable upgrade shows the nag dialog; a second resume right
        // after shows no other.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** A game whose products list skiponce before its one real upgrade */
    public static class SkipOnceFirst extends HeroProject {
        /**
         * Only adfree is sold, so a started buy flow shows that Upgrade did not pick the first
         * listed product.
         */
        @Override
        public String[] knownProducts() {
            return new String[] {"skiponce", "adfree"};
        }
    }

    @Test
    public void upgradeBuysTheRealProductEvenWhenSkipOnceIsListedFirst() {
        openStore().sell("adfree", "$1.99");
        // Built without start, so controller stays unset and only game is used.
        game = Robolectric.buildActivity(SkipOnceFirst.class).setup().get();
        select("Upgrade");
        assertNotNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void amazonWithoutItsBillingClassStillStartsAndIsUnpaid() {
        // isAmazon is set before setup so that onCreate already takes that path; the test needs
        // only a started activity that reports no purchase.
        controller = Robolectric.buildActivity(HeroProject.class);
        ((ChoiceScriptActivity) controller.get()).isAmazon = true;
        game = controller.setup().get();
        assertFalse(game.purchasedAdFree());
    }
}
