/*
 * Loads an image from a URL into an ImageView. A URL that has been loaded before is served from
 * the shared map at once, on the calling thread. Otherwise a new thread downloads and decodes the
 * image, stores it in the map and posts the view update to the main looper.
 */
package com.jallenia.weddar.Utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 	The class DrawableManager downloads remote images off the main thread, keeps them by URL and
 * 	sets them on their view on the main thread.
 *
 */
public class DrawableManager {

	/**
	 * Synchronized because download threads write the map while the caller's thread reads it.
	 * Entries are only ever added, never removed.
	 */
	private final Map<String, Drawable> drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		Drawable cached = drawableMap.get(urlString);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(urlString).openStream();
					final Drawable drawable = Drawable.createFromStream(is, "src");
					is.close();
					// A stream that does not decode caches nothing and leaves the view unchanged,
					// so a later call for the same URL downloads it again.
					if (drawable != null) {
						drawableMap.put(urlString, drawable);
						// setImageDrawable has to run on the UI thread, so the download thread
						// hands the update to the main looper.
						handler.post(new Runnable() {
							public void run() {
								imageView.setImageDrawable(drawable);
							}
						});
					}
				} catch (IOException e) {
					Utils.debugFunc("Image download failed: " + urlString);
				}
			}
		}.start();
	}
}
