/*
 * Concrete subclass that inherits all its behaviour from AbstractUpgradeActivity unchanged.
 */
package com.lanrador.heroproject;

import com.lanrador.choicescript.AbstractUpgradeActivity;

public class UpgradeActivity extends AbstractUpgradeActivity {

}
