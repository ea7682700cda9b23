/*
 * Checks the game screen as a player meets it: page loading, the JavaScript bridges, save storage,
 * the menu and its actions, stats mode, link handling, sounds and alerts. Each test starts the
 * activity through GameTest and drives it through menu items, bridges or the WebView's clients.
 * Results are read from the last loaded URL, started intents, dialogs and preferences.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.lanrador.heroproject.HeroProject;
import com.lanrador.heroproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameScreenTest extends GameTest {
    @Test
    public void startLoadsTheGamePageWithItsBridgesAndShowsItWhenFinished() {
        // Only created, not started, so the last loaded URL is still the page itself rather than a
        // callback.
        controller = Robolectric.buildActivity(HeroProject.class).create();
        game = controller.get();
        assertEquals("file:///android_asset/mygame/index.html", lastJs());
        // All nine bridges the page needs are registered by the time onCreate ends.
        for (String name : new String[]{"androidStorage", "adBridge", "flavor", "androidQueryString",
                "androidSound", "androidBilling", "urlSupport", "notificationBridge", "statsMode"}) {
            assertNotNull(name, bridge(name));
        }
        controller.start().resume().visible();
        assertEquals("Hero Project", game.getActionBar().getTitle());
        // The WebView stays hidden behind the splash screen until the page reports it has finished
        // loading.
        assertEquals(View.INVISIBLE, game.appView.getVisibility());
        // Plays the WebView's part by firing onPageFinished by hand.
        shadowOf(game.appView).getWebViewClient().onPageFinished(game.appView, game.getUrl());
        assertEquals(View.VISIBLE, game.appView.getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.splashScreen).getVisibility());
    }

    @Test
    public void savesAreKeptInSettingsAndTheOldPreferencesAreCopiedOnTheFirstRunOnly() {
        // Preferences named after the game hold the data from before the settings file was used.
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("HeroProject", 0);
        old.edit().putString("PSheroPSsave", "old save").putInt("turns", 3).commit();
        start();
        SharedPreferences settings = game.getSharedPreferences("settings", 0);
        // Both strings and other value types are copied on the first start.
        assertEquals("old save", settings.getString("PSheroPSsave", null));
        assertEquals(3, settings.getInt("turns", 0));

        FakeLocalStorage storage = (FakeLocalStorage) bridge("androidStorage");
        storage.setItem("PSheroPSsave", "new save");
        assertEquals("new save", storage.getItem("PSheroPSsave"));
        // Setting the login key also stores a store name and a login flag in settings.
        storage.setItem("PSstorePSlogin", "true");
        assertEquals("store", settings.getString("storeName", null));
        assertTrue(settings.getBoolean("login", false));
        storage.removeItem("PSheroPSsave");
        assertNull(storage.getItem("PSheroPSsave"));

        // Written after the first copy; the second start must not copy it again.
        old.edit().putString("PSheroPSsave", "older save").commit();
        controller.pause().stop().destroy();
        start();
        // The storage bridge from the first activity still reads settings, where the removed save
        // stays absent.
        assertNull(storage.getItem("PSheroPSsave"));
    }

    @Test
    public void restartAsksFirst() {
        start();
        select("Restart");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling sends nothing to the page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(lastJs().contains("restartGame"));
        select("Restart");
        // Confirming calls restartGame on the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lastJs().contains("window.restartGame()"));
    }

    @Test
    public void statsModeIsEnteredFromTheMenuAndLeftByUpBackOrRedirect() {
        start();
        ChoiceScriptActivity.StatsMode statsMode = (ChoiceScriptActivity.StatsMode) bridge("statsMode");
        ActionBar actionBar = game.getActionBar();
        select("Show Stats");
        // Show Stats sets the bridge's flag, retitles the bar, adds the Up arrow and asks the page
        // to show stats.
        assertTrue(statsMode.get());
        assertEquals("Stats", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(lastJs().contains("window.showStats()"));
        // The menu is empty while in stats mode.
        assertEquals(0, menu().size());

        // The Up arrow is the home item, sent straight to onOptionsItemSelected.
        game.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertFalse(statsMode.get());
        assertEquals("Hero Project", actionBar.getTitle());
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        select("Show Stats");
        game.onBackPressed();
        idle();
        assertFalse(statsMode.get());
        // Back leaves stats mode instead of closing the activity.
        assertFalse(game.isFinishing());

        select("Show Stats");
        // A redirect from the stats page leaves stats mode and passes its three arguments, as
        // quoted strings, to redirectScene.
        statsMode.redirectFromStats("scene", "label", "12");
        idle();
        assertFalse(statsMode.get());
        assertTrue(lastJs().contains("window.redirectScene(\"scene\",\"label\",\"12\")"));
    }

    @Test
    public void menuItemsCallThePageOrOpenWhatTheyName() {
        start();
        // Pairs of item title and the page function it calls with no arguments.
        String[][] callbacks = {{"About", "aboutClick"}, {"More Games", "moreGames"},
                {"Subscribe", "subscribeLink"}, {"Settings", "textOptionsMenu"}};
        for (String[] callback : callbacks) {
            select(callback[0]);
            assertTrue(callback[0], lastJs().contains("window." + callback[1] + "()"));
        }
        // Blog and Contact Us start intents with a web address and a mail address instead of
        // calling the page.
        select("Blog");
        assertEquals(Uri.parse("http://www.studio.example/blog/"), shadowOf(game).getNextStartedActivity().getData());
        select("Contact Us");
        assertEquals(Uri.parse("mailto:support-heroproject-gps@studio.example"),
                shadowOf(game).getNextStartedActivity().getData());
        // The testing item is absent from this build.
        assertNull(item("Test Consume"));
    }

    @Test
    public void signOutIsListedWhileLoggedInAndForgetsTheLogin() {
        start();
        assertNull(item("Sign Out"));
        ((FakeLocalStorage) bridge("androidStorage")).setItem("PSstorePSlogin", "true");
        game.invalidateOptionsMenu();
        idle();
        select("Sign Out");
        SharedPreferences settings = game.getSharedPreferences("settings", 0);
        assertNull(settings.getString("PSstorePSlogin", null));
        assertFalse(settings.getBoolean("login", false));
        assertEquals(1, shadowOf(game.appView).getReloadInvocations());
        game.invalidateOptionsMenu();
        idle();
        assertNull(item("Sign Out"));
    }

    @Test
    public void linksLeaveTheAppExceptTheGamesOwnPages() {
        start();
        WebViewClient client = shadowOf(game.appView).getWebViewClient();
        // The studio's more-games page is turned into a store search instead of loading; true
        // means the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(game.appView, "http://www.studio.example/more-games/"));
        assertEquals(Uri.parse("market://search?q=pub:Studio"), shadowOf(game).getNextStartedActivity().getData());
        // Other web addresses open outside the app.
        assertTrue(client.shouldOverrideUrlLoading(game.appView, "https://example.org/"));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(game).getNextStartedActivity().getData());
        // Pages under the game's own asset folder load in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(game.appView, "file:///android_asset/mygame/credits.html"));
        // about:blank is claimed as handled, yet nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(game.appView, "about:blank"));
        assertNull(shadowOf(game).getNextStartedActivity());
        // A custom scheme becomes a shop-details intent that carries the text after the scheme as
        // an extra.
        assertTrue(client.shouldOverrideUrlLoading(game.appView, "choiceofgamesnook://2940"));
        Intent nook = shadowOf(game).getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.details", nook.getAction());
        assertEquals("2940", nook.getStringExtra("product_details_ean"));
    }

    @Test
    public void urlSupportCountsOnlyRealApps() {
        start();
        UrlSupportDetector urlSupport = (UrlSupportDetector) bridge("urlSupport");
        // With nothing registered, the market URL is unsupported.
        assertFalse(urlSupport.isSupported("market://details?id=x"));
        addBrowser("com.android.fallback.Fallback");
        // A resolver entry for the fallback activity does not count as an app that can open the
        // URL.
        assertFalse(urlSupport.isSupported("market://details?id=x"));
        addBrowser("com.android.vending.Store");
        // A real app entry makes the URL supported.
        assertTrue(urlSupport.isSupported("market://details?id=x"));
    }

    /**
     * Registers a default resolver entry for the market URL under the given activity name.
     */
    private void addBrowser(String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android";
        info.activityInfo.name = activityName;
        info.isDefault = true;
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")), info);
    }

    @Test
    public void pageHelpersPlaySoundsAndShowAlerts() {
        start();
        assertFalse(((FlavorHelper) bridge("flavor")).isAmazon());

        final MediaPlayer[] player = new MediaPlayer[1];
        // Robolectric needs media info for a source before prepare succeeds; this gives a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Captures the player that SoundPlayer creates so its state can be checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        ((SoundPlayer) bridge("androidSound")).play("sound.mp3");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        controller.pause();
        // Pausing the activity releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        controller.resume();

        final boolean[] answered = new boolean[1];
        // A page alert is shown as a dialog, and pressing its positive button confirms the
        // JsResult.
        shadowOf(game.appView).getWebChromeClient().onJsAlert(game.appView, game.getUrl(), "You win",
                new JsResult(result -> answered[0] = true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You win", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(answered[0]);
    }
}
