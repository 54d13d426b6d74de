package com.valronor.crazybubbleshoot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import com.ixnotro.MoreAppsListActivity;

/**
 * The launcher screen: starts the episode or arcade game, or the "more apps" list, and keeps
 * the background music that MainActivity's sound items stop and start.
 */
public class FrozenBubble extends Activity {

	/**
	 * Static, so a recreated launcher and MainActivity reach this same player rather than a new
	 * one.
	 */
	public static MediaPlayer player;
	public static boolean flagIsPlaying = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// Music starts only when neither the flag nor the player shows it playing, so coming back
		// to this screen does not start it over.
		if (!flagIsPlaying && (player == null || !player.isPlaying())) {
			startMusic(this);
			flagIsPlaying = true;
		}

		findViewById(R.id.episode1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGame(1);
			}
		});
		findViewById(R.id.arcade).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGame(2);
			}
		});
		findViewById(R.id.btnFreeApps).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(FrozenBubble.this, MoreAppsListActivity.class));
			}
		});
	}

	/**
	 * Opens sound.mp3 from the assets and loops it in a new player; the stopped player it
	 * replaces is released.
	 */
	static void startMusic(Context context) {
		try {
			// Opened before the old player is released: if the asset fails to open, the current
			// player is left as it was.
			AssetFileDescriptor afd = context.getAssets().openFd("sound.mp3");
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.prepare();
			player.setLooping(true);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startGame(int style) {
		Intent intent = new Intent(this, MainActivity.class);
		// 1 starts the episode levels and 2 arcade, the values GameStyle uses.
		intent.putExtra("style", style);
		startActivity(intent);
	}
}
