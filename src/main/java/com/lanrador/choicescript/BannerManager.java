package com.lanrador.choicescript;

/**
 * Shows and hides the ad banner of an activity
 */
public interface BannerManager {
    boolean isBannerEnabled();

    void showBanner();

    void hideBanner();

    void destroy();

    void pause();

    void resume();
}
