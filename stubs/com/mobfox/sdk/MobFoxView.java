/*
 * Stand-in for the MobFox SDK's banner view. There is no ad network here: loadNextAd() reports
 * success with this view as the banner, drawn as a plain box with the word "Ad".
 */
package com.mobfox.sdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class MobFoxView extends View {

	private BannerListener mListener;
	private Paint mPaint = new Paint();

	public MobFoxView(Activity activity, String publisherId, Mode mode, boolean includeLocation,
			boolean isAutoScaleOn) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (320 * density), (int) (50 * density)));
		mPaint.setTextSize(24 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setInternalBrowser(boolean internalBrowser) {
	}

	public void setBannerListener(BannerListener listener) {
		mListener = listener;
	}

	public void loadNextAd() {
		mListener.bannerLoadSucceeded();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		mPaint.setColor(Color.BLACK);
		canvas.drawText("Ad", getWidth() / 2, getHeight() / 2 + mPaint.getTextSize() / 3, mPaint);
	}
}
