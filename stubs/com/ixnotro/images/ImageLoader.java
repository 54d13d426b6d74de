/*
 * Stand-in for the "more apps" library's image loader. It shows the stub image at once, then
 * reads the image at the given path off the UI thread and puts it in the view; a path that
 * cannot be read leaves the stub.
 */
package com.ixnotro.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixnotro.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private Context mContext;
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void DisplayImage(final String path, final ImageView imageView) {
		imageView.setTag(path);
		imageView.setImageResource(R.drawable.adc_stub);
		mExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(path));
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					return;
				}
				final Bitmap loaded = bitmap;
				mHandler.post(new Runnable() {
					public void run() {
						// A recycled row may have been bound to another app meanwhile.
						if (loaded != null && path.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
