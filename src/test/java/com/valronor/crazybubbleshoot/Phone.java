/*
 * Prints rather than asserts. The output has three parts: the launcher's visible view tree, the
 * game's visible view tree after 25 state updates, and one drawn frame. The frame is printed as
 * the canvas's recorded description, followed by each text draw with its coordinates.
 */
package com.valronor.crazybubbleshoot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: the program as a phone runs it, under Robolectric. It opens the
 * launcher, touches the episode button, lets the game run a few frames and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() {
		FrozenBubble launcher = Robolectric.buildActivity(FrozenBubble.class).setup().get();
		// Idling for 200 ms runs delayed posts from the launcher's startup before its tree is
		// printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		System.out.println("== Launcher screen");
		print(launcher.getWindow().getDecorView(), "");

		View episode = launcher.findViewById(R.id.episode1);
		long now = SystemClock.uptimeMillis();
		// A real down and up pair, 50 ms apart at the same point, sends the click through the
		// view's own touch handling rather than through performClick.
		episode.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		episode.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity game = Robolectric.buildActivity(MainActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		GameView view = (GameView) game.findViewById(R.id.game);
		for (int frame = 0; frame < 25; frame++) {
			// Game state is advanced by calling updateGameState directly, one call per frame,
			// instead of running the game thread.
			view.getThread().updateGameState();
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Game screen");
		print(game.getWindow().getDecorView(), "");
		// The canvas is sized to the view's laid-out width and height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888));
		view.getThread().doDraw(canvas);
		System.out.println("== One frame of the game (" + view.getWidth() + " x "
				+ view.getHeight() + ")");
		System.out.println(shadowOf(canvas).getDescription());
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			System.out.println("Text \"" + shadowOf(canvas).getDrawnTextEvent(i).text + "\" at ("
					+ shadowOf(canvas).getDrawnTextEvent(i).x + ","
					+ shadowOf(canvas).getDrawnTextEvent(i).y + ")");
		}
	}

	private static void print(View v, String indent) {
		// Only positive ids get a resource name, since getResourceEntryName fails for views
		// without one.
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v.getVisibility() == View.VISIBLE) {
			System.out.println(indent + v.getClass().getSimpleName() + id + text);
		}
		// A view that is not visible is skipped together with all its descendants, because
		// recursion stops at it.
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
