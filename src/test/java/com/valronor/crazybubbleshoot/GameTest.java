/*
 * Robolectric tests of the game, run through a real MainActivity and its GameView. Boards are
 * injected with saveState and restoreState, touches are given in field units and mapped to view
 * pixels, and frames are stepped by calling updateGameState directly rather than through the
 * worker thread. Handler messages are recorded in order, and sounds are checked through the
 * SoundPool shadow.
 */
package com.valronor.crazybubbleshoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private ActivityController<MainActivity> mController;
	private GameView mView;
	private GameView.GameThread mThread;
	/**
	 * The what values of the handler messages, in the order they arrive.
	 */
	private ArrayList<Integer> mMessages = new ArrayList<Integer>();

	/**
	 * The dont-rush setting is static, so it is reset after each test to keep it from affecting
	 * the next one.
	 */
	@After
	public void resetSettings() {
		MainActivity.setDontRushMe(false);
	}

	private void start(int style) {
		mController = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("style", style)).setup();
		mView = (GameView) mController.get().findViewById(R.id.game);
		mThread = mView.getThread();
	}

	/** Starts the game on a board given row by row, with the colour to shoot. */
	private void start(int current, int compressor, int shots, String... rows) {
		start(1);
		Bundle state = new Bundle();
		mThread.saveState(state);
		byte[] board = new byte[(GameView.ROWS + 1) * GameView.COLUMNS];
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length(); col++) {
				board[row * GameView.COLUMNS + col] = (byte) (rows[row].charAt(col) - '0');
			}
		}
		state.putByteArray("board", board);
		state.putInt("current", current);
		state.putInt("next", current);
		state.putInt("compressor", compressor);
		state.putInt("shots", shots);
		mThread.restoreState(state);
		mView.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				mMessages.add(msg.what);
			}
		});
	}

	/** A touch at a point of the game's field, pressed and released. */
	private void touch(float x, float y) {
		// Inverse of doTouchEvent's mapping, so x and y are in field units.
		float sx = mThread.mOffsetX + x * mThread.mScale;
		float sy = mThread.mOffsetY + y * mThread.mScale;
		// The press aims and the release fires.
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sx, sy, 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	private void flyOut() {
		// A shot at 10 units per frame crosses the 440-unit field in about 44 frames, so 200
		// frames always covers one flight. Idling the main looper then delivers the handler
		// messages.
		for (int frame = 0; frame < 200 && mThread.mShot != null; frame++) {
			mThread.updateGameState();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean played(int sound) {
		return shadowOf(mThread.mSoundPool).wasResourcePlayed(sound);
	}

	private Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void shotBurstsGroupAndDropsWhatHungFromIt() {
		// Aimed straight up from x 128, the shot comes within 28 units of the 1 at row 2, column 3
		// near y 94 and sticks in row 3, column 3. Together with rows 1 and 2 it makes a group of
		// 3 (30 points), and the 4 at row 3, column 2 hangs only from row 2, column 3, so it falls
		// for 20 more.
		start(1, 0, 0, "22222222", "0001", "00010000", "0040");
		int score = Score.getScore(context());
		touch(GameView.LAUNCH_X, 100);
		assertNotNull(mThread.mShot);
		assertTrue(played(R.raw.launch));
		flyOut();
		assertEquals(0, mThread.mBoard[1][3]);
		assertEquals(0, mThread.mBoard[2][3]);
		assertEquals("the bubble that hung from the group falls", 0, mThread.mBoard[3][2]);
		assertEquals(score + 3 * 10 + 20, Score.getScore(context()));
		assertTrue(played(R.raw.destroy_group));
		assertEquals(GameView.STATE_PLAYING, mThread.mState);
	}

	@Test
	public void shotSticksInNearestFreeCellWithoutBurstUnderThree() {
		// The shot sticks in row 1, column 3 and touches only one 1, at row 0, column 3, so the
		// group has 2 bubbles and nothing bursts.
		start(1, 0, 0, "22212222");
		int score = Score.getScore(context());
		touch(GameView.LAUNCH_X, 100);
		flyOut();
		assertEquals(1, mThread.mBoard[1][3]);
		assertEquals(1, mThread.mBoard[0][3]);
		assertEquals(score, Score.getScore(context()));
		assertTrue(played(R.raw.stick));
		assertFalse(played(R.raw.destroy_group));
	}

	private void key(int keyCode) {
		mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void padTurnsTheLauncherAndShotBouncesOffTheWall() {
		start(1, 0, 0, "22222222");
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(mThread.mAngle < Math.PI / 2);
		// Starting from PI / 2 - 0.05, 21 turns of 0.05 give PI / 2 + 1.0.
		for (int press = 0; press < 21; press++) {
			key(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		assertEquals(Math.PI / 2 + 1, mThread.mAngle, 0.001);
		key(KeyEvent.KEYCODE_DPAD_UP);
		// Above PI / 2 the cosine is negative, so the shot moves left.
		assertTrue(mThread.mShot[2] < 0);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("no second shot while one flies", played(R.raw.noh));
		// About 8.4 units left per frame takes the shot to the left wall within about 13 frames,
		// while it climbs only about 108 units, so it bounces without sticking.
		for (int frame = 0; frame < 20; frame++) {
			mThread.updateGameState();
		}
		assertTrue(mThread.mShot[2] > 0);
		assertTrue(mThread.mShot[0] >= GameView.BUBBLE / 2);
		assertTrue(played(R.raw.rebound));
	}

	@Test
	public void pausedGameWaitsForATouch() {
		start(1, 0, 0, "22222222");
		touch(GameView.LAUNCH_X, 100);
		mController.pause();
		float y = mThread.mShot[1];
		mThread.updateGameState();
		assertEquals(y, mThread.mShot[1], 0);
		// The first touch after the pause only unpauses, so no refusal sound plays.
		touch(GameView.LAUNCH_X, 100);
		assertFalse(played(R.raw.noh));
		mThread.updateGameState();
		assertTrue(mThread.mShot[1] < y);
	}

	@Test
	public void emptyBoardWinsAndTouchGoesOn() {
		// The shot of colour 1 sticks under the two 1s, making a group of 3 that clears the board.
		start(1, 0, 0, "00011000");
		int level = mThread.getCurrentLevelIndex();
		touch(GameView.LAUNCH_X, 100);
		flyOut();
		assertEquals(GameView.STATE_WON, mThread.mState);
		assertEquals(Arrays.asList(2), mMessages);
		assertTrue(played(R.raw.applause));
		touch(GameView.LAUNCH_X, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(level + 1, mThread.getCurrentLevelIndex());
		assertEquals(GameView.STATE_PLAYING, mThread.mState);
		assertEquals(Arrays.asList(2, 1), mMessages);
	}

	@Test
	public void bubbleBelowLastRowLosesAndTouchReplays() {
		// With compressor 11, rows 1 to 12 lose, and the shot sticks in row 1.
		start(1, GameView.ROWS - 1, 0, "22222222");
		int level = mThread.getCurrentLevelIndex();
		touch(GameView.LAUNCH_X, 100);
		flyOut();
		assertEquals(GameView.STATE_LOST, mThread.mState);
		assertEquals(Arrays.asList(0), mMessages);
		assertTrue(played(R.raw.lose));
		touch(GameView.LAUNCH_X, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(level, mThread.getCurrentLevelIndex());
		// Retrying reloads the level, which also resets the ceiling.
		assertEquals(0, mThread.mCompressor);
		assertEquals(Arrays.asList(0, 1), mMessages);
	}

	@Test
	public void waitingTooLongHurriesThenFires() {
		start(1, 0, 0, "22222222");
		for (int frame = 0; frame < GameView.HURRY_FRAMES; frame++) {
			mThread.updateGameState();
		}
		assertTrue(mThread.mHurry);
		assertTrue(played(R.raw.hurry));
		assertNull(mThread.mShot);
		// The 300th call pushes the waiting count to FIRE_FRAMES and forces the shot.
		for (int frame = GameView.HURRY_FRAMES; frame < GameView.FIRE_FRAMES; frame++) {
			mThread.updateGameState();
		}
		assertNotNull(mThread.mShot);

		start(1, 0, 0, "22222222");
		MainActivity.setDontRushMe(true);
		// With the setting on, the waiting count does not advance, even past 300 frames.
		for (int frame = 0; frame <= GameView.FIRE_FRAMES; frame++) {
			mThread.updateGameState();
		}
		assertFalse(mThread.mHurry);
		assertNull(mThread.mShot);
	}

	@Test
	public void ceilingStepsDownEveryFewShots() {
		// The count starts at 6, so the 7th shot leaves the ceiling and the 8th lowers it, after
		// which row 0 sits at 28 + 16 = 44.
		start(1, 0, GameView.SHOTS_PER_CEILING - 2, "22212222");
		touch(GameView.LAUNCH_X, 100);
		flyOut();
		assertEquals(0, mThread.mCompressor);
		touch(GameView.LAUNCH_X, 100);
		flyOut();
		assertEquals(1, mThread.mCompressor);
		assertEquals(GameView.ROW_HEIGHT + GameView.BUBBLE / 2, mThread.cellY(0), 0.01);
		assertTrue(played(R.raw.newroot_solo));
	}

	@Test
	public void eachStyleStartsOnItsSavedLevel() {
		context().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("level", 5).putInt("level-acarde", 9).commit();
		start(1);
		assertEquals(5, mThread.getCurrentLevelIndex());
		start(2);
		assertEquals(9, mThread.getCurrentLevelIndex());

		// Custom levels start on, and save to, their own entry.
		SharedPreferences prefs = context().getSharedPreferences(MainActivity.PREFS_NAME,
				Context.MODE_PRIVATE);
		prefs.edit().putInt("levelCustom", 7).commit();
		mController = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("levels", new byte[0])).setup();
		mThread = ((GameView) mController.get().findViewById(R.id.game)).getThread();
		assertEquals(7, mThread.getCurrentLevelIndex());
		mThread.startGame(8);
		// Losing window focus is the step the test expects to store the custom level, without
		// touching the episode entry.
		mController.get().onWindowFocusChanged(false);
		assertEquals(8, prefs.getInt("levelCustom", 0));
		assertEquals(5, prefs.getInt("level", 0));
	}

	@Test
	public void recreatedActivityShowsTheSameGame() {
		// The level is reloaded and then one cell is changed, so recreation must carry both the
		// level index and the exact board through the saved state.
		start(1, 2, 3, "12312312", "0001");
		mThread.startGame(4);
		mThread.mBoard[1][3] = 5;
		byte[][] board = mThread.mBoard;
		mController.recreate();
		GameView.GameThread thread = ((GameView) mController.get().findViewById(R.id.game))
				.getThread();
		assertEquals(4, thread.getCurrentLevelIndex());
		assertArrayEquals(board, thread.mBoard);
	}

	@Test
	public void levelsAreTheSameForOneIndexWithinBounds() {
		// A level depends only on the level set and the index, not on the starting level. Index 0
		// has 3 rows and 3 colours; the last index, 1213, reaches the cap of 8 of each; and the
		// next-level call stays at the end.
		LevelManager levels = new LevelManager(1, 0);
		assertTrue(Arrays.deepEquals(levels.getLevel(7), new LevelManager(1, 3).getLevel(7)));
		assertFalse(Arrays.deepEquals(levels.getLevel(7), levels.getLevel(8)));
		assertEquals(3, levels.getLevel(0).length);
		assertEquals(3, colours(levels.getLevel(0)));
		byte[][] last = levels.getLevel(LevelManager.NUMBER_OF_LEVELS - 1);
		assertEquals(8, last.length);
		assertEquals(8, colours(last));
		LevelManager end = new LevelManager(1, LevelManager.NUMBER_OF_LEVELS - 1);
		end.goToNextLevel();
		assertEquals(LevelManager.NUMBER_OF_LEVELS - 1, end.getCurrentLevelIndex());
	}

	/**
	 * Also checks that every cell holds a value from 0 to 8.
	 */
	private int colours(byte[][] board) {
		boolean[] seen = new boolean[10];
		int count = 0;
		for (byte[] row : board) {
			for (byte cell : row) {
				assertTrue(cell >= 0 && cell <= 8);
				if (cell != 0 && !seen[cell]) {
					seen[cell] = true;
					count++;
				}
			}
		}
		return count;
	}
}
