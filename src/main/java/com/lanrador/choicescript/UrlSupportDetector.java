/*
 * Reports whether any installed activity can open a URL with ACTION_VIEW. It ignores the system's
 * fallback activity, which only claims the intent and does not handle it.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class UrlSupportDetector {
    private final ChoiceScriptActivity choiceScriptActivity;

    UrlSupportDetector(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    public boolean isSupported(String url) {
        boolean supported = false;
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> list = choiceScriptActivity.getPackageManager()
                    .queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // An empty list leaves supported false. Any single non-fallback entry makes the result
            // true, and the loop still logs every entry.
            for (ResolveInfo info : list) {
                Log.v(choiceScriptActivity.LOG_TAG, "" + info);
                if (info.activityInfo != null
                        && "com.android.fallback.Fallback".equals(info.activityInfo.name)) {
                    // not real support
                    continue;
                }
                supported = true;
            }
        } catch (Exception e) {
            Log.e(choiceScriptActivity.LOG_TAG, "Exception while detecting URL support: " + url, e);
            supported = false;
        }
        return supported;
    }
}
