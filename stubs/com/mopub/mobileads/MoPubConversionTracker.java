package com.mopub.mobileads;

import android.content.Context;

/**
 * Stand-in for the MoPub SDK's conversion tracker (an ad service that can't be had): it reports to nobody.
 */
public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
    }
}
