/*
 * Concrete subclass that inherits all its behaviour from AbstractStatsActivity unchanged.
 */
package com.lanrador.heroproject;

import com.lanrador.choicescript.AbstractStatsActivity;

public class StatsActivity extends AbstractStatsActivity {

}
