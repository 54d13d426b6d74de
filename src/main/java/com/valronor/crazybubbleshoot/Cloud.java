/*
 * Runs a live wallpaper that scrolls a cloud background sprite to the right. onCreate reads the
 * display size, derives a scale from the 480×854 reference and builds the sprite list, which every
 * engine shares and onDestroy recycles. An engine's handler loop measures the elapsed seconds,
 * locks the surface, advances each sprite by that time and draws it, then queues the next pass.
 * Visibility changes reset the sprites and start or stop the loop.
 */
package com.valronor.crazybubbleshoot;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class  Cloud extends WallpaperService {

	// Reference dimensions the artwork is designed for
		private float CAMERA_WIDTH = 480;
		private float CAMERA_HEIGHT = 854;
		
		private float SCREEN_WIDTH;
		private float SCREEN_HEIGHT;
		
		// Scaling
		private float scale;
		
		// Bitmaps
		private List<Sprite> sprites;
		private Sprite cloud;
		private boolean isPortrait;

		// Horizontal cloud speed in pixels per second
		private final float CLOUD_MOVING_VELOCITY;

		public Cloud() 
		{
			super();	
			
			CLOUD_MOVING_VELOCITY = 9.0f;
			
			scale = 1.0f;
			sprites = new ArrayList<Sprite>();
		}
		
		@Override
		public void onCreate() 
		{
			super.onCreate();
			
			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			SCREEN_HEIGHT = dm.heightPixels;
			SCREEN_WIDTH = dm.widthPixels;

			// Scale is the larger of the two axis ratios. For a 480×1000 pixel display, 1.0 <
			// 1000/854 ≈ 1.171, so scale becomes 1.171.
			if (SCREEN_WIDTH / CAMERA_WIDTH < SCREEN_HEIGHT / CAMERA_HEIGHT )
			{
				scale = SCREEN_HEIGHT / CAMERA_HEIGHT;
			}
			else
			{
				scale = SCREEN_WIDTH / CAMERA_WIDTH;
			}
			
			// Must follow the scale calculation, because loadSprites passes getScale() to the
			// sprite constructor.
			loadSprites();
		}
		
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			for (int n=0; n<sprites.size(); n++)
			{
				sprites.get(n).recycle();
			}
		}
		
		private float getScale()
		{
			return scale;
		}
		
		private void loadSprites() 
		{
			cloud = new Sprite(getScale(), new Point(), getResources(), R.drawable.clouds_background) {
				
				@Override
				public void update(float delta) {
					super.update(delta);
					
					// Wrap around once the cloud has scrolled past the screen edge
					if (getScreenPosition().x>=SCREEN_WIDTH)
					{
						setScreenPosition(0, 0);
					}
					
					// Moves right by velocity × elapsed seconds, so at 9 px/s a 0.5 s frame adds
					// 4.5 px. The wrap test runs before the move, so x can sit at or past
					// SCREEN_WIDTH for one drawn frame before it snaps back to zero.
					setScreenPosition(getScreenPosition().x+CLOUD_MOVING_VELOCITY*delta,0);
					
				}
				
			};
			sprites.add(cloud);
		}

		@Override
		public Engine onCreateEngine() {
			return new CloudEngine();
		}
		
		private class CloudEngine extends Engine {

			private long systemTime;
			
			private Handler mHandler = new Handler();
			/**
			 * Each run measures the time since the previous run, restarts the clock and draws;
			 * drawFrame posts this runnable again, so it keeps running until it is removed.
			 */
			private Runnable mRunnable = new Runnable() {
				public void run() {
					long now = System.nanoTime();
					// Nanoseconds converted to seconds. Both readings are kept as long, so only
					// their difference is turned into a float.
					float deltaTime  = (now - systemTime) / 1000000000f;
					systemTime = System.nanoTime();
                    drawFrame(deltaTime);
                }
            };

			private CloudEngine() {
				super();
				systemTime = System.nanoTime();
			}

			@Override
			public void onVisibilityChanged(boolean visible) {
				super.onVisibilityChanged(visible);
				// Restart all sprites whenever visibility changes
				for (int n=0; n<sprites.size(); n++) 
				{
		    	   sprites.get(n).reset();
				}
				
				if (visible) {
					// Removing before posting keeps only one copy queued, so repeated visible
					// calls do not start parallel loops.
					mHandler.removeCallbacks(mRunnable);
					mHandler.post(mRunnable);
				} 
				else 
				{
					mHandler.removeCallbacks(mRunnable);
				}
			}

			private void drawFrame(float delta) 
			{
				final SurfaceHolder holder = getSurfaceHolder();
				Canvas c = null;
				try 
				{
					c = holder.lockCanvas();
					if (c != null) 
					{
						Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay();
						// Rotations of 90 and 270 degrees are landscape
						if ((display.getOrientation() == Surface.ROTATION_90)
								|| (display.getOrientation() == Surface.ROTATION_270)) 
						{
							isPortrait = false;
							// Together these map a drawn point (x, y) to (y, SCREEN_WIDTH − x),
							// turning the drawing a quarter turn for landscape.
							c.translate(0, SCREEN_WIDTH);
							c.rotate(-90);
						} 
						else 
							isPortrait = true;
						update(delta);
						drawVideo(c);
					}
				}
				finally 
				{
					if (c != null) 
					{
						holder.unlockCanvasAndPost(c);
					}
				}
				// Requeued even when no canvas was obtained, so the loop continues until a
				// visibility change removes it.
				mHandler.post(mRunnable);
			}
			
			private void update(float delta) 
			{
				for (int n=0; n<sprites.size(); n++)
				{
					sprites.get(n).update(delta);
				}
			}
			
			private void drawVideo(Canvas c)
			{
				int n;
				for (n=0; n<sprites.size(); n++)
				{
					sprites.get(n).present(c);
					// Draw a second copy one width to the left so the scroll is seamless
					cloud.setScreenPosition(cloud.getScreenPosition().x-cloud.getWidth(),cloud.getScreenPosition().y);
					cloud.present(c);
					// Shifting back restores the cloud's stored position, so the next update
					// starts from where it was.
					cloud.setScreenPosition(cloud.getScreenPosition().x+cloud.getWidth(),cloud.getScreenPosition().y);
				}
			}
		}
}
