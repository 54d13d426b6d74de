/*
 * Tests the screens around the game: the Cloud wallpaper's moving sprite, the launcher's
 * featured-app icon, the more-apps list, the rating dialog's thresholds and the ad area driven by
 * the game's handler messages. Installed apps are faked through the package-manager shadow. Store
 * links are checked through the data URI of the last started activity. Time is moved with
 * SystemClock.sleep, which advances Robolectric's clock at once.
 */
package com.valronor.crazybubbleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotro.MoreAppsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The app's own classes are instrumented, so that they read the time that the test sets. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valronor.crazybubbleshoot")
public class SideScreensTest {

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A bare PackageInfo with only the name is registered, which is enough for lookups by package
	 * name.
	 */
	private void install(String... packages) {
		for (String name : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(app().getPackageManager()).installPackage(info);
		}
	}

	private String nextStartedUri() {
		// Removes the next started intent from the application's queue, so each call reads one
		// start.
		return shadowOf(app()).getNextStartedActivity().getDataString();
	}

	@Test
	public void wallpaperCloudMovesWrapsAndStopsWhenHidden() {
		// Long after boot, where nanosecond readings no longer fit a float.
		SystemClock.sleep(Duration.ofDays(10).toMillis());
		Cloud cloud = Robolectric.buildService(Cloud.class).create().get();
		WallpaperService.Engine engine = cloud.onCreateEngine();
		// The private flag is forced on through reflection before visibility turns on; that
		// sequence is what queues the first frame.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onVisibilityChanged(true);
		Sprite sprite = ReflectionHelpers.getField(cloud, "cloud");

		SystemClock.sleep(16);
		shadowOf(Looper.getMainLooper()).runOneTask();
		// After 16 ms, one frame should move the sprite to 9 × 0.016 = 0.144 pixels, a speed of 9
		// pixels per second, within 0.005.
		assertEquals(9 * 0.016f, sprite.getScreenPosition().x, 0.005f);

		float width = app().getResources().getDisplayMetrics().widthPixels;
		// Placed at the right edge, the sprite should wrap: after 100 ms it is at 9 × 0.1 = 0.9
		// from the left instead of past the screen width.
		sprite.setScreenPosition(width, 0);
		SystemClock.sleep(100);
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(9 * 0.1f, sprite.getScreenPosition().x, 0.005f);

		engine.onVisibilityChanged(false);
		// Once hidden, no further frame may be left queued on the main looper.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

		// A scale just above 1 that leaves the cloud's size as it was keeps its bitmap usable.
		RuntimeEnvironment.setQualifiers("w480dp-h855dp-mdpi");
		// The service is built again so it reads the new screen qualifiers, and its sprite's
		// bitmap must still be usable.
		cloud = Robolectric.buildService(Cloud.class).create().get();
		sprite = ReflectionHelpers.getField(cloud, "cloud");
		assertFalse(((Bitmap) ReflectionHelpers.getField(sprite, "bitmap")).isRecycled());
	}

	@Test
	public void featuredIconShowsFirstMissingAppAndOpensItsStorePage() {
		// Even with this app installed, the first featured app missing is FloodRunner, shown with
		// the fr drawable.
		install("com.xclusvdroid.bubble");
		ActivityController<FrozenBubble> controller = Robolectric.buildActivity(FrozenBubble.class)
				.setup();
		FrozenBubble launcher = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		View layout = launcher.findViewById(R.id.featuredIconAppLayout);
		assertEquals(View.VISIBLE, ((View) layout.getParent()).getVisibility());
		ImageView image = (ImageView) launcher.findViewById(R.id.featuredIconImage);
		assertEquals(R.drawable.fr, shadowOf(image.getBackground()).getCreatedFromResId());
		layout.performClick();
		assertEquals("market://details?id=com.game.FloodRunner", nextStartedUri());
		controller.destroy();
		// Thirty seconds after the launcher is destroyed, a zero next-task time means nothing is
		// left scheduled on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("closed, it stops checking", Duration.ZERO,
				shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// With these three also installed, the test expects nothing left to feature, so the icon's
		// parent is gone.
		install("com.game.FloodRunner", "com.xclusvdroid.sketch",
				"com.bubblebuster.bubblebustergame");
		launcher = Robolectric.buildActivity(FrozenBubble.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		layout = launcher.findViewById(R.id.featuredIconAppLayout);
		assertEquals(View.GONE, ((View) layout.getParent()).getVisibility());
	}

	@Test
	public void moreAppsListsAppsNotInstalledAndOpensTheTouchedOne() throws Exception {
		install("com.game.FloodRunner");
		ActivityController<MoreAppsListActivity> controller = Robolectric
				.buildActivity(MoreAppsListActivity.class).setup();
		ListView view = loadedList(controller.get());
		// FloodRunner is installed, so it must not appear among the 4 listed apps.
		assertEquals(4, view.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertFalse("com.game.FloodRunner".equals(
					((com.ixnotro.utils.App) view.getAdapter().getItem(i)).getPackageName()));
		}
		// populateItems makes the ListView create its rows, so getChildAt can return them.
		shadowOf(view).populateItems();
		assertEquals("Sketch Pad",
				((TextView) view.getChildAt(1).findViewById(R.id.title)).getText().toString());
		shadowOf(view).performItemClick(1);
		assertEquals("market://details?id=com.xclusvdroid.sketch", nextStartedUri());
		// Opening the row also raises that app's open count in the "ixnotro" preferences, under
		// the key "views_" plus the app id; this is app 3.
		assertEquals(1, app().getSharedPreferences("ixnotro", Context.MODE_PRIVATE)
				.getInt("views_3", 0));

		// Turning the phone builds the list again, and the process goes on.
		controller.recreate();
		assertEquals(4, loadedList(controller.get()).getAdapter().getCount());
	}

	private ListView loadedList(MoreAppsListActivity list) throws InterruptedException {
		// Polls up to 100 times at 20 ms each, about two seconds, while the empty label shows.
		// Real sleeps give any background loading time, and each idle runs what it posts back.
		for (int wait = 0; wait < 100 && list.findViewById(R.id.emptyLabel)
				.getVisibility() == View.VISIBLE; wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list.getListView();
	}

	private AlertDialog launchGame() {
		// Clearing first makes the result null unless this launch itself showed a dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answerRating(int button) {
		AlertDialog dialog = launchGame();
		assertEquals(app().getString(R.string.rate_title), shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingDialogAppearsAtItsThresholdsAndEachButtonWorks() {
		// This test expects the seventh launch, once four days have passed since the first, to be
		// the first that asks for a rating.
		launchGame();
		SystemClock.sleep(Duration.ofDays(4).toMillis());
		for (int launch = 2; launch < 7; launch++) {
			assertNull(launchGame());
		}
		answerRating(DialogInterface.BUTTON_NEUTRAL);
		// Remind-later restarts the count: six more launches and then a seventh before the days
		// pass all stay silent.
		for (int launch = 1; launch < 7; launch++) {
			assertNull("remind later counts again", launchGame());
		}
		assertNull("not before the days have passed", launchGame());
		SystemClock.sleep(Duration.ofDays(4).toMillis());
		answerRating(DialogInterface.BUTTON_POSITIVE);
		// Rating opens the app's own store page, and after that the dialog never returns.
		assertEquals("market://details?id=com.valronor.crazybubbleshoot", nextStartedUri());
		SystemClock.sleep(Duration.ofDays(4).toMillis());
		for (int launch = 0; launch < 8; launch++) {
			assertNull("rated, so never again", launchGame());
		}
	}

	@Test
	public void ratingNoThanksStopsAsking() {
		// Six launches, then four days, so the seventh launch brings up the dialog for the
		// negative answer.
		for (int launch = 1; launch < 7; launch++) {
			launchGame();
		}
		SystemClock.sleep(Duration.ofDays(4).toMillis());
		answerRating(DialogInterface.BUTTON_NEGATIVE);
		for (int launch = 0; launch < 8; launch++) {
			assertNull(launchGame());
		}
	}

	@Test
	public void adAreaShownOnLevelEndsAndHiddenOtherwise() {
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		View ads = game.findViewById(R.id.adwhirl_layout);
		RelativeLayout area = (RelativeLayout) game.findViewById(R.id.ads);
		shadowOf(Looper.getMainLooper()).idle();
		// The banner arrives through a posted request, so the layout has its child only after
		// idling.
		assertEquals("the banner reached the layout", 1, ((RelativeLayout) area).getChildCount());

		// Message 0 shows the ads with a 200 dp top padding rounded to pixels and centred gravity.
		// For example, a density of 1.5 gives 300.5, stored as 300.
		game.handler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ads.getVisibility());
		float density = game.getResources().getDisplayMetrics().density;
		assertEquals((int) (200 * density + 0.5f), area.getPaddingTop());
		assertEquals(Gravity.CENTER, area.getGravity() & Gravity.CENTER);
		// Message 1 hides the ad view and message 2 shows it again.
		game.handler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ads.getVisibility());
		game.handler.sendEmptyMessage(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ads.getVisibility());
		// This message is not drained here, so it is handled first when the queue is next idled.
		game.handler.sendEmptyMessage(1);

		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// With no active network, neither message 2 nor message 0 brings the ads back after
		// message 1 has hidden them.
		game.handler.sendEmptyMessage(2);
		game.handler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ads.getVisibility());
	}
}
