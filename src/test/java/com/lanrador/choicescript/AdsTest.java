/*
 * Checks how the ad-free state controls ads. The bottom banner goes away once the page reports
 * ad-free. A full-screen request shows an interstitial only while ads are on, yet the page's
 * advertisementCallback is called either way. Ads are observed through the messages logged under
 * the game's tag.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends GameTest {
    @Test
    public void theBannerIsAtTheBottomUntilAdFreeIsBought() {
        start();
        assertTrue(bannerShown());
        game.billing.updateAdfree(true);
        assertFalse(bannerShown());
    }

    @Test
    public void aReadyInterstitialIsShownUnlessAdFreeAndThePageHearsWhenItIsOver() {
        start();
        AdBridge ads = (AdBridge) bridge("adBridge");
        ads.displayFullScreenAdvertisement();
        idle();
        assertEquals(1, logged("MoPub will display an interstitial ad"));
        assertEquals(1, logged("window.advertisementCallback()"));

        game.billing.updateAdfree(true);
        ads.displayFullScreenAdvertisement();
        assertEquals(1, logged("MoPub will display an interstitial ad"));
        assertEquals(2, logged("window.advertisementCallback()"));
    }

    /**
     * Counts the log entries under the game's tag that contain the text, so each assertion sees
     * the running total since start.
     */
    private int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(game.LOG_TAG)) {
            if (item.msg.contains(text)) count++;
        }
        return count;
    }
}
