/*
 * Runs the bubble game on a SurfaceView. initThread builds a GameThread, and the surface callbacks
 * start and stop its worker; each frame the worker locks the canvas, advances the game while
 * holding a lock on the SurfaceHolder, draws, and sleeps. Touches and pad keys, mapped into field
 * units, aim the launcher or fire under that same lock. A shot that sticks joins the board, bursts
 * a same-colour group of three or more, drops whatever no longer hangs from the top row, and may
 * lower the ceiling or end the level. Level ends send the handler 0 (lost) or 2 (won), and a touch
 * that goes on sends 1, so setHandler must run before a level can end and initThread before any
 * callback or input.
 */
package com.valronor.crazybubbleshoot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

/**
 * The game's surface. Its thread moves the game on and draws it; touches and keys aim and fire.
 * The game works in units of a 256 x 440 field (a bubble is 32 wide) that is scaled to the view.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	static final int BUBBLE = 32;
	/**
	 * Rows are 28 units apart but bubbles are 32 tall, so neighbouring rows overlap as in a
	 * hexagonal packing.
	 */
	static final int ROW_HEIGHT = 28;
	static final int COLUMNS = LevelManager.COLUMNS;
	/** A bubble that stays at this row or below it loses the level. */
	static final int ROWS = 12;
	static final int FIELD_WIDTH = COLUMNS * BUBBLE;
	static final int FIELD_HEIGHT = 440;
	/**
	 * Integer division: 256 / 2 gives 128, the middle of the field.
	 */
	static final float LAUNCH_X = FIELD_WIDTH / 2;
	static final float LAUNCH_Y = 380;
	/**
	 * Field units per frame; moveShot splits this into five steps of 2 units each.
	 */
	static final float SPEED = 10;
	/**
	 * Radians kept between the aim and either horizontal, so a shot always has an upward
	 * component.
	 */
	static final float MIN_ANGLE = 0.15f;
	/**
	 * Every 8th stuck shot (8, 16, ...) lowers the ceiling by one row.
	 */
	static final int SHOTS_PER_CEILING = 8;
	/**
	 * Each frame sleeps 40 ms after it is drawn, so 200 frames is at least 8 s before the hurry
	 * warning, and 300 frames at least 12 s before the forced shot.
	 */
	static final int HURRY_FRAMES = 200;
	static final int FIRE_FRAMES = 300;
	static final int FRAME_DELAY = 40;

	/**
	 * These values are also stored in the saved state and restored from it.
	 */
	static final int STATE_PLAYING = 0;
	static final int STATE_WON = 1;
	static final int STATE_LOST = 2;

	/**
	 * A sound's position in this array is the index that playSound receives, so the order must
	 * match MainActivity's SOUND_ constants.
	 */
	private static final int[] SOUNDS = { R.raw.applause, R.raw.lose, R.raw.launch,
			R.raw.destroy_group, R.raw.rebound, R.raw.stick, R.raw.hurry, R.raw.newroot_solo,
			R.raw.noh };
	/**
	 * Colour c (1 to 8) is drawn with entry c - 1.
	 */
	private static final int[] COLOURBLIND = { R.drawable.bubble_colourblind_1,
			R.drawable.bubble_colourblind_2, R.drawable.bubble_colourblind_3,
			R.drawable.bubble_colourblind_4, R.drawable.bubble_colourblind_5,
			R.drawable.bubble_colourblind_6, R.drawable.bubble_colourblind_7,
			R.drawable.bubble_colourblind_8 };

	private GameThread mThread;
	/**
	 * Receives the level-end and go-on messages; set through setHandler.
	 */
	private Handler mHandler;

	/**
	 * All game state is shared between the worker thread and the UI thread's input and save calls;
	 * every access that can race synchronizes on mSurfaceHolder.
	 */
	public class GameThread implements Runnable {

		private SurfaceHolder mSurfaceHolder;
		private Thread mWorker;
		private boolean mRun = false;
		private boolean mPaused = false;

		private LevelManager mLevelManager;
		/**
		 * ROWS + 1 rows; row ROWS is the first row that loses. A cell is 0 when empty or holds a
		 * colour from 1 to 8.
		 */
		byte[][] mBoard = new byte[ROWS + 1][COLUMNS];
		int mState = STATE_PLAYING;
		/**
		 * Number of rows the ceiling has moved down; it shifts every cellY and shrinks the rows
		 * stick may use.
		 */
		int mCompressor = 0;
		/**
		 * Shots stuck since the level was loaded; it drives the ceiling drop.
		 */
		int mShots = 0;
		int mCurrent;
		int mNext;
		/**
		 * Radians measured from the rightward horizontal; PI / 2 aims straight up.
		 */
		double mAngle = Math.PI / 2;
		/**
		 * Frames spent with no shot in flight; fire resets it.
		 */
		int mFramesWaiting = 0;
		boolean mHurry = false;
		/** The flying bubble: x, y, dx, dy; null when none flies. */
		float[] mShot = null;
		int mShotColour;
		/**
		 * Each entry is x, y, vertical speed, colour.
		 */
		private ArrayList<float[]> mFalling = new ArrayList<float[]>();
		private Random mRandom = new Random();

		/**
		 * Field units map to view pixels as pixel = offset + unit * scale; setSurfaceSize sets
		 * these values and doTouchEvent inverts them.
		 */
		float mScale = 1;
		float mOffsetX = 0;
		float mOffsetY = 0;

		SoundPool mSoundPool;
		private int[] mSoundIds = new int[SOUNDS.length];
		private Bitmap[] mColourblind = new Bitmap[COLOURBLIND.length];
		private Bitmap mLauncher;
		private Bitmap mCompressorBitmap;
		private Bitmap mHurryBitmap;
		private Bitmap mWinPanel;
		private Bitmap mLosePanel;
		private Paint mTextPaint = new Paint();
		private RectF mBubbleRect = new RectF();

		/**
		 * Loads every sound and overlay bitmap once, then the starting level (LevelManager clamps
		 * it into range), so the game is ready before the surface exists.
		 */
		public GameThread(SurfaceHolder surfaceHolder, int startingLevel) {
			mSurfaceHolder = surfaceHolder;
			Context context = getContext();
			mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			for (int i = 0; i < SOUNDS.length; i++) {
				mSoundIds[i] = mSoundPool.load(context, SOUNDS[i], 1);
			}
			for (int i = 0; i < COLOURBLIND.length; i++) {
				mColourblind[i] = BitmapFactory.decodeResource(getResources(), COLOURBLIND[i]);
			}
			mLauncher = BitmapFactory.decodeResource(getResources(), R.drawable.launcher);
			mCompressorBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.compressor);
			mHurryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hurry);
			mWinPanel = BitmapFactory.decodeResource(getResources(), R.drawable.win_panel);
			mLosePanel = BitmapFactory.decodeResource(getResources(), R.drawable.lose_panel);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextSize(14);
			mTextPaint.setAntiAlias(true);
			mLevelManager = new LevelManager(1, startingLevel);
			loadLevel();
		}

		/**
		 * lockCanvas can return null while the surface is not ready. The game still advances, but
		 * only a locked canvas is drawn and then posted, and posting happens in finally so a
		 * drawing exception cannot leave the canvas locked.
		 */
		public void run() {
			while (mRun) {
				Canvas c = null;
				try {
					c = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {
						updateGameState();
						if (c != null) {
							doDraw(c);
						}
					}
				} finally {
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
				try {
					Thread.sleep(FRAME_DELAY);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Each start creates a new Thread, since a finished Thread cannot run again. The stop path
		 * joins, so when it returns no frame is running; surfaceDestroyed depends on this before
		 * the surface goes away. An interrupt during the join is ignored.
		 */
		void setRunning(boolean run) {
			if (run && !mRun) {
				mRun = true;
				mWorker = new Thread(this);
				mWorker.start();
			} else if (!run && mRun) {
				mRun = false;
				try {
					mWorker.join();
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * The field is scaled uniformly to fit and then centred. For a 512 x 1000 view, scale =
		 * min(2, 2.27) = 2, offsetX = 0 and offsetY = (1000 - 880) / 2 = 60.
		 */
		void setSurfaceSize(int width, int height) {
			mScale = Math.min((float) width / FIELD_WIDTH, (float) height / FIELD_HEIGHT);
			mOffsetX = (width - FIELD_WIDTH * mScale) / 2;
			mOffsetY = (height - FIELD_HEIGHT * mScale) / 2;
		}

		public int getCurrentLevelIndex() {
			return mLevelManager.getCurrentLevelIndex();
		}

		public void newGame() {
			startGame(0);
		}

		/**
		 * At the last level LevelManager keeps the index unchanged, so that level is reloaded.
		 */
		public void nextGame() {
			synchronized (mSurfaceHolder) {
				mLevelManager.goToNextLevel();
				loadLevel();
			}
		}

		public void startGame(int index) {
			synchronized (mSurfaceHolder) {
				mLevelManager.setCurrentLevel(index);
				loadLevel();
			}
		}

		/**
		 * Only sets the flag: updateGameState then does nothing, and the next release or pad
		 * action unpauses instead of firing.
		 */
		public void pause() {
			synchronized (mSurfaceHolder) {
				mPaused = true;
			}
		}

		/**
		 * Rows of the level beyond ROWS are not copied. The colours are picked only after the new
		 * board is in place, so they come from this level's board.
		 */
		private void loadLevel() {
			byte[][] level = mLevelManager.getCurrentLevel();
			mBoard = new byte[ROWS + 1][COLUMNS];
			for (int row = 0; row < level.length && row < ROWS; row++) {
				System.arraycopy(level[row], 0, mBoard[row], 0, COLUMNS);
			}
			mState = STATE_PLAYING;
			mPaused = false;
			mCompressor = 0;
			mShots = 0;
			mShot = null;
			mFalling.clear();
			mFramesWaiting = 0;
			mHurry = false;
			mAngle = Math.PI / 2;
			mCurrent = pickColour();
			mNext = pickColour();
			Score.getScore(getContext());
		}

		/**
		 * The board is flattened row by row into 13 * 8 = 104 bytes. A flying shot, falling
		 * bubbles, the aim and the hurry state are not saved.
		 */
		public void saveState(Bundle map) {
			synchronized (mSurfaceHolder) {
				byte[] board = new byte[(ROWS + 1) * COLUMNS];
				for (int row = 0; row <= ROWS; row++) {
					System.arraycopy(mBoard[row], 0, board, row * COLUMNS, COLUMNS);
				}
				map.putByteArray("board", board);
				map.putInt("level", getCurrentLevelIndex());
				map.putInt("state", mState);
				map.putInt("compressor", mCompressor);
				map.putInt("shots", mShots);
				map.putInt("current", mCurrent);
				map.putInt("next", mNext);
			}
		}

		/**
		 * loadLevel first resets every per-level field and clears any shot, and the saved values
		 * are then written over it. The stored board must contain at least 104 bytes.
		 */
		public void restoreState(Bundle map) {
			synchronized (mSurfaceHolder) {
				mLevelManager.setCurrentLevel(map.getInt("level"));
				loadLevel();
				byte[] board = map.getByteArray("board");
				for (int row = 0; row <= ROWS; row++) {
					System.arraycopy(board, row * COLUMNS, mBoard[row], 0, COLUMNS);
				}
				mState = map.getInt("state");
				mCompressor = map.getInt("compressor");
				mShots = map.getInt("shots");
				mCurrent = map.getInt("current");
				mNext = map.getInt("next");
			}
		}

		/**
		 * One frame: falling bubbles drop, the shot flies, and a player who waits too long is
		 * hurried and then fires anyway.
		 */
		void updateGameState() {
			// A pause freezes everything, including falling bubbles.
			if (mPaused) {
				return;
			}
			// The list is walked backwards so that removing entry i does not skip the next one.
			// Speed grows by 1 each frame, so a bubble falls 0, 1, 2, ... units, and it is dropped
			// once its centre is below 472.
			for (int i = mFalling.size() - 1; i >= 0; i--) {
				float[] f = mFalling.get(i);
				f[1] += f[2];
				f[2] += 1;
				if (f[1] > FIELD_HEIGHT + BUBBLE) {
					mFalling.remove(i);
				}
			}
			// Falling bubbles keep moving after a win or loss, so the last burst finishes its
			// fall.
			if (mState != STATE_PLAYING) {
				return;
			}
			if (mShot != null) {
				moveShot();
			} else if (!MainActivity.getDontRushMe()) {
				mFramesWaiting++;
				// The equality test makes the warning sound play once; the shot is forced at frame
				// 300.
				if (mFramesWaiting == HURRY_FRAMES) {
					mHurry = true;
					playSound(MainActivity.SOUND_HURRY);
				} else if (mFramesWaiting >= FIRE_FRAMES) {
					fire();
				}
			}
		}

		/**
		 * A fire request while a shot is flying only plays a refusal sound.
		 */
		private void fire() {
			if (mShot != null) {
				playSound(MainActivity.SOUND_NOH);
				return;
			}
			// The y speed is negated because screen y grows downwards; at PI / 2 the speed is (0,
			// -10).
			mShot = new float[] { LAUNCH_X, LAUNCH_Y, (float) Math.cos(mAngle) * SPEED,
					-(float) Math.sin(mAngle) * SPEED };
			mShotColour = mCurrent;
			mCurrent = mNext;
			mNext = pickColour();
			mFramesWaiting = 0;
			mHurry = false;
			playSound(MainActivity.SOUND_LAUNCH);
		}

		/**
		 * Moves the shot in small steps, so that it cannot pass through a bubble, bouncing off
		 * the side walls.
		 */
		private void moveShot() {
			// Wall hits mirror x about the 16-unit margin: x = 14 becomes 18 at the left, and x =
			// 242 becomes 238 at the right. The rebound sound plays at most once per frame, and
			// not at all when the shot sticks in that same frame.
			float[] s = mShot;
			boolean bounced = false;
			for (int step = 0; step < 5; step++) {
				s[0] += s[2] / 5;
				s[1] += s[3] / 5;
				if (s[0] < BUBBLE / 2) {
					s[0] = BUBBLE - s[0];
					s[2] = -s[2];
					bounced = true;
				} else if (s[0] > FIELD_WIDTH - BUBBLE / 2) {
					s[0] = 2 * (FIELD_WIDTH - BUBBLE / 2) - s[0];
					s[2] = -s[2];
					bounced = true;
				}
				// The shot sticks when its top edge reaches the ceiling line or it comes near a
				// bubble on the board.
				if (s[1] - BUBBLE / 2 <= ceilingY() || touchesBubble(s[0], s[1])) {
					stick(s[0], s[1]);
					return;
				}
			}
			if (bounced) {
				playSound(MainActivity.SOUND_REBOUND);
			}
		}

		/**
		 * For example, compressor 2 puts the ceiling at 56.
		 */
		private float ceilingY() {
			return mCompressor * ROW_HEIGHT;
		}

		/**
		 * Odd rows shift half a bubble to the right. Row 1, column 3 gives 96 + 16 + 16 = 128.
		 */
		float cellX(int row, int col) {
			return col * BUBBLE + BUBBLE / 2 + (row % 2 == 1 ? BUBBLE / 2 : 0);
		}

		/**
		 * Row 0 with compressor 1 gives 28 + 16 = 44.
		 */
		float cellY(int row) {
			return ceilingY() + row * ROW_HEIGHT + BUBBLE / 2;
		}

		/**
		 * Odd rows hold only 7 cells, so column 7 is never valid there.
		 */
		private boolean valid(int row, int col) {
			return row >= 0 && row <= ROWS && col >= 0
					&& col < (row % 2 == 0 ? COLUMNS : COLUMNS - 1);
		}

		/**
		 * Contact means the centres are less than 28 units apart, a little less than the 32-unit
		 * width, so a shot can graze past bubbles that are slightly off its line.
		 */
		private boolean touchesBubble(float x, float y) {
			for (int row = 0; row <= ROWS; row++) {
				for (int col = 0; col < COLUMNS; col++) {
					if (mBoard[row][col] != 0) {
						float dx = cellX(row, col) - x;
						float dy = cellY(row) - y;
						if (dx * dx + dy * dy < (BUBBLE - 4) * (BUBBLE - 4)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Puts the shot in the nearest free cell, bursts its group of three or more with the
		 * bubbles that no longer hang from the ceiling, and ends the level when the board is
		 * empty or a bubble stays below the last row.
		 */
		private void stick(float x, float y) {
			// The search covers only the rows that are still above the field bottom once the
			// ceiling has come down, that is row + mCompressor <= ROWS.
			mShot = null;
			int bestRow = 0;
			int bestCol = 0;
			float best = Float.MAX_VALUE;
			for (int row = 0; row + mCompressor <= ROWS; row++) {
				for (int col = 0; col < COLUMNS; col++) {
					if (valid(row, col) && mBoard[row][col] == 0) {
						float dx = cellX(row, col) - x;
						float dy = cellY(row) - y;
						if (dx * dx + dy * dy < best) {
							best = dx * dx + dy * dy;
							bestRow = row;
							bestCol = col;
						}
					}
				}
			}
			mBoard[bestRow][bestCol] = (byte) mShotColour;

			boolean[][] group = new boolean[ROWS + 1][COLUMNS];
			// The count includes the new bubble, so it plus two touching bubbles of its colour are
			// enough for a burst, at 10 points each.
			int size = mark(group, bestRow, bestCol, mShotColour);
			if (size >= 3) {
				remove(group, 10);
				playSound(MainActivity.SOUND_DESTROY);
				// Every bubble that can be reached from a top-row bubble, whatever its colour,
				// counts as hanging; any other bubble left on the board falls for 20 points.
				boolean[][] hanging = new boolean[ROWS + 1][COLUMNS];
				for (int col = 0; col < COLUMNS; col++) {
					mark(hanging, 0, col, 0);
				}
				boolean[][] loose = new boolean[ROWS + 1][COLUMNS];
				for (int row = 0; row <= ROWS; row++) {
					for (int col = 0; col < COLUMNS; col++) {
						loose[row][col] = mBoard[row][col] != 0 && !hanging[row][col];
					}
				}
				remove(loose, 20);
			} else {
				playSound(MainActivity.SOUND_STICK);
			}

			// Every stuck shot counts, whether or not it burst anything.
			mShots++;
			if (mShots % SHOTS_PER_CEILING == 0) {
				mCompressor++;
				playSound(MainActivity.SOUND_NEWROOT);
			}

			ArrayList<Integer> colours = boardColours();
			// A board with no colour left means every bubble is gone.
			if (colours.isEmpty()) {
				endLevel(STATE_WON, MainActivity.SOUND_WON, 2);
				return;
			}
			// These rows sit at or below the position of row ROWS without compression. With
			// compressor 0 only row 12 loses; with compressor 11 rows 1 to 12 do. The row >= 0
			// test handles a compressor larger than ROWS.
			for (int row = ROWS - mCompressor; row <= ROWS; row++) {
				for (int col = 0; col < COLUMNS; col++) {
					if (row >= 0 && mBoard[row][col] != 0) {
						endLevel(STATE_LOST, MainActivity.SOUND_LOST, 0);
						return;
					}
				}
			}
			// After a burst the loaded colours may no longer be on the board, and those are
			// replaced by colours that are.
			if (!colours.contains(mCurrent)) {
				mCurrent = pickColour();
			}
			if (!colours.contains(mNext)) {
				mNext = pickColour();
			}
		}

		/**
		 * Marks the bubbles joined to (row, col): of that colour, or of any colour when colour
		 * is 0. Returns how many were newly marked.
		 */
		private int mark(boolean[][] marks, int row, int col, int colour) {
			// Invalid, already marked or empty cells stop the recursion, so each cell is counted
			// once; colour 0 matches any bubble but never an empty cell.
			if (!valid(row, col) || marks[row][col] || mBoard[row][col] == 0
					|| (colour != 0 && mBoard[row][col] != colour)) {
				return 0;
			}
			marks[row][col] = true;
			// Neighbours above and below are columns col - 1 and col for even rows, and col and
			// col + 1 for odd rows. Row 1, column 3 (x 128) touches row 0, columns 3 and 4 (x 112
			// and 144).
			int shift = row % 2 == 0 ? -1 : 0;
			return 1 + mark(marks, row, col - 1, colour) + mark(marks, row, col + 1, colour)
					+ mark(marks, row - 1, col + shift, colour)
					+ mark(marks, row - 1, col + shift + 1, colour)
					+ mark(marks, row + 1, col + shift, colour)
					+ mark(marks, row + 1, col + shift + 1, colour);
		}

		private void remove(boolean[][] marks, int points) {
			for (int row = 0; row <= ROWS; row++) {
				for (int col = 0; col < COLUMNS; col++) {
					if (marks[row][col]) {
						// Each removed bubble starts falling from its own cell with speed 0 and
						// keeps its colour for drawing.
						mFalling.add(new float[] { cellX(row, col), cellY(row), 0,
								mBoard[row][col] });
						mBoard[row][col] = 0;
						Score.addScore(getContext(), points);
					}
				}
			}
		}

		/**
		 * The state changes before the message is sent, so the next touch goes on to the next
		 * level or retries. mHandler must already be set.
		 */
		private void endLevel(int state, int sound, int message) {
			mState = state;
			Score.submit(getContext());
			playSound(sound);
			mHandler.sendEmptyMessage(message);
		}

		/**
		 * Distinct colours in order of first appearance, including row ROWS.
		 */
		private ArrayList<Integer> boardColours() {
			ArrayList<Integer> colours = new ArrayList<Integer>();
			for (byte[] row : mBoard) {
				for (byte cell : row) {
					if (cell != 0 && !colours.contains((int) cell)) {
						colours.add((int) cell);
					}
				}
			}
			return colours;
		}

		private int pickColour() {
			ArrayList<Integer> colours = boardColours();
			// An empty board gives colour 1, so drawBubble never gets colour 0.
			return colours.isEmpty() ? 1 : colours.get(mRandom.nextInt(colours.size()));
		}

		private void playSound(int sound) {
			if (MainActivity.getSoundOn()) {
				mSoundPool.play(mSoundIds[sound], 1, 1, 0, 0, 1);
			}
		}

		/**
		 * A touch unpauses, goes on after a won or lost level, or fires.
		 */
		private void action() {
			// The order matters: a touch after a pause only unpauses; after a win or loss it moves
			// on and sends 1; only during play does it fire.
			if (mPaused) {
				mPaused = false;
			} else if (mState == STATE_WON) {
				nextGame();
				mHandler.sendEmptyMessage(1);
			} else if (mState == STATE_LOST) {
				loadLevel();
				mHandler.sendEmptyMessage(1);
			} else {
				fire();
			}
		}

		private void setAngle(double angle) {
			// Clamps the aim to [0.15, PI - 0.15].
			mAngle = Math.max(MIN_ANGLE, Math.min(Math.PI - MIN_ANGLE, angle));
		}

		boolean doTouchEvent(MotionEvent event) {
			synchronized (mSurfaceHolder) {
				// Inverts the field-to-view mapping, so x and y are in field units.
				float x = (event.getX() - mOffsetX) / mScale;
				float y = (event.getY() - mOffsetY) / mScale;
				// Press and move only aim; the release acts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					action();
				} else if (!mPaused && mState == STATE_PLAYING) {
					// A touch straight above the launcher, say at (128, 100), gives atan2(280, 0)
					// = PI / 2.
					double angle = Math.atan2(LAUNCH_Y - y, x - LAUNCH_X);
					// Below the launcher the aim stays at the side the touch is on.
					setAngle(angle < -Math.PI / 2 ? Math.PI : angle);
				}
				return true;
			}
		}

		boolean doKeyDown(int keyCode) {
			synchronized (mSurfaceHolder) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// Left adds 0.05 rad, which turns the aim counter-clockwise towards the left
					// wall.
					setAngle(mAngle + 0.05);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					setAngle(mAngle - 0.05);
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_DPAD_UP:
					action();
					return true;
				}
				// Keys not used here return false so the view can hand them on.
				return false;
			}
		}

		private void drawBubble(Canvas canvas, Bitmap[] bubbles, int colour, float x, float y) {
			Bitmap bitmap = MainActivity.getMode() == MainActivity.GAME_COLORBLIND
					? mColourblind[colour - 1] : bubbles[colour - 1];
			if (bitmap != null) {
				mBubbleRect.set(x - BUBBLE / 2, y - BUBBLE / 2, x + BUBBLE / 2, y + BUBBLE / 2);
				canvas.drawBitmap(bitmap, null, mBubbleRect, null);
			}
		}

		/**
		 * Draws one frame on the given canvas, scaled to its size.
		 */
		public void doDraw(Canvas canvas) {
			// The view must belong to a MainActivity, which supplies the bubble bitmaps and
			// background.
			MainActivity activity = (MainActivity) getContext();
			Bitmap[] bubbles = { activity.bubble_1, activity.bubble_2, activity.bubble_3,
					activity.bubble_4, activity.bubble_5, activity.bubble_6, activity.bubble_7,
					activity.bubble_8 };
			setSurfaceSize(canvas.getWidth(), canvas.getHeight());
			canvas.drawColor(Color.BLACK);
			// The background fills the whole view in pixels, before the field transform is
			// applied.
			if (activity.background2 != null) {
				canvas.drawBitmap(activity.background2, null,
						new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			}
			canvas.save();
			canvas.translate(mOffsetX, mOffsetY);
			canvas.scale(mScale, mScale);
			if (mCompressor > 0) {
				canvas.drawBitmap(mCompressorBitmap, null,
						new RectF(0, 0, FIELD_WIDTH, ceilingY()), null);
			}
			for (int row = 0; row <= ROWS; row++) {
				for (int col = 0; col < COLUMNS; col++) {
					if (mBoard[row][col] != 0) {
						drawBubble(canvas, bubbles, mBoard[row][col], cellX(row, col),
								cellY(row));
					}
				}
			}
			for (float[] f : mFalling) {
				drawBubble(canvas, bubbles, (int) f[3], f[0], f[1]);
			}
			if (mShot != null) {
				drawBubble(canvas, bubbles, mShotColour, mShot[0], mShot[1]);
			}
			canvas.save();
			// Canvas rotation is clockwise in degrees: aiming straight up gives 0, and aiming to
			// the right gives a positive, clockwise turn.
			canvas.rotate(90 - (float) Math.toDegrees(mAngle), LAUNCH_X, LAUNCH_Y);
			canvas.drawBitmap(mLauncher, null, new RectF(LAUNCH_X - BUBBLE / 2,
					LAUNCH_Y - 2 * BUBBLE, LAUNCH_X + BUBBLE / 2, LAUNCH_Y), null);
			canvas.restore();
			drawBubble(canvas, bubbles, mCurrent, LAUNCH_X, LAUNCH_Y);
			// The next bubble sits to the right of and below the launcher, at (192, 396).
			drawBubble(canvas, bubbles, mNext, LAUNCH_X + 2 * BUBBLE, LAUNCH_Y + BUBBLE / 2);
			if (mHurry) {
				canvas.drawBitmap(mHurryBitmap, null, new RectF(64, 240, 192, 272), null);
			}
			if (mState != STATE_PLAYING) {
				canvas.drawBitmap(mState == STATE_WON ? mWinPanel : mLosePanel, null,
						new RectF(48, 140, 208, 220), null);
			}
			canvas.drawText("Level " + (getCurrentLevelIndex() + 1), 8, FIELD_HEIGHT - 12,
					mTextPaint);
			canvas.drawText("Score " + Score.getScore(getContext()), FIELD_WIDTH / 2 + 24,
					FIELD_HEIGHT - 12, mTextPaint);
			canvas.restore();
		}

		/**
		 * The worker is stopped first so that no frame draws with a released pool or recycled
		 * bitmap.
		 */
		private void cleanUp() {
			setRunning(false);
			mSoundPool.release();
			for (Bitmap b : mColourblind) {
				b.recycle();
			}
			mLauncher.recycle();
			mCompressorBitmap.recycle();
			mHurryBitmap.recycle();
			mWinPanel.recycle();
			mLosePanel.recycle();
		}
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Focus is needed for the pad keys to reach onKeyDown.
		setFocusable(true);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Without custom levels the game starts on the level saved for the current style.
	 */
	public void initThread(byte[] customLevels, int startingLevel) {
		// The passed starting level is replaced by the saved one; style 1 reads "level" and any
		// other style reads "level-acarde".
		if (customLevels == null) {
			SharedPreferences sp = getContext().getSharedPreferences(MainActivity.PREFS_NAME,
					Context.MODE_PRIVATE);
			startingLevel = sp.getInt(GameStyle.mCurrentStyle == 1 ? "level" : "level-acarde",
					0);
		}
		mThread = new GameThread(getHolder(), startingLevel);
	}

	public GameThread getThread() {
		return mThread;
	}

	public void cleanUp() {
		mThread.cleanUp();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mThread.doTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Keys the game does not use go to the default handling.
		return mThread.doKeyDown(keyCode) || super.onKeyDown(keyCode, msg);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// doDraw also recomputes the scale from each canvas, so these calls only matter for input
		// that arrives before the next frame.
		mThread.setSurfaceSize(w, h);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mThread.setSurfaceSize(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mThread.setRunning(true);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mThread.setRunning(false);
	}
}
