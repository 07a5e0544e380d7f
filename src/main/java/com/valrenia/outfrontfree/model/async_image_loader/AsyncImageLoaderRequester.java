/*
 * Callback for image loads, receiving either the bitmap for a URL or its failure.
 */
package com.valrenia.outfrontfree.model.async_image_loader;

import android.graphics.Bitmap;

public interface AsyncImageLoaderRequester {
	void imageLoaded(String url,Bitmap bitmap);
	void imageLoadFailed(String url);
}
