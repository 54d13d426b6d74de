package com.valronor.crazybubbleshoot;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class Utils {

	/**
	 * Loading the scaled bitmap 
	 * 
	 * @param res The resource instance used to get the resources
	 * @param resId The resource id of the bitmap
	 * @param scale The scaling size of the bitmap
	 * @return The scaled bitmap.
	 */
	public static Bitmap getScaledBitmap(Resources res, int resId, float scale){
		
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		// Any scale other than 1 rescales; a scale of 1 returns the decoded bitmap as it is.
		if(scale != 1){
			// Sizes are truncated. Example: 45 px at scale 1.5 gives 67. The source bitmap is
			// recycled after the copy, unless the size came out the same and it is the copy.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), false);
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
			}
			return scaledBitmap;
		}
		else{
			return bitmap;
		}
	}
	/**
	 * Loading the scaled bitmap 
	 * 
	 * @param res The resource instance used to get the resources
	 * @param resId The resource id of the bitmap
	 * @param scaleRect The scaling rectangle of the bitmap
	 * @return The scaled bitmap.
	 */
	public static Bitmap getScaledBitmap(Resources res, int resId, Rect scaleRect){
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		// Rescales only when a size differs, with filtering, and does not recycle the unscaled
		// source.
		if(bitmap.getWidth() != scaleRect.width() || bitmap.getHeight() != scaleRect.height()){
			bitmap = Bitmap.createScaledBitmap(bitmap, scaleRect.width(), scaleRect.height(), true);
		}
		return bitmap;
	}
}
