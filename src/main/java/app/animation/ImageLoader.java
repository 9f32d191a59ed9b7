/*
 * Holds process-wide shared state for icon loading: a thread pool for downloads, a synchronized
 * set of file names being fetched, and a bitmap cache keyed by string.
 */
package app.animation;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	public static final ExecutorService executor = Executors.newCachedThreadPool();
	public static final Set<String> loadingKeys = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Capacity is one eighth of the maximum heap, counted in KiB to match the units that sizeOf
	 * returns.
	 */
	public static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024L / 8L)) {

		@Override
		protected int sizeOf(final String key, final Bitmap bitmap) {
			int bytes = bitmap.getRowBytes() * bitmap.getHeight();
			return bytes >> 10;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		}
	};

}
