/*
 * Acts as an AdWhirl custom event that fetches MobFox banners for an AdWhirl layout. The
 * constructor builds the banner view and wires its listener to the layout. mobfoxBanner starts a
 * request, and the listener then either hands the loaded banner to the layout or asks the layout
 * to roll over.
 */
package com.valronor.crazybubbleshoot;

import android.app.Activity;
import android.content.Context;

import com.adwhirl.AdWhirlLayout;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;

public class CustomEvents implements AdWhirlLayout.AdWhirlInterface {
	 private AdWhirlLayout mAdWhirlLayout;
	 private Activity mActivity;
	 private MobFoxView mBanner;
	 
	 public CustomEvents(AdWhirlLayout layout, Activity activity, Context context) {
		 this.mAdWhirlLayout = layout;
		 this.mActivity = activity;
		 String publisherId = "YOUR_MOBFOX_PUBLISHER_ID";
		 boolean includeLocation = true;
		 Mode mode = Mode.LIVE;
		 boolean isAutoScaleOn = true;
		 mBanner = new MobFoxView(mActivity, publisherId, mode, includeLocation, isAutoScaleOn);
		// Use the SDK's built-in browser
		 mBanner.setInternalBrowser(true);
		 
		 mBanner.setBannerListener(new BannerListener() {
		
			@Override
			public void noAdFound() {
				mAdWhirlLayout.rollover();
			}
		
			@Override
			public void bannerLoadSucceeded() {
				// The banner goes through the layout's handler, so the layout shows it on that
				// handler's thread.
				mAdWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(mAdWhirlLayout, mBanner));
			}
		
			@Override
			public void bannerLoadFailed(RequestException exception) {
				mAdWhirlLayout.rollover();
			}
		
			public void adClicked() {
				
			}
		});
		
	 }

		@Override
		public void adWhirlGeneric() {
		}
		
		public void mobfoxBanner() {
		    mBanner.loadNextAd();
		}
	 
}
