/*
 * Concrete subclass that inherits all its behaviour from AbstractAchievementsActivity unchanged.
 */
package com.lanrador.heroproject;

import com.lanrador.choicescript.AbstractAchievementsActivity;

public class AchievementsActivity extends AbstractAchievementsActivity {
}
