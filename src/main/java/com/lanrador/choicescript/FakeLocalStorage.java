/*
 * Backs a getItem/setItem/removeItem key-value store with SharedPreferences and logs every call.
 * setItem also records a store name and login flag whenever the key's third "PS"-separated part is
 * "login".
 */
package com.lanrador.choicescript;

import android.content.SharedPreferences;
import android.util.Log;

public class FakeLocalStorage {
    private final ChoiceScriptActivity choiceScriptActivity;
    final SharedPreferences settings;

    FakeLocalStorage(ChoiceScriptActivity choiceScriptActivity, SharedPreferences settings) {
        this.choiceScriptActivity = choiceScriptActivity;
        this.settings = settings;
    }

    public String getItem(String name) {
        Log.v(choiceScriptActivity.LOG_TAG, "Get: " + name);
        // Returns null when the key has never been set or was removed.
        return settings.getString(name, null);
    }

    public void setItem(String name, String value) {
        Log.v(choiceScriptActivity.LOG_TAG, "Set: " + name + " :: " + value);
        // The key must contain at least two "PS" separators, or parts[2] throws; e.g.
        // "xPSshopPSlogin" gives storeName "shop" and subKey "login".
        String[] parts = name.split("PS");

        String storeName = parts[1];
        String subKey = parts[2];

        SharedPreferences.Editor editor = settings.edit();
        if ("login".equals(subKey)) {
            editor.putString("storeName", storeName);
            editor.putBoolean("login", Boolean.parseBoolean(value));
        }

        editor.putString(name, value);
        // commit writes synchronously, so the value is stored before setItem returns.
        editor.commit();
    }

    public void removeItem(String name) {
        Log.v(choiceScriptActivity.LOG_TAG, "Remove: " + name);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        editor.commit();
    }
}
