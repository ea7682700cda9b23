/*
 * Tests the achievements and upgrade screens, each opened with the parent game's name under
 * "choiceScriptParent". The achievements test opens the screen from the game's menu and rebuilds
 * it from the started intent. It then checks the screen's forced scene and that its billing
 * reports the ad-free state set on the parent. The upgrade test sells "adfree" through PlayStore
 * and pays. It then expects a newly started game to report the purchase.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.lanrador.heroproject.AchievementsActivity;
import com.lanrador.heroproject.UpgradeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SecondaryScreensTest extends GameTest {
    @Test
    public void achievementsScreenLoadsItsOwnSceneWithTheParentsPurchases() {
        start();
        // Marked on the parent before the screen opens, so the child's billing is expected to
        // report it below.
        game.billing.updateAdfree(true);
        select("Achievements");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AchievementsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("HeroProject", intent.getStringExtra("choiceScriptParent"));

        ChoiceScriptActivity achievements = Robolectric.buildActivity(AchievementsActivity.class, intent).setup().get();
        assertEquals("?forcedScene=achievements", shadowOf(achievements.appView).getJavascriptInterface("androidQueryString"));
        achievements.billing.checkPurchase("adfree");
        assertTrue(shadowOf(achievements.appView).getLastLoadedUrl().contains("\"adfree\":true"));
    }

    @Test
    public void upgradeScreenBuysThroughTheStoreUnderTheParentsName() throws Exception {
        PlayStore store = openStore();
        store.sell("adfree", "$1.99");
        Intent intent = new Intent().putExtra("choiceScriptParent", "HeroProject");
        ChoiceScriptActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        assertEquals("?forcedScene=upgrade", shadowOf(upgrade.appView).getJavascriptInterface("androidQueryString"));
        // Null here means the purchase waits on the store's result, handed back through
        // onActivityResult with the request code the activity sent.
        assertNull(upgrade.billing.purchase("adfree"));
        upgrade.onActivityResult(shadowOf(upgrade).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                store.pay("adfree"));
        assertTrue(start().purchasedAdFree());
    }
}
