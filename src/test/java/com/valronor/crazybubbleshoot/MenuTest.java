/*
 * Exercises the game activity's options menu: level-selector paging and locked tiles, level skips,
 * starting over, the score table that earns skips, and the sound and colourblind toggles. Each
 * test starts from a MainActivity created after the saved max level has been set to 20. It reaches
 * the game through its GameView's thread. The helpers drain the main looper after each UI action,
 * so posted work has run before anything is asserted.
 */
package com.valronor.crazybubbleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private MainActivity mActivity;
	private GameView.GameThread mThread;

	@Before
	public void startGame() {
		// This is written before the activity is built so that setup reads it. With it, tile 3 of
		// the second page (level 19) opens a dialog, while tile 16 of that page (level 32) stays
		// locked.
		context().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("maxlevel", 20).commit();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mThread = ((GameView) mActivity.findViewById(R.id.game)).getThread();
	}

	private Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The menu must exist before clickMenuItem can find the item, so the looper is idled between
	 * opening and clicking. A second idle runs whatever the click posts.
	 */
	private void menu(int item) {
		mActivity.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(mActivity).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int button) {
		// Only the most recent dialog is used, so each helper call answers whichever dialog the
		// previous action opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CharSequence message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void levelSelectorPagesLocksAndStartsALevel() {
		menu(MainActivity.MENU_LEVEL_SELECT);
		TextView label = (TextView) mActivity.findViewById(R.id.level);
		assertEquals("Level: 1 - 16", label.getText().toString());
		assertFalse(mActivity.findViewById(R.id.left_button).isEnabled());

		mActivity.findViewById(R.id.right_button).performClick();
		assertEquals("Level: 17 - 32", label.getText().toString());
		assertTrue(mActivity.findViewById(R.id.left_button).isEnabled());

		ShadowAlertDialog.reset();
		mActivity.findViewById(R.id.l16).performClick();
		// The latest dialog is cleared just before the click, so a null result proves this tile
		// opened nothing.
		assertNull("a locked tile does nothing", ShadowAlertDialog.getLatestAlertDialog());
		// The count starts at 2 because the selector is already on page 2. It stops when the right
		// button disables; 76 pages of 16 levels end at 1216.
		int pages = 2;
		while (mActivity.findViewById(R.id.right_button).isEnabled()) {
			mActivity.findViewById(R.id.right_button).performClick();
			pages++;
		}
		assertEquals(76, pages);
		assertEquals("Level: 1201 - 1216", label.getText().toString());
		// One click here plus the 73 in the loop makes 74 steps back, from page 76 to page 2
		// (levels 17 to 32).
		mActivity.findViewById(R.id.left_button).performClick();
		for (int page = 2; page < 75; page++) {
			mActivity.findViewById(R.id.left_button).performClick();
		}
		assertEquals("Level: 17 - 32", label.getText().toString());

		mActivity.findViewById(R.id.l3).performClick();
		assertEquals("You Selected Level 19", message().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The level index is zero-based, so the displayed level 19 becomes index 18.
		assertEquals(18, mThread.getCurrentLevelIndex());
		assertEquals(View.GONE, ((View) label.getParent()).getVisibility());

		// Reopening the selector is expected to return to the first page rather than the page last
		// viewed.
		menu(MainActivity.MENU_LEVEL_SELECT);
		assertEquals("Level: 1 - 16", label.getText().toString());
		// Back is consumed: it closes the selector and the activity does not finish.
		assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, ((View) label.getParent()).getVisibility());
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void skipTakesOneAndMovesOn() {
		// With no skips left, the menu item shows a toast instead of a dialog.
		Score.setSkipNumber(context(), 0);
		menu(MainActivity.MENU_LEVEL_SKIP);
		assertEquals(context().getString(R.string.no_skip), ShadowToast.getTextOfLatestToast());

		Score.setScore(context(), 0);
		Score.setSkipNumber(context(), 2);
		mActivity.onWindowFocusChanged(true);
		// Index 3 lies below the saved max level of 20. The test expects the "passed" message
		// here, and confirming leaves the level unchanged without using a skip.
		mThread.startGame(3);
		menu(MainActivity.MENU_LEVEL_SKIP);
		assertEquals(context().getString(R.string.skip_passed), message().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, mThread.getCurrentLevelIndex());

		mThread.startGame(20);
		// The item title carries the remaining skips in parentheses, here "(2)".
		assertEquals(context().getString(R.string.skip_chance) + "(2)", shadowOf(mActivity)
				.getOptionsMenu().findItem(MainActivity.MENU_LEVEL_SKIP).getTitle().toString());
		menu(MainActivity.MENU_LEVEL_SKIP);
		assertEquals(context().getString(R.string.skip_message), message().toString());
		// The neutral button dismisses the dialog without skipping.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(20, mThread.getCurrentLevelIndex());
		menu(MainActivity.MENU_LEVEL_SKIP);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming spends one skip (2 becomes 1) and advances the index from 20 to 21.
		assertEquals(1, Score.getSkipNumber(context()));
		assertEquals(21, mThread.getCurrentLevelIndex());
	}

	@Test
	public void newGameStartsOverOnlyWhenConfirmed() {
		Score.setScore(context(), 700);
		mThread.startGame(6);
		menu(MainActivity.MENU_NEW_GAME);
		// Declining must leave both the level and the saved score untouched; only confirming
		// resets both to 0.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(6, mThread.getCurrentLevelIndex());
		assertEquals(700, Score.getScore(context()));
		menu(MainActivity.MENU_NEW_GAME);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, mThread.getCurrentLevelIndex());
		assertEquals(0, Score.getScore(context()));
	}

	@Test
	public void skipsAreEarnedPastEachStepOfTheTable() {
		// The score thresholds for earning skips. A score exactly at steps[k] earns k skips and
		// one point more earns k+1. For example, 15000 gives 1 and 15001 gives 2.
		int[] steps = { 5000, 15000, 65000, 265000, 565000, 1065000, 2065000 };
		for (int skips = 0; skips < steps.length; skips++) {
			for (int over = 0; over <= 1; over++) {
				// All three skip counters are cleared on each pass, so a previous pass's result
				// cannot carry into the next.
				Score.setSkipScore(context(), 0);
				Score.setSkipNumber(context(), 0);
				Score.setAlreadySkipNumber(context(), 0);
				Score.setScore(context(), steps[skips] + over);
				Score.updateSkipNumber(context());
				assertEquals("score " + (steps[skips] + over), skips + over,
						Score.getSkipNumber(context()));
			}
		}
	}

	@Test
	public void soundAndColourblindItems() {
		// The launcher is built so the playing flag starts true, which makes its drop on sound-off
		// observable.
		Robolectric.buildActivity(FrozenBubble.class).setup();
		assertTrue(FrozenBubble.flagIsPlaying);
		menu(MainActivity.MENU_SOUND_OFF);
		assertFalse(MainActivity.getSoundOn());
		// Turning sound off is expected to clear the launcher's static flag as well, and turning
		// it back on to set it again.
		assertFalse(FrozenBubble.flagIsPlaying);
		menu(MainActivity.MENU_SOUND_ON);
		assertTrue(MainActivity.getSoundOn());
		assertTrue(FrozenBubble.flagIsPlaying);

		menu(MainActivity.MENU_COLORBLIND_MODE_ON);
		// The shadow canvas's description names the drawn bitmaps by resource, so the colourblind
		// bubble images show up in the text.
		assertTrue(frame().contains("drawable/bubble_colourblind_"));
		menu(MainActivity.MENU_COLORBLIND_MODE_OFF);
		assertFalse(frame().contains("drawable/bubble_colourblind_"));
	}

	private String frame() {
		// The game is drawn onto an off-screen 320 by 440 bitmap, and the calls recorded by
		// Robolectric are returned as text.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 440, Bitmap.Config.ARGB_8888));
		mThread.doDraw(canvas);
		return shadowOf(canvas).getDescription();
	}
}
