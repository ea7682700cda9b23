package com.savegame;

import android.app.Activity;

/**
 * Stand-in for the outside hook com.savegame.SavesRestoringPortable, called first in onCreate:
 * it restores nothing here.
 */
public class SavesRestoringPortable {
    public static void DoSmth(Activity activity) {
    }
}
