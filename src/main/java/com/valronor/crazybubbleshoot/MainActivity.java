/*
 * Hosts the bubble game. It reads the style from the launch intent, builds the game view and its
 * thread, and saves the reached level to the shared preferences whenever the window loses focus,
 * raising "maxlevel" so that more levels unlock. The options menu changes process-wide settings
 * held in static synchronized fields, and it also drives new games, level skips and a paged level
 * selector. The selector is a layout laid over the game; setOffset fills its sixteen tiles for one
 * page, locking each level above "maxlevel", and a tapped tile goes through a confirm dialog to
 * the game thread's startGame. The game view reports back through handler, whose message codes
 * show or hide the ad layout.
 */
package com.valronor.crazybubbleshoot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.valronor.crazybubbleshoot.audio.Helper;

/**
 * Main activity
 */
public class MainActivity extends Activity {

	private static final String EDITORACTION = "org.jfedor.frozenbubble.GAME";

	/**
	 * Name of the private preferences file that holds every key this class reads or writes:
	 * "level", "level-acarde", "levelCustom" and "maxlevel".
	 */
	public static final String PREFS_NAME = "frozenbubble";

	private GameView mGameView;
	private GameView.GameThread mGameThread;

	/**
	 * Starts true, so the setFullscreen call at the end of onCreate hides the status bar; the
	 * fullscreen menu items flip it afterwards.
	 */
	private boolean fullscreen = true;
	public static final int GAME_NORMAL = 0;
	public static final int GAME_COLORBLIND = 1;
	/**
	 * Static, so the mode outlives a recreated activity and is shared within the process; it is
	 * private and only the synchronized accessors below touch it.
	 */
	private static int gameMode = GAME_NORMAL;

	private static boolean soundOn = true;
	private static boolean dontRushMe = false;

	public static final int SHOW = 1;
	public static final int HIDE = 2;

	/**
	 * Equals the count of the SOUND_ ids that follow, which run from 0 to 8.
	 */
	public static final int NUM_SOUNDS = 9;
	public static final int SOUND_WON = 0;
	public static final int SOUND_LOST = 1;
	public static final int SOUND_LAUNCH = 2;
	public static final int SOUND_DESTROY = 3;
	public static final int SOUND_REBOUND = 4;
	public static final int SOUND_STICK = 5;
	public static final int SOUND_HURRY = 6;
	public static final int SOUND_NEWROOT = 7;
	public static final int SOUND_NOH = 8;

	/**
	 * Decides which key onWindowFocusChanged writes: "levelCustom" when true, otherwise the key of
	 * the current style.
	 */
	private boolean activityCustomStarted = false;

	/**
	 * Menu ids come in on/off pairs, and onPrepareOptionsMenu shows only the member of each pair
	 * that would change the current setting.
	 */
	public static final int MENU_COLORBLIND_MODE_ON = 1;
	public static final int MENU_COLORBLIND_MODE_OFF = 2;
	public static final int MENU_FULLSCREEN_ON = 3;
	public static final int MENU_FULLSCREEN_OFF = 4;

	public static final int MENU_SOUND_ON = 5;
	public static final int MENU_SOUND_OFF = 6;
	public static final int MENU_DONT_RUSH_ME = 7;
	public static final int MENU_RUSH_ME = 8;
	public static final int MENU_NEW_GAME = 9;
	public static final int MENU_ABOUT = 10;
	public static final int MENU_EDITOR = 11;
	public static final int MENU_LEVEL_SELECT = 12;
	public static final int MENU_LEVEL_SKIP = 13;
	/**
	 * Ids for showDialog; the level confirm dialog uses the literal id 100 rather than a constant.
	 */
	static final int DIALOG_SKIP_PASSED = 1;
	static final int DIALOG_SKIP = 2;
	public static final int START_ACTIVITY_REQUEST_FOR_LEVEL_SELECTER = 10001;

	// Handler for level selector
	Handler mStartHandler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that constructs the activity,
		// so showLevelSelector runs on the main thread after the menu callback has returned.
		@Override
		public void handleMessage(Message msg) {
			showLevelSelector();
		}

	};

	// Ad layout
	AdWhirlLayout adWhirlLayout;

	/**
	 * Every item is added once here; the visibility of the paired items and the skip title are
	 * kept current later by onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem miNewGame = menu.add(0, MENU_NEW_GAME, 0,
				R.string.menu_new_game);
		miNewGame.setIcon(R.drawable.new_game);
		MenuItem miLevelSelect = menu.add(0, MENU_LEVEL_SELECT, 0,
				R.string.menu_level_select);
		miLevelSelect.setIcon(R.drawable.pick_level);

		// The title appends the stored skip count in parentheses, so with three skips left it ends
		// in "(3)".
		MenuItem miLevelSkip = menu.add(
				0,
				MENU_LEVEL_SKIP,
				0,
				getText(R.string.skip_chance) + "("
						+ Score.getSkipNumber(getBaseContext()) + ")");
		miLevelSkip.setIcon(R.drawable.skip_chance);
		MenuItem miColorblindOn = menu.add(0, MENU_COLORBLIND_MODE_ON, 0,
				R.string.menu_colorblind_mode_on);
		miColorblindOn.setIcon(R.drawable.colorblind_mode);
		MenuItem miColorblindOff = menu.add(0, MENU_COLORBLIND_MODE_OFF, 0,
				R.string.menu_colorblind_mode_off);
		miColorblindOff.setIcon(R.drawable.colorblind_mode);

		MenuItem miSoundOn = menu.add(0, MENU_SOUND_ON, 0,
				R.string.menu_sound_on);
		miSoundOn.setIcon(R.drawable.sound_on);
		MenuItem miSoundOff = menu.add(0, MENU_SOUND_OFF, 0,
				R.string.menu_sound_off);
		miSoundOff.setIcon(R.drawable.sound_off);

		MenuItem miFullscreenOn = menu.add(0, MENU_FULLSCREEN_ON, 0,
				R.string.menu_fullscreen_on);
		miFullscreenOn.setIcon(R.drawable.fullscreen_on);
		MenuItem miFullscreenOff = menu.add(0, MENU_FULLSCREEN_OFF, 0,
				R.string.menu_fullscreen_off);
		miFullscreenOff.setIcon(R.drawable.fullscreen_off);

		MenuItem miDontRushMe = menu.add(0, MENU_DONT_RUSH_ME, 0,
				R.string.menu_dont_rush_me);
		miDontRushMe.setIcon(R.drawable.timer_off);
		MenuItem miRushMe = menu.add(0, MENU_RUSH_ME, 0, R.string.menu_rush_me);
		miRushMe.setIcon(R.drawable.timer_on);

		return true;
	}

	/**
	 * Runs before the menu is shown, or after invalidateOptionsMenu, so each pair reflects the
	 * live setting: with sound on, MENU_SOUND_OFF is visible and MENU_SOUND_ON hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(MENU_LEVEL_SELECT).setVisible(true);
		menu.findItem(MENU_SOUND_ON).setVisible(!getSoundOn());
		menu.findItem(MENU_SOUND_OFF).setVisible(getSoundOn());
		menu.findItem(MENU_COLORBLIND_MODE_ON).setVisible(getMode() == GAME_NORMAL);
		menu.findItem(MENU_COLORBLIND_MODE_OFF).setVisible(getMode() != GAME_NORMAL);
		menu.findItem(MENU_FULLSCREEN_ON).setVisible(!fullscreen);
		menu.findItem(MENU_FULLSCREEN_OFF).setVisible(fullscreen);
		menu.findItem(MENU_DONT_RUSH_ME).setVisible(!getDontRushMe());
		menu.findItem(MENU_RUSH_ME).setVisible(getDontRushMe());
		// The count is read again because a skip or Score.updateSkipNumber can change it after the
		// menu was built.
		menu.findItem(MENU_LEVEL_SKIP).setTitle(
				getText(R.string.skip_chance) + "("
						+ Score.getSkipNumber(getBaseContext()) + ")");
		return true;
	}

	/**
	 * Each handled id returns true; any other id falls through to false so the framework may
	 * handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_COLORBLIND_MODE_ON:
			setMode(GAME_COLORBLIND);
			return true;
		case MENU_COLORBLIND_MODE_OFF:
			setMode(GAME_NORMAL);
			return true;
		// The field is set before setFullscreen because that method decides which flags to apply
		// by reading it.
		case MENU_FULLSCREEN_ON:
			fullscreen = true;
			setFullscreen();
			return true;
		case MENU_FULLSCREEN_OFF:
			fullscreen = false;
			setFullscreen();
			return true;
		// Both sound items toggle the background music the same way: when nothing is playing,
		// FrozenBubble.startMusic opens sound.mp3 from the assets and loops it in a new player,
		// otherwise the current player is stopped.
		case MENU_SOUND_ON:
			setSoundOn(true);
			if (!FrozenBubble.flagIsPlaying && !FrozenBubble.player.isPlaying()) {
				FrozenBubble.startMusic(this);
				// The flag is set after startMusic, so it reads true even when opening or
				// starting the player threw.
				FrozenBubble.flagIsPlaying = true;
			} else {
				FrozenBubble.player.stop();
				FrozenBubble.flagIsPlaying = false;
			}
			return true;
		case MENU_SOUND_OFF:
			setSoundOn(false);
			if (!FrozenBubble.flagIsPlaying && !FrozenBubble.player.isPlaying()) {
				FrozenBubble.startMusic(this);
				FrozenBubble.flagIsPlaying = true;
			} else {
				FrozenBubble.player.stop();
				FrozenBubble.flagIsPlaying = false;
			}
			return true;
		case MENU_DONT_RUSH_ME:
			setDontRushMe(true);
			return true;
		case MENU_RUSH_ME:
			setDontRushMe(false);
			return true;
		// The dialog is built as not cancelable, so only Yes or No can close it.
		case MENU_NEW_GAME:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.app_name);
			builder.setMessage("Are You Sure You Want to Start a New Game?");

			builder.setInverseBackgroundForced(true);

			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The stored score is reset to zero and a visible ad is hidden before
							// the thread starts the new game.
							Score.setScore(MainActivity.this, 0);
							if (adWhirlLayout != null
									&& adWhirlLayout.getVisibility() == View.VISIBLE)
								adWhirlLayout.setVisibility(View.GONE);
							mGameThread.newGame();

						}
					});

			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		case MENU_LEVEL_SELECT:

			mStartHandler.sendEmptyMessage(0);
			return true;
		case MENU_LEVEL_SKIP:
			// A skip needs at least one stored skip. The skip dialog appears only when the current
			// index equals the highest reached; on an earlier level, such as index 3 with
			// "maxlevel" 5, the passed dialog is shown and nothing is spent.
			int skipnumber = Score.getSkipNumber(getBaseContext());
			if (skipnumber > 0) {
				int max_level = getMaxLevel();
				if (mGameThread.getCurrentLevelIndex() == max_level) {
					showDialog(DIALOG_SKIP);
				} else
					showDialog(DIALOG_SKIP_PASSED);
			} else {
				Toast.makeText(this, R.string.no_skip, Toast.LENGTH_LONG)
						.show();
			}
			return true;
		}

		return false;
	}

	/**
	 * Adds one window flag and clears the opposite one, switching between a hidden and a forced
	 * status bar; requestLayout makes the game view measure again for the changed window size.
	 * mGameView must already be set, which is why onCreate calls this only after finding the view.
	 */
	private void setFullscreen() {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		mGameView.requestLayout();
	}

	/**
	 * Static synchronized methods lock on the class object, so a value written on one thread is
	 * seen by another thread that also reads through these methods.
	 */
	public static synchronized void setMode(final int newMode) {
		gameMode = newMode;
	}

	public static synchronized int getMode() {
		return gameMode;
	}

	public static synchronized boolean getSoundOn() {
		return soundOn;
	}

	public static synchronized void setSoundOn(boolean so) {
		soundOn = so;
	}

	public static synchronized boolean getDontRushMe() {
		return dontRushMe;
	}

	public static synchronized void setDontRushMe(boolean dont) {
		dontRushMe = dont;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getInt returns 0 when "style" is absent, and like any value other than 2 that selects
		// style 1.
		final Bundle bundle = getIntent().getExtras();
		int style = 1;
		if (bundle != null) {
			style = bundle.getInt("style");
		}

		if (style == 2) {

			GameStyle.mCurrentStyle = 2;

		} else {
			GameStyle.mCurrentStyle = 1;
		}
		// Volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final Intent i = getIntent();
		// Without a "levels" extra the game starts on the level saved for its style; with one,
		// activityCustomStarted is set and the game starts on the level saved under "levelCustom".
		if ((i == null) || (i.getExtras() == null)
				|| !i.getExtras().containsKey("levels")) {
			activityCustomStarted = false;
			setContentView(R.layout.main);
			// Initialize Game Interface element
			mGameView = findViewById(R.id.game);
			mGameView.setHandler(handler);
			mGameView.initThread(null, 0);

		} else {
			activityCustomStarted = true;
			setContentView(R.layout.main);
			mGameView = findViewById(R.id.game);
			mGameView.setHandler(handler);
			// The level bytes come directly from the "levels" extra; the start index is the one
			// stored under "levelCustom", or 0 if nothing was saved.
			mGameView.initThread(i.getExtras().getByteArray("levels"), getSharedPreferences(
					MainActivity.PREFS_NAME, MODE_PRIVATE).getInt("levelCustom", 0));
		}
		// Cached after initThread has run so the menu, dialogs and handler can reach the thread
		// directly.
		mGameThread = mGameView.getThread();

		if (savedInstanceState != null) {
			// We are restoring from a previous state
			mGameThread.restoreState(savedInstanceState);

		}

		mGameView.requestFocus();
		// Applies the initial fullscreen state once mGameView exists, since setFullscreen calls
		// requestLayout on it.
		setFullscreen();

		// ad stuff
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		// A transparent background lets the game drawn beneath show around the ad.
		AdWhirlLayout adLayout = findViewById(R.id.adwhirl_layout);
		adLayout.setBackgroundColor(Color.TRANSPARENT);
		CustomEvents events = new CustomEvents(adLayout, this, this);
		adLayout.setAdWhirlInterface(events);

		UserRate.app_launched(this);

		// Init Bitmaps
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inDither asks the decoder to dither when an image is decoded to a format with fewer
		// colors.
		opts.inDither = true;
		// Each bitmap is recycled before it is replaced, so an earlier copy frees its pixel memory
		// at once instead of waiting for garbage collection.
		if (bubble_1 != null && !bubble_1.isRecycled()) {
			bubble_1.recycle();
			bubble_1 = null;
		}
		bubble_1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_1, opts);

		if (bubble_2 != null && !bubble_2.isRecycled()) {
			bubble_2.recycle();

			bubble_2 = null;
		}
		bubble_2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_2, opts);

		if (bubble_3 != null && !bubble_3.isRecycled()) {
			bubble_3.recycle();

			bubble_3 = null;
		}
		bubble_3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_3, opts);

		if (bubble_4 != null && !bubble_4.isRecycled()) {
			bubble_4.recycle();

			bubble_4 = null;
		}
		bubble_4 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_4, opts);

		if (bubble_5 != null && !bubble_5.isRecycled()) {
			bubble_5.recycle();

			bubble_5 = null;
		}
		bubble_5 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_5, opts);

		if (bubble_6 != null && !bubble_6.isRecycled()) {
			bubble_6.recycle();

			bubble_6 = null;
		}
		bubble_6 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_6, opts);

		if (bubble_7 != null && !bubble_7.isRecycled()) {
			bubble_7.recycle();

			bubble_7 = null;
		}
		bubble_7 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_7, opts);

		if (bubble_8 != null && !bubble_8.isRecycled()) {
			bubble_8.recycle();

			bubble_8 = null;
		}
		bubble_8 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_8, opts);

		if (background2 != null && !background2.isRecycled()) {
			background2.recycle();

			background2 = null;
		}
		background2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_s, opts);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the game thread each time the activity leaves the foreground; onResume only calls
		// super.
		mGameView.getThread().pause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Focus is lost to dialogs and the options menu as well as when leaving, so the level is
		// saved often, not only on exit.
		if (!hasWindowFocus) {
			Intent i = getIntent();
			// A custom run saves under "levelCustom"; otherwise style 1 writes "level" and any
			// other style writes "level-acarde", so each style keeps its own saved level.
			if (i != null && activityCustomStarted) {
				SharedPreferences sp = getSharedPreferences(
						MainActivity.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("levelCustom",
						mGameThread.getCurrentLevelIndex());
				editor.commit();

			} else {
				SharedPreferences sp = getSharedPreferences(
						MainActivity.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				if (GameStyle.mCurrentStyle == 1) {
					editor.putInt("level", mGameThread.getCurrentLevelIndex());

				} else {
					editor.putInt("level-acarde",
							mGameThread.getCurrentLevelIndex());
				}

				editor.commit();
			}

			// Runs on every focus loss, custom runs included, so "maxlevel" follows the highest
			// index reached in either kind of run.
			updateMaxLevel();
		} else {

			// Focus returns when dialogs and the menu close, so Score refreshes the skip count
			// before the menu is rebuilt.
			Score.updateSkipNumber(getBaseContext());
			// With an action bar the menu is prepared again only when invalidated, so the skip
			// title is refreshed here, after each dialog or menu that took the focus.
			invalidateOptionsMenu();

		}
	}

	/**
	 * Only ever raises the stored value: with "maxlevel" at 7, index 5 writes nothing, while index
	 * 9 stores 9. setOffset unlocks every index up to this value, and the skip menu compares
	 * against it.
	 */
	public void updateMaxLevel() {
		int currentLevel = mGameThread.getCurrentLevelIndex();
		SharedPreferences sp = getSharedPreferences(MainActivity.PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		int max_level = sp.getInt("maxlevel", 0);
		if (currentLevel > max_level) {
			editor.putInt("maxlevel", currentLevel);
			editor.commit();
		}
	}

	/**
	 * Gives 0 when nothing is stored, so only index 0 counts as reached until a level is saved.
	 */
	public int getMaxLevel() {
		SharedPreferences sp = getSharedPreferences(MainActivity.PREFS_NAME,
				MODE_PRIVATE);
		return sp.getInt("maxlevel", 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The view is cleaned up before the references are dropped; the null checks on mGameThread
		// in handler then keep late messages from touching a finished game.
		super.onDestroy();
		if (mGameView != null) {
			mGameView.cleanUp();
		}
		mGameView = null;
		mGameThread = null;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Delegates all game state to the thread; onCreate passes the same bundle back to
		// restoreState.
		mGameThread.saveState(outState);
	}

	/**
	 * Left empty, so a new intent delivered to a running instance does not change the style or
	 * levels chosen in onCreate.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * With showDialog, the framework calls this only the first time an id is shown and then reuses
	 * that dialog, which is why onPrepareDialog rewrites the level message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_SKIP_PASSED) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.skip_passed);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
						}
					});
			dialog = builder.create();

		} else if (id == DIALOG_SKIP) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.skip_message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// The count is read again at click time and lowered by one before the
							// thread moves on to the next level.
							int skipnumber = Score.getSkipNumber(getBaseContext());
							skipnumber--;
							Score.setSkipNumber(getBaseContext(), skipnumber);

							mGameThread.nextGame();
						}
					});
			builder.setNeutralButton(R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
						}
					});

			dialog = builder.create();

		} else if (id == 100) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("You Selected Level " + (mConfirmLevel + 1));
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// The selector is hidden first so the started level is visible;
							// mConfirmLevel is zero-based and is shown to the player plus one.
							hideLevelSelector();
							mGameThread.startGame(mConfirmLevel);
							if (adWhirlLayout != null
									&& adWhirlLayout.getVisibility() == View.VISIBLE)
								adWhirlLayout.setVisibility(View.GONE);

						}
					});
			builder.setNeutralButton("No",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
						}
					});

			dialog = builder.create();

		} else {

			dialog = super.onCreateDialog(id);

		}
		return dialog;

	}

	/**
	 * Runs every time dialog 100 is shown, so the reused dialog names the tile just tapped; index
	 * 16 reads "You Selected Level 17".
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id == 100) {
			((AlertDialog) dialog)
					.setMessage("You Selected Level " + (mConfirmLevel + 1));
		}
	}

	// Level Selector
	LevelSelector l1 = null;
	LevelSelector l2 = null;
	LevelSelector l3 = null;
	LevelSelector l4 = null;
	LevelSelector l5 = null;
	LevelSelector l6 = null;
	LevelSelector l7 = null;
	LevelSelector l8 = null;

	LevelSelector l9 = null;
	LevelSelector l10 = null;
	LevelSelector l11 = null;
	LevelSelector l12 = null;
	LevelSelector l13 = null;
	LevelSelector l14 = null;
	LevelSelector l15 = null;
	LevelSelector l16 = null;
	/**
	 * Overlay inflated once by showLevelSelector and then only shown or hidden.
	 */
	RelativeLayout mLevelSelector = null;
	TextView mLevelDes = null;
	/**
	 * True while the overlay is up; onKeyDown uses it to turn Back into closing the selector.
	 */
	boolean mShowLevelSelector = false;
	/**
	 * Created on the first show and kept; getLevel supplies the data for each unlocked tile.
	 */
	LevelManager mLevelManager;

	/**
	 * Zero-based index of the current page's first tile, offset times 16; tile listeners read it
	 * when tapped.
	 */
	int mIndex = 0;

	/**
	 * Zero-based level index from the last tile tap, shown by dialog 100 and passed to startGame.
	 */
	int mConfirmLevel = 0;

	/**
	 * Back while the selector is up only hides it and consumes the key; otherwise default handling
	 * applies, which for Back finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && mShowLevelSelector) {

			hideLevelSelector();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The overlay is inflated and added above the game content only once, but the tile and button
	 * views are looked up on every show, and setOffset(0) always reopens it at the first page.
	 */
	public void showLevelSelector() {

		if (mLevelSelector == null) {
			mLevelSelector = (RelativeLayout) (getLayoutInflater()
					.inflate((R.layout.level_selector), null));

			addContentView(mLevelSelector, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		if (mLevelManager == null) {
			mLevelManager = new LevelManager(1, 0);
		}
		l1 = mLevelSelector.findViewById(R.id.l1);
		l2 = mLevelSelector.findViewById(R.id.l2);
		l3 = mLevelSelector.findViewById(R.id.l3);
		l4 = mLevelSelector.findViewById(R.id.l4);
		l5 = mLevelSelector.findViewById(R.id.l5);
		l6 = mLevelSelector.findViewById(R.id.l6);
		l7 = mLevelSelector.findViewById(R.id.l7);
		l8 = mLevelSelector.findViewById(R.id.l8);

		l9 = mLevelSelector.findViewById(R.id.l9);
		l10 = mLevelSelector.findViewById(R.id.l10);
		l11 = mLevelSelector.findViewById(R.id.l11);
		l12 = mLevelSelector.findViewById(R.id.l12);
		l13 = mLevelSelector.findViewById(R.id.l13);
		l14 = mLevelSelector.findViewById(R.id.l14);
		l15 = mLevelSelector.findViewById(R.id.l15);
		l16 = mLevelSelector.findViewById(R.id.l16);

		mLeftButton = mLevelSelector.findViewById(R.id.left_button);

		mRightButton = mLevelSelector.findViewById(R.id.right_button);

		if (mLevelSelector != null) {
			mLevelSelector.setVisibility(View.VISIBLE);
		}

		setOffset(0);
		mShowLevelSelector = true;

	}

	/**
	 * GONE keeps the overlay attached for the next show while it takes no space and receives no
	 * touches.
	 */
	public void hideLevelSelector() {
		mShowLevelSelector = false;
		if (mLevelSelector != null) {
			mLevelSelector.setVisibility(View.GONE);
		}
	}

	Button mLeftButton = null;
	Button mRightButton = null;
	/**
	 * Must match the sixteen tile views l1 to l16 that setOffset fills.
	 */
	final int number_of_items = 16;
	/**
	 * Paging and tile states stop at number_of_levels + 14, which is index 1214.
	 */
	final int number_of_levels = 1200;
	/**
	 * Fills one page: offset 1 gives mIndex 16 and tiles for indices 16 to 31. Each button
	 * listener captures this call's offset, so Left calls setOffset(offset - 1) and Right calls
	 * setOffset(offset + 1).
	 */
	public void setOffset(final int offset) {
		mIndex = offset * number_of_items;
		
		// Left is disabled on the first page; it keeps any earlier listener, but a disabled button
		// receives no clicks.
		if (offset == 0) {
			mLeftButton.setEnabled(false);
		} else {
			mLeftButton.setEnabled(true);
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOffset(offset - 1);
				}
			});
		}

		// Right is disabled once the page reaches index 1214. Offset 74 gives 1184 + 16 = 1200,
		// which is still below, while offset 75 gives 1216, so page 75 (indices 1200 to 1215) is
		// the last.
		if (mIndex + number_of_items >= number_of_levels+14) {
			mRightButton.setEnabled(false);
		} else {
			mRightButton.setEnabled(true);
			mRightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOffset(offset + 1);
				}
			});
		}
		SharedPreferences sp = getBaseContext().getSharedPreferences(
				MainActivity.PREFS_NAME, MODE_PRIVATE);

		// Read again on each page change, so levels reached since the last page appear unlocked;
		// with 20 stored, page 1 has indices 16 to 20 playable and 21 to 31 locked.
		final int startingLevel = sp.getInt("maxlevel", 0);

		// Cleared first so a tile that becomes locked or empty on this page keeps no listener from
		// an earlier page.
		l1.setOnClickListener(null);

		// Each tile takes one of three states: index >= 1214 is drawn empty, index above
		// maxlevel locked, and anything else with the level data from mLevelManager plus a click
		// listener.
		if (mIndex + 0 >=number_of_levels+14) {
			l1.setLevel(mIndex + 0, LevelSelector.STATE_NONE);

		} else if (mIndex + 0 > startingLevel) {
			l1.setLevel(mIndex + 0, LevelSelector.STATE_LOCKED);

		} else {
			l1.setLevel(mIndex + 0, mLevelManager.getLevel(mIndex + 0));
			l1.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					// mIndex is read when the tile is tapped, not when the listener is made; since
					// setOffset sets mIndex before binding, it matches the page on screen.
					mConfirmLevel = mIndex + 0;
					showDialog(100);
				}
			});
		}

		l2.setOnClickListener(null);
		if (mIndex + 1 >= number_of_levels+14) {
			l2.setLevel(mIndex + 1, LevelSelector.STATE_NONE);

		} else if (mIndex + 1 > startingLevel) {
			l2.setLevel(mIndex + 1, LevelSelector.STATE_LOCKED);

		} else {

			l2.setLevel(mIndex + 1, mLevelManager.getLevel(mIndex + 1));

			l2.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 1;
					showDialog(100);
				}
			});
		}

		l3.setOnClickListener(null);
		if (mIndex + 2 >= number_of_levels+14) {
			l3.setLevel(mIndex + 2, LevelSelector.STATE_NONE);

		} else if (mIndex + 2 > startingLevel) {
			l3.setLevel(mIndex + 2, LevelSelector.STATE_LOCKED);

		} else {

			l3.setLevel(mIndex + 2, mLevelManager.getLevel(mIndex + 2));

			l3.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 2;
					showDialog(100);
				}
			});
		}

		l4.setOnClickListener(null);
		if (mIndex + 3 >= number_of_levels+14) {
			l4.setLevel(mIndex + 3, LevelSelector.STATE_NONE);

		} else if (mIndex + 3 > startingLevel) {
			l4.setLevel(mIndex + 3, LevelSelector.STATE_LOCKED);

		} else {

			l4.setLevel(mIndex + 3, mLevelManager.getLevel(mIndex + 3));

			l4.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 3;
					showDialog(100);
				}
			});
		}

		l5.setOnClickListener(null);
		if (mIndex + 4 >= number_of_levels+14) {
			l5.setLevel(mIndex + 4, LevelSelector.STATE_NONE);

		} else if (mIndex + 4 > startingLevel) {
			l5.setLevel(mIndex + 4, LevelSelector.STATE_LOCKED);

		} else {

			l5.setLevel(mIndex + 4, mLevelManager.getLevel(mIndex + 4));

			l5.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 4;
					showDialog(100);
				}
			});
		}

		l6.setOnClickListener(null);
		if (mIndex + 5 >= number_of_levels+14) {
			l6.setLevel(mIndex + 5, LevelSelector.STATE_NONE);

		} else if (mIndex + 5 > startingLevel) {
			l6.setLevel(mIndex + 5, LevelSelector.STATE_LOCKED);

		} else {

			l6.setLevel(mIndex + 5, mLevelManager.getLevel(mIndex + 5));

			l6.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 5;
					showDialog(100);
				}
			});
		}

		l7.setOnClickListener(null);
		if (mIndex + 6 >= number_of_levels+14) {
			l7.setLevel(mIndex + 6, LevelSelector.STATE_NONE);

		} else if (mIndex + 6 > startingLevel) {
			l7.setLevel(mIndex + 6, LevelSelector.STATE_LOCKED);

		} else {

			l7.setLevel(mIndex + 6, mLevelManager.getLevel(mIndex + 6));

			l7.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 6;
					showDialog(100);
				}
			});
		}

		l8.setOnClickListener(null);
		if (mIndex + 7 >= number_of_levels+14) {
			l8.setLevel(mIndex + 7, LevelSelector.STATE_NONE);

		} else if (mIndex + 7 > startingLevel) {
			l8.setLevel(mIndex + 7, LevelSelector.STATE_LOCKED);

		} else {

			l8.setLevel(mIndex + 7, mLevelManager.getLevel(mIndex + 7));

			l8.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 7;
					showDialog(100);
				}
			});
		}

		l9.setOnClickListener(null);
		if (mIndex + 8 >= number_of_levels+14) {
			l9.setLevel(mIndex + 8, LevelSelector.STATE_NONE);

		} else if (mIndex + 8 > startingLevel) {
			l9.setLevel(mIndex + 8, LevelSelector.STATE_LOCKED);

		} else {

			l9.setLevel(mIndex + 8, mLevelManager.getLevel(mIndex + 8));

			l9.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 8;
					showDialog(100);
				}
			});
		}

		l10.setOnClickListener(null);
		if (mIndex + 9 >= number_of_levels+14) {
			l10.setLevel(mIndex + 9, LevelSelector.STATE_NONE);

		} else if (mIndex + 9 > startingLevel) {
			l10.setLevel(mIndex + 9, LevelSelector.STATE_LOCKED);

		} else {

			l10.setLevel(mIndex + 9, mLevelManager.getLevel(mIndex + 9));

			l10.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 9;
					showDialog(100);
				}
			});
		}

		l11.setOnClickListener(null);
		if (mIndex + 10 >= number_of_levels+14) {
			l11.setLevel(mIndex + 10, LevelSelector.STATE_NONE);

		} else if (mIndex + 10 > startingLevel) {
			l11.setLevel(mIndex + 10, LevelSelector.STATE_LOCKED);

		} else {

			l11.setLevel(mIndex + 10, mLevelManager.getLevel(mIndex + 10));

			l11.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 10;
					showDialog(100);
				}
			});
		}

		l12.setOnClickListener(null);
		if (mIndex + 11 >= number_of_levels+14) {
			l12.setLevel(mIndex + 11, LevelSelector.STATE_NONE);

		} else if (mIndex + 11 > startingLevel) {
			l12.setLevel(mIndex + 11, LevelSelector.STATE_LOCKED);

		} else {

			l12.setLevel(mIndex + 11, mLevelManager.getLevel(mIndex + 11));

			l12.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 11;
					showDialog(100);
				}
			});
		}

		l13.setOnClickListener(null);
		if (mIndex + 12 >= number_of_levels+14) {
			l13.setLevel(mIndex + 12, LevelSelector.STATE_NONE);

		} else if (mIndex + 12 > startingLevel) {
			l13.setLevel(mIndex + 12, LevelSelector.STATE_LOCKED);

		} else {

			l13.setLevel(mIndex + 12, mLevelManager.getLevel(mIndex + 12));

			l13.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 12;
					showDialog(100);
				}
			});
		}

		l14.setOnClickListener(null);
		if (mIndex + 13 >= number_of_levels+14) {
			l14.setLevel(mIndex + 13, LevelSelector.STATE_NONE);

		} else if (mIndex + 13 > startingLevel) {
			l14.setLevel(mIndex + 13, LevelSelector.STATE_LOCKED);

		} else {

			l14.setLevel(mIndex + 13, mLevelManager.getLevel(mIndex + 13));

			l14.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 13;
					showDialog(100);
				}
			});
		}

		l15.setOnClickListener(null);
		if (mIndex + 14 >= number_of_levels+14) {
			l15.setLevel(mIndex + 14, LevelSelector.STATE_NONE);

		} else if (mIndex + 14 > startingLevel) {
			l15.setLevel(mIndex + 14, LevelSelector.STATE_LOCKED);

		} else {

			l15.setLevel(mIndex + 14, mLevelManager.getLevel(mIndex + 14));

			l15.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 14;
					showDialog(100);
				}
			});
		}

		l16.setOnClickListener(null);
		if (mIndex + 15 >= number_of_levels+14) {
			l16.setLevel(mIndex + 15, LevelSelector.STATE_NONE);

		} else if (mIndex + 15 > startingLevel) {
			l16.setLevel(mIndex + 15, LevelSelector.STATE_LOCKED);

		} else {
			l16.setLevel(mIndex + 15, mLevelManager.getLevel(mIndex + 15));

			l16.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					mConfirmLevel = mIndex + 15;
					showDialog(100);
				}
			});
		}

		// Every tile is invalidated so it redraws with the state just set.
		l1.invalidate();

		l2.invalidate();

		l3.invalidate();
		l4.invalidate();
		l5.invalidate();
		l6.invalidate();
		l7.invalidate();
		l8.invalidate();
		l9.invalidate();
		l10.invalidate();
		l11.invalidate();
		l12.invalidate();
		l13.invalidate();
		l14.invalidate();
		l15.invalidate();
		l16.invalidate();

		// The label spans the full page even past the last level, so the last page reads "Level:
		// 1201 - 1216" although indices 1214 and 1215 are empty.
		mLevelDes = findViewById(R.id.level);
		mLevelDes.setText("Level: " + (mIndex + 1) + " - " + (mIndex + number_of_items));

	}

	/**
	 * Passed to the game view in onCreate. Codes 0 and 2 show the ad, centered below a top
	 * padding, when a network is available, and code 1 hides it. The views are looked up on every
	 * message, which is also what sets the adWhirlLayout field that the dialogs check.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			adWhirlLayout = findViewById(R.id.adwhirl_layout);
			RelativeLayout adRelLayout = findViewById(R.id.ads);
			final float scale = getResources().getDisplayMetrics().density;
			// 200 density-independent pixels converted to device pixels and rounded: density 1.5
			// gives 300 and density 2 gives 400.
			int paddingTop = (int) (200 * scale + 0.5f);

			switch (msg.what) {
			case 0:
				// mGameThread is null after onDestroy, so a late message changes nothing.
				if (mGameThread == null)
					break;

				// Without a network the ad stays hidden, and the layout is neither recentered nor
				// padded.
				if (!Helper.isNetworkAvailable(MainActivity.this)) {
					if (adWhirlLayout.getVisibility() != View.GONE)
						adWhirlLayout.setVisibility(View.GONE);
					break;
				}
				adRelLayout.setGravity(Gravity.CENTER);
				adRelLayout.setPadding(0, paddingTop, 0, 0);
				adWhirlLayout.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (mGameThread == null)
					break;
				adWhirlLayout.setVisibility(View.GONE);
				break;
			case 2:
				if (mGameThread == null)
					break;
				if (!Helper.isNetworkAvailable(MainActivity.this)) {
					if (adWhirlLayout.getVisibility() != View.GONE)
						adWhirlLayout.setVisibility(View.GONE);
					break;
				}
				adRelLayout.setGravity(Gravity.CENTER);
				adRelLayout.setPadding(0, paddingTop, 0, 0);
				adWhirlLayout.setVisibility(View.VISIBLE);
				break;

			}

		}
	};

	/**
	 * Decoded in onCreate, each from the drawable resource of the same name; background2 comes
	 * from bg_s.
	 */
	public Bitmap bubble_1=null;
	public Bitmap bubble_2=null;
	public Bitmap bubble_3=null;
	public Bitmap bubble_4=null;
	public Bitmap bubble_5=null;
	public Bitmap bubble_6=null;
	public Bitmap bubble_7=null;
	public Bitmap bubble_8=null;
	public Bitmap background2=null;


}
