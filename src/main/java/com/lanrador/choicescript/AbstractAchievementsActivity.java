package com.lanrador.choicescript;

/**
 * A screen of its own that shows the game's achievements screen
 */
public abstract class AbstractAchievementsActivity extends ChoiceScriptActivity {
    @Override
    public String getQueryString() {
        return "?forcedScene=achievements";
    }

    @Override
    public boolean isSecondaryActivity() {
        return true;
    }
}
