/*
 * Hosts a ChoiceScript game in a WebView and serves as the base activity for a game app, linking
 * the page to native billing, ads, sound, storage and menus. onCreate sets up the toolbar, loads
 * product lists and link intercepts from resources, picks an ad bridge and a billing
 * implementation, and registers Java objects as JavaScript interfaces before loading the game's
 * index.html. Native code calls back into the page only through callback, which runs a guarded
 * javascript: URL on the UI thread. Purchase state controls the options menu, the ad banner and an
 * upgrade dialog, and onResume reloads the page when billing reports a newer purchase change. A
 * stats mode changes the action bar and empties the menu, and it is kept across recreation through
 * the saved instance state.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lanrador.heroproject.AchievementsActivity;
import com.lanrador.heroproject.R;
import com.lanrador.heroproject.UpgradeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubConversionTracker;
import com.savegame.SavesRestoringPortable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base for a concrete game activity; getUrl, getQueryString, shouldShowTitle,
 * hasAchievements, knownProducts, prePurchasedProducts and linkIntercepts are public, non-final
 * hooks a subclass can override.
 */
public abstract class ChoiceScriptActivity extends AppCompatActivity {
    /**
     * Built from the runtime class, so log lines carry the concrete subclass name rather than this
     * base class.
     */
    final String LOG_TAG = getClass().getName();

    /**
     * Reference to our WebView
     */
    WebView appView;

    /**
     * Helper for restoring cookies lost when Android restarts your application
     */
    private CookieSyncManager csm;

    /**
     * The hidden method CookieSyncManager.syncFromRamToFlash, looked up by reflection
     */
    private Method syncFromRamToFlash = null;

    /**
     * Every menu item goes into this single group.
     */
    private static final int NO_GROUP_ID = 0;

    static final int PREFS_SETTINGS = 0;
    static final int PREFS_PURCHASES = 1;
    /**
     * Menu item ids; addMenu also uses each id as the item's order, so items appear in ascending
     * value order. They must stay distinct from android.R.id.home, which onOptionsItemSelected
     * also handles.
     */
    private static final int STATS = 0;
    private static final int UPGRADE = 1;
    private static final int RESTART = 2;
    private static final int ACHIEVEMENTS = 3;
    private static final int ABOUT = 4;
    private static final int MORE_GAMES = 5;
    private static final int SUBSCRIBE = 6;
    private static final int BLOG = 7;
    private static final int CONTACT_US = 8;
    private static final int TEST_CONSUME = 9;
    private static final int LOGOUT = 10;
    private static final int OPTIONS = 11;

    /**
     * Stays null until onCreate picks an implementation, which is why the lifecycle callbacks
     * check for null.
     */
    IBilling billing = null;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Image shown to the user while the game is loading
     */
    private ImageView splashScreen;

    /**
     * Fixed when the activity is constructed; isAmazon selects Amazon billing, the Play-to-Amazon
     * link rewrite and the suffix of the support address.
     */
    Flavor flavor = Flavor.currentFlavor();
    boolean isAmazon = flavor == Flavor.AMAZON;

    /**
     * Helps redirect links within the app
     */
    Map<String, String> linkIntercepts;
    private SoundPlayer soundPlayer;
    /**
     * Identifier passed to billing and to the upgrade and achievements activities; it defaults to
     * this activity's local class name, so child activities reuse the parent's identifier.
     */
    private String choiceScriptParent = null;
    /**
     * True while the page shows the stats screen; saved under "statsMode" in onSaveInstanceState
     * and read back in onCreate.
     */
    private boolean statsMode = false;

    /**
     * All products declared in the {@code knownProducts} resource
     */
    private String[] knownProductList;
    String actualProductList;

    /**
     * Products declared in the {@code prePurchasedProducts} resource
     */
    String[] prePurchasedProductList;

    /**
     * Reads the resource on every call; onCreate caches the result in knownProductList, but
     * upgrade and the Amazon check call this again.
     */
    public String[] knownProducts() {
        return getResources().getStringArray(R.array.knownProducts);
    }

    public String[] prePurchasedProducts() {
        return getResources().getStringArray(R.array.prePurchasedProducts);
    }

    /**
     * Intercepts links in the XML resource for desired behaviour
     *
     * @return values are mapped from links to intercept to links to redirect to
     */
    public Map<String, String> linkIntercepts() {
        Map<String, String> result = new HashMap<>();
        XmlResourceParser parser = getResources().getXml(R.xml.intercepts);
        try {
            // Steps through every parse event until END_DOCUMENT. Each intercept start tag adds
            // src to dest, and a later tag with the same src replaces the earlier entry.
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG && "intercept".equals(parser.getName())) {
                    String src = parser.getAttributeValue(null, "src");
                    String dest = parser.getAttributeValue(null, "dest");
                    result.put(src, dest);
                }
                parser.next();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error parsing intercepts.xml", e);
        }
        return result;
    }

    /**
     * @return link to the ChoiceScript game's index.html
     */
    public String getUrl() {
        // shouldOverrideUrlLoading compares navigations against this prefix to keep in-game links
        // inside the WebView.
        return "file:///android_asset/mygame/index.html";
    }

    /**
     * Exposed to the page as androidQueryString; the screenshots flavor forces the page into its
     * screenshots scene.
     */
    public String getQueryString() {
        if (flavor == Flavor.SCREENSHOTS) {
            return "?forcedScene=screenshots";
        } else {
            return "?";
        }
    }

    public boolean shouldShowTitle() {
        return true;
    }

    public boolean hasAchievements() {
        return getResources().getBoolean(R.bool.hasAchievements);
    }

    public boolean isSecondaryActivity() {
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it acts before any saved state is restored or any view
        // exists.
        SavesRestoringPortable.DoSmth(this);
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Loaded first because the menu, billing choice, upgrade flow and URL handler all read
        // these.
        this.knownProductList = knownProducts();
        this.prePurchasedProductList = prePurchasedProducts();
        linkIntercepts = linkIntercepts();

        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Restores the flag written by onSaveInstanceState; enableStatsMode needs the support
        // action bar that was set just above.
        if (savedInstanceState != null) {
            statsMode = savedInstanceState.getBoolean("statsMode");
        }
        if (statsMode) enableStatsMode();
        else {
            getSupportActionBar().setDisplayShowTitleEnabled(shouldShowTitle());
        }


        splashScreen = (ImageView) findViewById(R.id.splashScreen);

        appView = (WebView) findViewById(R.id.appView);
        appView.setWebChromeClient(new AlertWebChromeClient(this, this));
        appView.setWebViewClient(new OverridingWebViewClient(this));

        // settings must be assigned before upgradeAndroidStorage and FakeLocalStorage, which both
        // use it. The migration finishes before the page loads further down, so the page sees the
        // upgraded values.
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        upgradeAndroidStorage();
        appView.addJavascriptInterface(new FakeLocalStorage(this, settings), "androidStorage");

        // A child activity started with this extra reuses its parent's identifier.
        choiceScriptParent = getIntent().getStringExtra("choiceScriptParent");
        if (choiceScriptParent == null) {
            choiceScriptParent = getLocalClassName();
        }

        // Set up ads
        boolean moPub = true;
        // bannerManager must exist before manageAdPurchase runs further down, because that method
        // calls it without a null check.
        if (moPub) {
            adBridge = new MoPubAdBridge(this);
            bannerManager = new MoPubBannerManager(this);
            new MoPubConversionTracker().reportAppOpen(this);
        }

        // Intercept destinations are handed on as raw URLs, so an XML-escaped ampersand is
        // rejected at startup; for example, a dest of "a?x=1&amp;y=2" throws and stops onCreate.
        for (String destination : linkIntercepts.values()) {
            if (destination.contains("&amp;")) {
                throw new RuntimeException("Invalid link, &amp; is forbidden: " + destination);
            }
        }

        appView.addJavascriptInterface(adBridge, "adBridge");
        if (isAmazon) {
            try {
                // AmazonBilling is loaded by reflection; failures are caught below
                boolean somethingToBuy = false;
                // somethingToBuy is true when any known product is not pre-purchased. For example,
                // known {adfree, skiponce} with pre-purchased {adfree} finds skiponce, so
                // AmazonBilling is built; if every product is pre-purchased, FakeBilling is used.
                final HashSet<String> prePurchasedSet = new HashSet<>(Arrays.asList(prePurchasedProducts()));
                for (String product : knownProducts()) {
                    if (!prePurchasedSet.contains(product)) {
                        somethingToBuy = true;
                        break;
                    }
                }
                if (somethingToBuy) {
                    Class amazonBillingClzz = Class.forName("com.lanrador.choicescript.AmazonBilling");
                    Constructor ctor = amazonBillingClzz.getConstructor(ChoiceScriptActivity.class, String.class);
                    billing = (IBilling) ctor.newInstance(this, choiceScriptParent);
                } else {
                   billing = new FakeBilling(this);
                }
            } catch (Exception e) {
                Log.wtf(LOG_TAG, "Couldn't load AmazonBilling", e);
                billing = new Billing(this, choiceScriptParent);
            }
        } else {
            billing = new Billing(this, choiceScriptParent);
        }

        // Baseline for onResume, taken before billing restores transactions, so a change reported
        // later triggers a page reload.
        lastPurchaseChange = billing.getLastPurchaseChange();
        billing.maybeCheckBillingSupported();
        manageAdPurchase();

        // The names given here are the globals the page script uses. They are registered before
        // loadUrl so they are present on the first load.
        appView.addJavascriptInterface(new FlavorHelper(isAmazon), "flavor");

        appView.addJavascriptInterface(getQueryString(), "androidQueryString");
        soundPlayer = new SoundPlayer(this);
        appView.addJavascriptInterface(soundPlayer, "androidSound");
        appView.addJavascriptInterface(billing, "androidBilling");

        appView.addJavascriptInterface(new UrlSupportDetector(this), "urlSupport");
        appView.addJavascriptInterface(new NotificationBridge(this), "notificationBridge");
        appView.addJavascriptInterface(new StatsMode(), "statsMode");
        appView.getSettings().setJavaScriptEnabled(true);
        appView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The game is read from packaged assets on every load, never from the WebView cache.
        appView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        appView.setBackgroundColor(Color.TRANSPARENT);

        appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        appView.loadUrl(getUrl());


        try {
            // Looks through the declared methods for the zero-argument syncFromRamToFlash. If none
            // is found, the field stays null, setAccessible throws NullPointerException, the catch
            // logs it, and forceSync then does nothing.
            for (Method m : CookieSyncManager.class.getDeclaredMethods()) {
                if ("syncFromRamToFlash".equals(m.getName()) && m.getParameterTypes().length == 0) {
                    syncFromRamToFlash = m;
                    break;
                }
            }
            syncFromRamToFlash.setAccessible(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't get syncFromRamToFlashMethod", e);
        }

        //Frantically trying to save those cookies from the dying Android
        try {
            // getInstance throws IllegalStateException until createInstance has been called once
            // in the process, so the first run creates the instance.
            csm = CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            csm = CookieSyncManager.createInstance(this);
        }

        // Flushes cookies once at startup, then asks billing to restore transactions.
        forceSync();
        billing.forceRestoreTransactions();
    }

    /**
     * One-time migration that copies the activity's own preferences into the shared "settings"
     * file. String, Integer, Long, Boolean and Float values are copied with their types, for
     * example an Integer 12 under "score" becomes putInt("score", 12); any other type is logged
     * and skipped. firstRun is cleared in the same synchronous commit, so the copy runs only once.
     */
    private void upgradeAndroidStorage() {
        if (settings.getBoolean("firstRun", true)) {
            // This is our first run, maybe upgrade from the old activity preferences
            Map<String, ?> oldPrefs = getPreferences(MODE_PRIVATE).getAll();
            SharedPreferences.Editor editor = settings.edit();
            for (Map.Entry<String, ?> entry : oldPrefs.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else {
                    Log.e(LOG_TAG, "Couldn't upgrade " + key + " of type " + value.getClass() + ": " + value);
                }
            }
            editor.putBoolean("firstRun", false);
            editor.commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView state with the stats flag, then flushes cookies, since the process may
        // be killed after this point.
        appView.saveState(outState);
        outState.putBoolean("statsMode", statsMode);
        forceSync();
    }

    /**
     * When the activity object starts, so does billing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "onStart");
        if (billing != null) billing.onStart();
    }

    /**
     * Last purchase-change value seen; onResume reloads the page only when billing reports a
     * larger one.
     */
    long lastPurchaseChange = 0;

    /**
     * When the activity object resumes from a pause or from a restart, we might need to reload
     * things.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume");

        if (billing != null) {
            // Order matters: restore transactions first so manageAdPurchase and maybeNag see
            // current purchases. For example, with 0 stored and billing reporting 5, the page
            // reloads and 5 is stored; a later resume that still reports 5 does not reload.
            billing.maybeRestoreTransactions();
            manageAdPurchase();
            maybeNag();

            if (lastPurchaseChange < billing.getLastPurchaseChange()) {
                appView.reload();
                lastPurchaseChange = billing.getLastPurchaseChange();
            }
        }

        // Each resume clears every notification this app has posted.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Time the upgrade dialog was last shown; it starts at zero so the first eligible resume shows
     * the dialog. It is not saved, so a recreated activity starts over.
     */
    private long nagTimer = 0;

    /**
     * Shows the upgrade dialog only when the upgradeNag resource is set, billing has restored
     * transactions, ad-free is not owned, and billing support has not been recorded as false.
     */
    protected void maybeNag() {
        if (getResources().getBoolean(R.bool.upgradeNag)) {
            if (billing == null || !billing.alreadyRestoredTransactions()) {
                // Billing is not yet ready -- skip the dialog
                return;
            }
            final boolean billingMightBeSupported = settings.getBoolean("billingSupported", true);
            if (!purchasedAdFree() && billingMightBeSupported) {
                long now = System.currentTimeMillis();
                // 5 * 60 * 1000 = 300000 ms, so the dialog appears at most once every five minutes
                // per activity instance.
                if (now - nagTimer > 5 * 60 * 1000) {
                    nagTimer = now;

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setMessage("Upgrade to the unlimited version and remove ads?");
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            upgrade();
                        }
                    });
                    alertBuilder.setNegativeButton("No, Thanks", null);
                    alertBuilder.show();
                }
            }
        }
    }

    /**
     * When the activity object stops, so do billing and sound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "onStop");
        // Sound is stopped here as well as in onPause.
        if (billing != null) billing.onStop();
        if (soundPlayer != null) soundPlayer.stop();
    }

    /**
     * When the activity is destroyed, we need to clean up
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billing != null) billing.onDestroy();
        if (bannerManager != null) {
            bannerManager.destroy();
        }
        if (adBridge != null) {
            adBridge.destroy();
        }
    }

    /**
     * When the activity loses focus, stop any playing sound
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "onPause");
        if (soundPlayer != null) soundPlayer.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In stats mode the menu stays empty, so only the up arrow is shown.
        if (!statsMode) {
            if (getResources().getBoolean(R.bool.showStats)) {
                MenuItem stats = addMenu(menu, STATS, "Show Stats");
                MenuItemCompat.setShowAsAction(stats,
                        MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            }

            // Added only while some non-skiponce product is unowned; onPrepareOptionsMenu also
            // adds or removes it when billing support changes.
            if (!purchasedEverything()) {
                addMenu(menu, UPGRADE, "Upgrade")
                        .setIcon(R.drawable.upgrade);
            }
            {
                MenuItem restart = addMenu(menu, RESTART, "Restart");
                restart.setIcon(android.R.drawable.ic_menu_revert);
            }
            if (hasAchievements()) {
                addMenu(menu, ACHIEVEMENTS, "Achievements");
            }
            addMenu(menu, ABOUT, "About");
            addMenu(menu, MORE_GAMES, "More Games");
            addMenu(menu, SUBSCRIBE, "Subscribe");
            addMenu(menu, BLOG, "Blog");
            addMenu(menu, CONTACT_US, "Contact Us");
            addMenu(menu, OPTIONS, "Settings");

            String consumeForTesting = getResources().getString(R.string.consumeForTesting);
            // The test consume item appears only when the consumeForTesting string resource is
            // non-empty.
            if (consumeForTesting != null && !consumeForTesting.isEmpty()) {
                addMenu(menu, TEST_CONSUME, "Test Consume");
            }
        }
        return true;
    }

    /**
     * Adds a menu item ordered by its id
     */
    private MenuItem addMenu(Menu menu, int id, String title) {
        // Passing the id as the order sorts items by their constant values.
        return menu.add(NO_GROUP_ID, id, id, title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!statsMode) {
            final boolean billingMightBeSupported = settings.getBoolean("billingSupported", true);
            boolean login = settings.getBoolean("login", false);
            if (!purchasedEverything() && billingMightBeSupported) {
                if (menu.findItem(UPGRADE) == null) {
                    // Re-added through menu.add directly, so this copy has no icon, unlike the one
                    // built in onCreateOptionsMenu.
                    menu.add(NO_GROUP_ID, UPGRADE, UPGRADE, "Upgrade");
                }
            } else {
                menu.removeItem(UPGRADE);
            }
            // The findItem check keeps Sign Out from being added twice; it is removed as soon as
            // the login flag turns false.
            if (login && menu.findItem(LOGOUT) == null) {
                addMenu(menu, LOGOUT, "Sign Out");
            } else if (!login) {
                menu.removeItem(LOGOUT);
            }

        }
        return true;
    }

    /**
     * Counts known products other than skiponce and stops at the second one. For example,
     * {skiponce, adfree} buys adfree directly, while {adfree, chapter2} opens UpgradeActivity. If
     * skiponce is the only product, upgradeProduct keeps the first list entry.
     */
    private void upgrade() {
        manageAdPurchase();
        boolean first = true;
        boolean multiple = false;
        String upgradeProduct = knownProductList[0];
        for (String product : knownProducts()) {
            // "skiponce" is not counted as an upgrade
            if ("skiponce".equals(product)) {
                continue;
            }
            if (first) {
                first = false;
                upgradeProduct = product;
            } else {
                multiple = true;
                break;
            }
        }
        if (multiple) {
            // User is supposed to purchase multiple products -- present an interface for that
            Intent intent = new Intent(ChoiceScriptActivity.this, UpgradeActivity.class);
            intent.putExtra("choiceScriptParent", choiceScriptParent);
            startActivity(intent);
        } else {
            // User is supposed to purchase a single product
            billing.purchase(upgradeProduct);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case STATS:
                // The page's showStats callback is shared: disableStatsMode sends it again to
                // leave stats.
                enableStatsMode();
                callback("showStats");
                break;
            case UPGRADE:
                upgrade();
                break;
            case RESTART:
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChoiceScriptActivity.this);
                alertBuilder.setMessage("Restart the game from the beginning? Are you sure?");
                alertBuilder.setTitle("Start over?");
                alertBuilder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback("restartGame");
                    }
                });
                alertBuilder.setNegativeButton("Cancel", null);
                alertBuilder.show();
                break;
            case ACHIEVEMENTS:
                Intent intent = new Intent(ChoiceScriptActivity.this, AchievementsActivity.class);
                intent.putExtra("choiceScriptParent", choiceScriptParent);
                startActivity(intent);
                break;
            case ABOUT:
                // Both callbacks are queued on the UI thread in this order, so the about link is
                // absolutized before the click handler runs.
                callback("absolutizeAboutLink");
                callback("aboutClick");
                break;
            case MORE_GAMES:
                callback("moreGames");
                break;
            case SUBSCRIBE:
                callback("subscribeLink");
                break;
            case BLOG:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://www.studio.example/blog/")));
                break;
            case CONTACT_US:
                // Builds a mailto address from the last package segment of the runtime class plus
                // a flavor suffix; for example, package a.b.game gives a local part of
                // support-game-gps on non-Amazon builds.
                String[] packageParts = getClass().getPackage().getName().split("\\.");
                String shortName = packageParts[packageParts.length - 1];
                StringBuilder emailAddress = new StringBuilder();
                emailAddress.append("mailto:");
                emailAddress.append("support-").append(shortName).append('-');
                if (isAmazon) {
                    emailAddress.append("aaa");
                } else {
                    emailAddress.append("gps");
                }
                emailAddress.append("@studio.example");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(emailAddress.toString())));
                break;
            case TEST_CONSUME:
                billing.consumePurchaseForTesting(getResources().getString(R.string.consumeForTesting));
                break;
            case LOGOUT:
                // Sign out happens only if a store name was saved. It removes both login keys,
                // resets ad-free in billing and reloads so the page reads the changed storage.
                String loginName = settings.getString("storeName", null);
                if (loginName != null) {
                    settings.edit()
                            .remove("PS" + loginName + "PSlogin")
                            .remove("login")
                            .commit();
                    billing.updateAdfree(false);
                    appView.reload();
                }
                break;
            case OPTIONS:
                callback("textOptionsMenu");
                break;
            case android.R.id.home:
                // Up in stats mode leaves stats; otherwise the case falls through to the default
                // handling.
                if (statsMode) {
                    disableStatsMode();
                    break;
                }
                // otherwise fall through to super
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back leaves stats mode first; only outside stats mode does it close the activity.
        if (statsMode) disableStatsMode();
        else super.onBackPressed();
    }

    private void disableStatsMode() {
        disableStatsMode(true);
    }

    /**
     * useCallback is false when the page itself leaves stats through redirectFromStats; in that
     * case the page gets redirectScene instead of showStats. Invalidating the menu makes the
     * normal items return.
     */
    private void disableStatsMode(boolean useCallback) {
        statsMode = false;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
        if (useCallback) {
            callback("showStats");
        }
        supportInvalidateOptionsMenu();
    }

    private void enableStatsMode() {
        statsMode = true;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Stats");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        supportInvalidateOptionsMenu();
    }

    /**
     * Forces CookieSyncManager to sync from RAM to flash, if possible
     */
    private void forceSync() {
        // Does nothing when the reflective lookup in onCreate failed; errors during the call are
        // logged and ignored.
        if (syncFromRamToFlash != null) {
            Log.v(LOG_TAG, "Forcing cookie synchronization");
            try {
                syncFromRamToFlash.invoke(csm);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to syncFromRamToFlashMethod", e);
            }
        }
    }

    /**
     * Requires billing to be set, so it is only used after onCreate has picked an implementation.
     */
    boolean purchasedAdFree() {
        return billing.alreadyPurchased("adfree");
    }

    /**
     * @return true if everything corresponding to this game has been purchased
     */
    private boolean purchasedEverything() {
        // skiponce is never required. An empty list counts as everything purchased, so no Upgrade
        // item appears.
        for (String product : knownProductList) {
            // Skip this special-case product
            if ("skiponce".equals(product)) {
                continue;
            }
            if (!billing.alreadyPurchased(product)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Manages the ad banner of this activity
     */
    BannerManager bannerManager;
    private AdBridge adBridge = null;


    /**
     * Show or hide the banner based on whether an ad-free payment was made. Does nothing if the
     * ad is already (not) visible
     */
    void manageAdPurchase() {
        Log.v(LOG_TAG, "DGF manage ad purchase " + bannerManager.isBannerEnabled());
        if (purchasedAdFree()) {
            if (bannerManager.isBannerEnabled()) {
                Log.v(LOG_TAG, "DGF hiding banner");
                bannerManager.hideBanner();
            }
            // Destroy adBridge if it is not needed
            if (adBridge != null) {
                adBridge.destroy();
            }
        } else {
            if (!bannerManager.isBannerEnabled()) {
                bannerManager.showBanner();
            }
        }
    }

    /**
     * Arguments are joined with commas as they are, so each must already be a JavaScript literal.
     * For example, callback("redirectScene", "\"a\"", "\"b\"") runs window.redirectScene("a","b")
     * only if that function exists, and any error it throws is shown with alert.
     */
    void callback(final String callback, String... jsArgs) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String jsArg : jsArgs) {
            if (first) first = false;
            else sb.append(',');
            sb.append(jsArg);
        }
        // Only call the callback if it exists; alert any error it throws
        final String js = "if (window." + callback + ") try {window." + callback + "(" + sb.toString() + ");} catch (e) { alert(e);}";
        // WebView calls must run on the UI thread; when already on it, runOnUiThread runs the task
        // at once.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.v(LOG_TAG, "JsCallback: " + js);
                        appView.loadUrl("javascript:" + js);
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Billing gets the first chance at every result; only results it does not handle go to the
        // superclass.
        if (billing != null && billing.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(LOG_TAG, "onActivityResult handled by billing.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class OverridingWebViewClient extends WebViewClient {
        /**
         * Parts of the Amazon store link that replaces a matched Play Store URL on the Amazon
         * flavor.
         */
        private static final String amazonLink = "http://www.amazon.com/gp/mas/dl/android?p=";
        private static final String amazonParams = "&t=AFFILIATE_TAG&ref=";

        /**
         * Pattern for (expected) Google Play Store URL for this application
         */
        final Pattern marketUrlPattern = Pattern.compile("^market://details\\?id=([^&]*)&referrer=.*?%26utm_source%3D(.*)$");

        OverridingWebViewClient(Context c) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(LOG_TAG, "Who should handle: " + url);
            // Null and blank navigations are swallowed, so the WebView stays on the current page.
            if (url == null || "about:blank".equals(url)) {
                return true;
            }
            // A link to the game page while already on it is blocked; any other file URL is loaded
            // inside the WebView.
            if (url.startsWith(getUrl()) && view.getUrl().startsWith(getUrl())) {
                return true;
            } else if (url.startsWith("file:///")) {
                return false;
            }
            // Intercepts are applied before the Amazon rewrite, so an intercept destination can
            // itself be a Play Store link that gets rewritten.
            if (linkIntercepts.containsKey(url)) {
                url = linkIntercepts.get(url);
                Log.v(LOG_TAG, "Intercepted: " + url);
            }

            if (isAmazon) {
                Log.v(LOG_TAG, "Amazon");
                Matcher m = marketUrlPattern.matcher(url);
                if (m.find()) {
                    String appId = m.group(1);
                    String referrer = m.group(2);
                    url = amazonLink + appId + amazonParams + referrer;
                    Log.v(LOG_TAG, "Amazon reintercepted");
                } else {
                    Log.v(LOG_TAG, "No match");
                }
            }
            // For this scheme, the text after the prefix is sent as the product_details_ean extra
            // of an intent with that action.
            if (url.startsWith("choiceofgamesnook://")) {
                String ean = url.substring("choiceofgamesnook://".length());
                Intent i = new Intent();
                i.setAction("com.bn.sdk.shop.details");
                i.putExtra("product_details_ean", ean);
                startActivity(i);
            } else {
                // Every other URL opens in an external app, and returning true keeps the WebView
                // from loading it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(LOG_TAG, "onPageFinished " + url);

            // Runs after every page finish, including reloads, and reveals the game in place of
            // the splash image.
            appView.setVisibility(View.VISIBLE);
            splashScreen.setVisibility(View.GONE);
        }
    }

    /**
     * JavaScript interface for the stats screen mode
     */
    class StatsMode {
        /**
         * @return whether the app is currently showing the stats screen
         */
        public boolean get() {
            return statsMode;
        }

        /**
         * Called from the page's script; the work is posted to the UI thread, and each value is
         * wrapped in double quotes so callback receives string literals.
         */
        public void redirectFromStats(final String scene, final String label, final String originLine) {
            runOnUiThread(new Runnable() {
                private String quote(String s) {
                    return "\"" + s + "\"";
                }

                @Override
                public void run() {
                    disableStatsMode(false);
                    Log.v(LOG_TAG, "DGF scene " + scene);
                    Log.v(LOG_TAG, "DGF label " + label);
                    Log.v(LOG_TAG, "DGF originLine " + originLine);
                    callback("redirectScene", quote(scene), quote(label), quote(originLine));
                }
            });
        }

    }

    /**
     * The "settings" preferences file, shared with FakeLocalStorage; this class reads firstRun,
     * billingSupported, login and storeName from it.
     */
    private SharedPreferences settings;
}
