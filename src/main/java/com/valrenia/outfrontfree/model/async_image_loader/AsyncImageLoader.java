/*
 * Each instance starts one new, unpooled thread that opens the url, decodes it with BitmapFactory
 * and posts exactly one callback, imageLoaded or imageLoadFailed, to the main thread. The loader
 * keeps no state after construction, so it can be dropped at once. The requester is held until the
 * callback runs.
 */
package com.valrenia.outfrontfree.model.async_image_loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Constructing the loader starts the load. The image is fetched and decoded on a worker thread,
 * and the requester is called back on the UI thread with the exact url string it was given (callers
 * append "?..." keys to tell their requests apart, and those are fetched as part of the url).
 */
public class AsyncImageLoader {

	public AsyncImageLoader(final AsyncImageLoaderRequester requester, final String url) {
		// Built on the calling thread but tied to the main looper, so the callback reaches the UI
		// thread even when the loader is created off it.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				// try-with-resources closes the stream whether decoding succeeds or throws.
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.v("OutFront", "Image load failed for " + url + ": " + e);
				}
				// A stream that is not an image decodes to null and counts as a failure.
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (loaded != null) {
							requester.imageLoaded(url, loaded);
						} else {
							requester.imageLoadFailed(url);
						}
					}
				});
			}
		}).start();
	}
}
