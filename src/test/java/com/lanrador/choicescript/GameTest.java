/*
 * Shared base of the game tests. It provides helpers that start the activity, reach its bridges
 * and menu, read what it sent to the page and attach a fake store. Tests read state straight from
 * the activity's views and preferences under Robolectric.
 */
package com.lanrador.choicescript;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.android.vending.billing.PlayStore;
import com.lanrador.heroproject.HeroProject;
import com.lanrador.heroproject.R;
import com.mopub.mobileads.MoPubView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts HeroProject as the app does, and plays the page's part: it calls the bridges and reads the
 * callbacks from the "javascript:" URLs that the WebView is asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Null unless start set it; tests that build their own activity set only game.
     */
    ActivityController<HeroProject> controller;
    ChoiceScriptActivity game;

    /**
     * setup runs create, start, postCreate, resume and visible, as a real launch would.
     */
    ChoiceScriptActivity start() {
        controller = Robolectric.buildActivity(HeroProject.class).setup();
        game = controller.get();
        return game;
    }

    /**
     * Returns the object registered under that name as a JavaScript interface, or null.
     */
    Object bridge(String name) {
        return shadowOf(game.appView).getJavascriptInterface(name);
    }

    /**
     * Callbacks show up here as javascript: URLs, so only the latest one can be checked.
     */
    String lastJs() {
        return shadowOf(game.appView).getLastLoadedUrl();
    }

    Menu menu() {
        return ((Toolbar) game.findViewById(R.id.my_toolbar)).getMenu();
    }

    /**
     * Matches the title exactly; a null result for an item that is not shown lets tests check that
     * it is hidden.
     */
    MenuItem item(String title) {
        for (int i = 0; i < menu().size(); i++) {
            if (title.contentEquals(menu().getItem(i).getTitle())) return menu().getItem(i);
        }
        return null;
    }

    void select(String title) {
        // Idling runs what the item posted to the main looper, such as dialogs and page calls.
        game.onOptionsItemSelected(item(title));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean bannerShown() {
        ViewGroup layout = game.findViewById(R.id.mainLayout);
        // The banner, when shown, is the last child of the main layout.
        return layout.getChildAt(layout.getChildCount() - 1) instanceof MoPubView;
    }

    /** A Play Store that the app reaches when it binds to the billing service */
    static PlayStore openStore() {
        // Must be called before start, since the activity binds while it starts.
        PlayStore store = new PlayStore(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // From here on, every bind with the billing intent connects to this store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Store"), store);
        return store;
    }
}
