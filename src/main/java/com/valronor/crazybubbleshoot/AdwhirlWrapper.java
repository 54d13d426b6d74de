/*
 * Implements AdWhirlLayout.AdWhirlInterface around a stored layout and activity; its generic
 * callback does nothing, so generic events sent to it have no effect.
 */
package com.valronor.crazybubbleshoot;

import android.app.Activity;
import android.content.Context;

import com.adwhirl.AdWhirlLayout;

public class AdwhirlWrapper implements AdWhirlLayout.AdWhirlInterface {

	private AdWhirlLayout mAdWhirlLayout;
	private Activity mActivity;
	
	public AdwhirlWrapper(AdWhirlLayout layout, Activity activity, Context context) {
		this.mAdWhirlLayout = layout;
		this.mActivity = activity;
	}
	
	@Override
	public void adWhirlGeneric() {
		
	}
}
