/*
 * The constructor inflates the widget hidden and checks four package names through
 * appInstalledOrNot. If any is missing, it schedules mUpdateTimeTask after 100 ms. That task
 * re-queries the same packages and stores the four flags its cascade reads. It then shows the icon
 * and store link for the first missing app and reposts itself while any flag is false. When all
 * four are found, cleanup hides the view and drops the animation, and onDetachedFromWindow removes
 * any queued run.
 */
package com.valronor.crazybubbleshoot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a wobbling icon for the first of four listed apps that is not installed, and opens its
 * store page when tapped. It rechecks every 25 seconds until all four are present or the view
 * is closed.
 */
public class FeatureIconView extends RelativeLayout {

	private ImageView mFeaturedImage = null;
	private RelativeLayout mFeaturedLayout = null;
	private View mView;
	private Context mContext;
	/**
	 * The no-argument constructor binds it to the constructing thread's looper, so the task runs
	 * on that thread.
	 */
	Handler mHandler = new Handler();
	Animation mWobbleAnim;
	boolean bbExists;
	boolean frExists;
	boolean sdExists;
	boolean mbExists;

	public FeatureIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With this passed as root, the layout is added as children and the returned view is this
		// widget itself, so mView's visibility hides or shows the whole widget.
		mView = li.inflate(R.layout.featured_icon_view, this);

		mFeaturedLayout = findViewById(R.id.featuredIconAppLayout);
		mFeaturedImage = findViewById(R.id.featuredIconImage);

		mView.setVisibility(View.GONE);

		mWobbleAnim = AnimationUtils.loadAnimation(context, R.anim.wobble);
		bbExists = appInstalledOrNot("com.xclusvdroid.bubble");
		frExists = appInstalledOrNot("com.game.FloodRunner");
		sdExists = appInstalledOrNot("com.xclusvdroid.sketch");
		mbExists = appInstalledOrNot("com.bubblebuster.bubblebustergame");
		if (!bbExists || !frExists || !sdExists || !mbExists)
		{
			// If all four are present at construction, nothing is scheduled and the widget stays
			// hidden.
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
	}
	
	private boolean appInstalledOrNot(String packageName) {
	    PackageManager pm = mContext.getPackageManager();
	    boolean app_installed = false;
	    try {
	        // Used only for its exception: an absent package makes getPackageInfo throw, and any
	        // exception is read as not installed.
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (Exception e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
	
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Re-check which featured apps are installed and promote the first missing one
			bbExists = appInstalledOrNot("com.xclusvdroid.bubble");
			frExists = appInstalledOrNot("com.game.FloodRunner");
			sdExists = appInstalledOrNot("com.xclusvdroid.sketch");
			mbExists = appInstalledOrNot("com.bubblebuster.bubblebustergame");
			
			if (!bbExists)
			{
				show();
				// Resetting before starting makes each 25-second pass replay the wobble from the
				// beginning, and fill-after keeps the last frame's transform once it ends.
				mWobbleAnim.reset();
				mWobbleAnim.setFillAfter(true);
				// The icon is set as the background, not as the ImageView's drawable.
				mFeaturedImage.setBackgroundResource(R.drawable.bb);
				mFeaturedImage.startAnimation(mWobbleAnim);
				// Each pass replaces the listener, so a tap opens the store page for whichever app
				// was promoted last.
				mFeaturedLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The market scheme is tried first; if startActivity throws, the https
						// address is opened instead, with no further catch.
						try
						{
							mContext.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.xclusvdroid.bubble")));
						}
						catch (Exception e)
						{
							mContext.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://market.android.com/details?id=com.xclusvdroid.bubble")));
						}
					}
				});
			}
			else
			{
				if (!frExists)
				{
					show();
					mWobbleAnim.reset();
					mWobbleAnim.setFillAfter(true);
					mFeaturedImage.setBackgroundResource(R.drawable.fr);
					mFeaturedImage.startAnimation(mWobbleAnim);
					mFeaturedLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
								mContext.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.game.FloodRunner")));
							}
							catch (Exception e)
							{
								mContext.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://market.android.com/details?id=com.game.FloodRunner")));
							}
						}
					});
				}
				else
				{
					if (!sdExists)
					{
						show();
						mWobbleAnim.reset();
						mWobbleAnim.setFillAfter(true);
						mFeaturedImage.setBackgroundResource(R.drawable.sd);
						mFeaturedImage.startAnimation(mWobbleAnim);
						mFeaturedLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try
								{
									mContext.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.xclusvdroid.sketch")));
								}
								catch (Exception e)
								{
									mContext.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://market.android.com/details?id=com.xclusvdroid.sketch")));
								}
							}
						});
					}
					else
					{
						if (!mbExists)
						{
							show();
							mWobbleAnim.reset();
							mWobbleAnim.setFillAfter(true);
							mFeaturedImage.setBackgroundResource(R.drawable.mb);
							mFeaturedImage.startAnimation(mWobbleAnim);
							mFeaturedLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try
									{
									mContext.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.bubblebuster.bubblebustergame")));
									}
									catch (Exception e)
									{
										mContext.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://market.android.com/details?id=com.bubblebuster.bubblebustergame")));
									}
								}
							});
						}
						else
						{
							// Reached only when all four apps are installed. cleanup() hides the
							// view and nulls the animation, and the check below stops the polling,
							// so the promote branches are not run again.
							cleanup();
						}
					}
				}
			}
			// uptimeMillis plus 25000 puts the next run 25 seconds ahead on the clock the handler
			// uses; once all four are installed, nothing is queued.
			if (!bbExists || !frExists || !sdExists || !mbExists)
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + 25000);
		}
	};

	private void show() {
		mView.setVisibility(View.VISIBLE);
	}

	/**
	 * Once the view is off the screen the polling stops, so it no longer holds the activity.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A later reattach does not restart polling, since only the constructor schedules the
		// first run.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	private void cleanup() {
		mView.setVisibility(View.GONE);
		mWobbleAnim = null;
		mFeaturedLayout.setOnClickListener(null);
		// getDrawable returns the ImageView's content drawable, not the background the task set;
		// when present it must be a BitmapDrawable for the cast, and its bitmap is recycled only
		// once.
		Drawable d = mFeaturedImage.getDrawable();
		if (d != null) {
			if (!((BitmapDrawable) d).getBitmap().isRecycled()) {

				((BitmapDrawable) d).getBitmap().recycle();
			}
		}
		// Resource id 0 clears the background the task set.
		mFeaturedImage.setBackgroundResource(0);
	}
}
