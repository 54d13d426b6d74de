/*
 * Checks launcher navigation and game startup under Robolectric. The first test clicks each
 * launcher button and reads back the activity each click started. The second test starts the game
 * with style 2. It then checks the global style, the game view, the ad layout's content and the
 * new-game menu item.
 */
package com.valronor.crazybubbleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.adwhirl.AdWhirlLayout;
import com.ixnotro.MoreAppsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherButtonsStartTheirScreens() {
		FrozenBubble launcher = Robolectric.buildActivity(FrozenBubble.class).setup().get();
		// Building the launcher through setup is expected to be enough to raise this static flag;
		// no click is needed.
		assertTrue(FrozenBubble.flagIsPlaying);
		ShadowActivity shadow = shadowOf(launcher);

		launcher.findViewById(R.id.episode1).performClick();
		// getNextStartedActivity removes intents in the order they were started, so each click's
		// intent is read back right after that click. The default of 0 in getIntExtra makes a
		// missing "style" extra fail the check.
		Intent episode = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("style", 0));

		launcher.findViewById(R.id.arcade).performClick();
		Intent arcade = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), arcade.getComponent().getClassName());
		assertEquals(2, arcade.getIntExtra("style", 0));

		launcher.findViewById(R.id.btnFreeApps).performClick();
		assertEquals(MoreAppsListActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gameStartsWithViewAdsAndMenu() {
		// The launcher is built first, as on a phone, so whatever its startup sets is in place
		// before the game activity is created.
		Robolectric.buildActivity(FrozenBubble.class).setup();
		MainActivity game = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("style", 2)).setup().get();
		assertEquals(2, GameStyle.mCurrentStyle);
		assertTrue(game.findViewById(R.id.game) instanceof GameView);
		AdWhirlLayout ads = (AdWhirlLayout) game.findViewById(R.id.adwhirl_layout);
		// The ad layout posts its request to the main looper, so the banner child appears only
		// after the queue is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ads.getChildCount());
		game.openOptionsMenu();
		// Idling lets the menu be built before it is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(game).getOptionsMenu().findItem(MainActivity.MENU_NEW_GAME));
	}
}
