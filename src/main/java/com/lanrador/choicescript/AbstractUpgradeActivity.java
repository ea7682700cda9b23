package com.lanrador.choicescript;

/**
 * A screen of its own that shows the game's upgrade screen
 */
public abstract class AbstractUpgradeActivity extends ChoiceScriptActivity {
    @Override
    public String getQueryString() {
        return "?forcedScene=upgrade";
    }

    @Override
    public boolean isSecondaryActivity() {
        return true;
    }
}
