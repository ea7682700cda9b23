package com.lanrador.heroproject;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches HeroProject under Robolectric, the app's host here, through its real lifecycle
 * (create, start, resume), and prints what the app logged and what its screen holds.
 * Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Set before create() so that what the app logs during onCreate is printed too.
        ShadowLog.stream = System.out;
        ActivityController<HeroProject> controller = Robolectric.buildActivity(HeroProject.class).create();
        HeroProject game = controller.get();
        WebView appView = game.findViewById(R.id.appView);
        System.out.println("Page loaded: " + shadowOf(appView).getLastLoadedUrl());
        for (String bridge : new String[]{"androidStorage", "adBridge", "flavor", "androidQueryString",
                "androidSound", "androidBilling", "urlSupport", "notificationBridge", "statsMode"}) {
            // A name the app never registered prints null.
            System.out.println("Bridge " + bridge + ": " + shadowOf(appView).getJavascriptInterface(bridge));
        }
        // visible() attaches the window; without it, isShown below reports hidden for every view.
        controller.start().resume().visible();
        System.out.println("Title: " + game.getActionBar().getTitle());
        // The cast holds because the appcompat Toolbar here extends the framework Toolbar.
        Menu menu = ((Toolbar) game.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // Robolectric loads no page, so this callback is invoked by hand with the game's own URL.
        shadowOf(appView).getWebViewClient().onPageFinished(appView, game.getUrl());
        System.out.println("Page finished: WebView " + (appView.isShown() ? "shown" : "hidden") + ", splash "
                + (game.findViewById(R.id.splashScreen).isShown() ? "shown" : "hidden"));
    }
}
