package com.lanrador.choicescript;

/**
 * A screen of its own that shows the game's stats screen
 */
public abstract class AbstractStatsActivity extends ChoiceScriptActivity {
    @Override
    public String getQueryString() {
        return "?forcedScene=choicescript_stats";
    }

    @Override
    public boolean isSecondaryActivity() {
        return true;
    }
}
