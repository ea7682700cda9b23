package com.lanrador.choicescript;

import com.lanrador.heroproject.BuildConfig;

import java.util.Locale;

/**
 * The build flavors of the app: Google Play Store, Amazon, and the one that takes screenshots.
 */
public enum Flavor {
    GPS, AMAZON, SCREENSHOTS;

    public static Flavor currentFlavor() {
        return valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.US));
    }
}
