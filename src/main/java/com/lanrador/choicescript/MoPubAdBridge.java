/*
 * Wraps one MoPub interstitial for the game. The constructor requests the first ad unless the ad
 * unit id is the placeholder. displayFullScreenAdvertisement either shows the ready ad on the UI
 * thread or fires advertisementCallback at once. Dismissal reloads the ad and then fires the same
 * callback. Each failed load is retried two seconds later, for as long as failures continue.
 */
package com.lanrador.choicescript;

import android.util.Log;

import com.lanrador.heroproject.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubAdBridge implements MoPubInterstitial.InterstitialAdListener, AdBridge {
    private final ChoiceScriptActivity choiceScriptActivity;
    private final MoPubInterstitial interstitial;

    public MoPubAdBridge(ChoiceScriptActivity choiceScriptActivity) {
        String adUnitId = choiceScriptActivity.getResources().getString(R.string.mopub_interstitial);
        this.choiceScriptActivity = choiceScriptActivity;
        interstitial = new MoPubInterstitial(this.choiceScriptActivity, adUnitId);
        interstitial.setInterstitialAdListener(this);
        // With the placeholder id no load is ever requested, so display requests fall through to
        // the immediate callback.
        if ("insertinsertinsert".equals(adUnitId)) {
            // app not set up for ads
            Log.v(choiceScriptActivity.LOG_TAG,
                    "Ad unit ID not initialized. Not calling MoPub to request an interstitial ad.");
        } else {
            interstitial.load();
        }
    }

    @Override
    public void displayFullScreenAdvertisement() {
        // Ad-free purchasers and not-yet-loaded ads skip straight to the callback, so the
        // JavaScript side is not left waiting for an ad that will not appear.
        if (!choiceScriptActivity.purchasedAdFree() && interstitial.isReady()) {
            // show a full-screen ad
            choiceScriptActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(choiceScriptActivity.LOG_TAG, "MoPub will display an interstitial ad");
                    interstitial.show();
                }
            });
        } else {
            // Tell JavaScript that the ad is over.
            Log.v(choiceScriptActivity.LOG_TAG, "MoPub is not ready");
            choiceScriptActivity.callback("advertisementCallback");
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Loads the next ad right away so one can be ready for the following display request.
        interstitial.load();

        // mark the ad as displayed in JavaScript
        choiceScriptActivity.callback("advertisementCallback");
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.v(choiceScriptActivity.LOG_TAG, "MoPub loaded an interstitial ad");
    }

    @Override
    public void onInterstitialFailed(final MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.v(choiceScriptActivity.LOG_TAG, "MoPub interstitial failed load: " + errorCode);

        // Retry after some time.
        choiceScriptActivity.appView.postDelayed(new Runnable() {
            public void run() {
                interstitial.load();
            }
        }, 2000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {}

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {}

    @Override
    public void destroy() {
        interstitial.destroy();
    }
}
