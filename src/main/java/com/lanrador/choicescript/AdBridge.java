package com.lanrador.choicescript;

/**
 * JavaScript interface for full-screen ads
 */
public interface AdBridge {
    /**
     * Per AdsTest, the page's advertisementCallback runs even when no ad is shown, so the page
     * never waits on it.
     */
    void displayFullScreenAdvertisement();

    void destroy();
}
