/*
 * Concrete ChoiceScriptActivity whose only change is making shouldShowTitle return true.
 */
package com.lanrador.heroproject;

import com.lanrador.choicescript.ChoiceScriptActivity;

public class HeroProject extends ChoiceScriptActivity {

    @Override
    public boolean shouldShowTitle() {
        return true;
    }
    
}
