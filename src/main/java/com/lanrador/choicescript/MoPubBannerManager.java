package com.lanrador.choicescript;

import android.view.ViewGroup;

import com.lanrador.heroproject.R;
import com.mopub.mobileads.MoPubView;

/**
 * Adds a 50 dp MoPub banner to mainLayout on showBanner and removes and destroys it on hideBanner.
 * isBannerEnabled tracks which of the two ran last.
 */
public class MoPubBannerManager implements BannerManager {
    ChoiceScriptActivity activity;
    
    MoPubView banner;
    boolean isBannerEnabled;
    
    MoPubBannerManager(ChoiceScriptActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean isBannerEnabled() {
        return isBannerEnabled;
    }
    
    @Override
    public void showBanner() {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.mainLayout);
        // Converts 50 dp to pixels, e.g. a density of 2.0 gives a 100 px tall banner.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, height);

        // A new view is created on each call, so showBanner and hideBanner are meant to alternate.
        banner = new MoPubView(activity);
        banner.setAdUnitId(activity.getResources().getString(R.string.mopub_banner));
        banner.setLayoutParams(layoutParams);
        
        layout.addView(banner);
        
        banner.loadAd();
        isBannerEnabled = true;
    }
    
    @Override
    public void hideBanner() {
        // Requires a prior showBanner, since banner is null before that and after each hide.
        banner.destroy();
        
        ViewGroup layout = (ViewGroup) banner.getParent();
        layout.removeView(banner);
        
        banner = null;
        
        isBannerEnabled = false;
    }
    
    @Override
    public void destroy() {
        // The null check covers the case where hideBanner already cleared the banner.
        if (banner != null) {
            banner.destroy();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
