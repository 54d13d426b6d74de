/*
 * Stand-in for the AdWhirl ad mediation layout, whose library cannot be had here. It keeps the
 * calls this project makes: with no mediation server, it asks the custom event "mobfoxBanner"
 * of its interface for an ad, as the server's configuration would, and shows the view that
 * ViewAdRunnable hands it.
 */
package com.adwhirl;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public Handler handler = new Handler();

	private AdWhirlInterface mInterface;

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		mInterface = adWhirlInterface;
		handler.post(new Runnable() {
			public void run() {
				try {
					mInterface.getClass().getMethod("mobfoxBanner").invoke(mInterface);
				} catch (Exception e) {
					mInterface.adWhirlGeneric();
				}
			}
		});
	}

	/**
	 * There is no other network to turn to, so the layout is left empty.
	 */
	public void rollover() {
		removeAllViews();
	}

	public static class ViewAdRunnable implements Runnable {
		private AdWhirlLayout mLayout;
		private View mView;

		public ViewAdRunnable(AdWhirlLayout layout, View view) {
			mLayout = layout;
			mView = view;
		}

		public void run() {
			mLayout.removeAllViews();
			mLayout.addView(mView);
		}
	}
}
