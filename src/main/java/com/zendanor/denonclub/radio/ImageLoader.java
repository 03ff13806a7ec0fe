package com.zendanor.denonclub.radio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

/**
 * Loads station images from URLs into ImageViews off the UI thread. Images are kept in a memory
 * cache and in files under <external storage>/RadioImageCache. Callers put the URL into the
 * view's tag before calling DisplayImage; a loaded image is only set while the tag still holds
 * that URL, so a recycled list row never gets an image it no longer asks for.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final int TIMEOUT = 30000;
	private static final int MEMORY_CACHE_ENTRIES = 100;
	// decoded images are scaled down by powers of two while both sides stay at least this big
	private static final int REQUIRED_SIZE = 70;

	private static ImageLoader instance;

	/**
	 * Access order plus removeEldestEntry makes this least-recently-used. The 101st entry drops
	 * the entry untouched longest. The map is synchronized because workers put and the UI thread
	 * reads.
	 */
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(
			new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > MEMORY_CACHE_ENTRIES;
				}
			});
	private final File cacheDir;
	private final ExecutorService executorService;
	// results are set on the main thread; the loader itself may be built on any thread
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// The same folder holds the now-playing cover (NPCOVER_*.PNG) written by Nowplayingbar.
		cacheDir = new File(Environment.getExternalStorageDirectory(), "RadioImageCache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// Up to five images load at once. The threads are daemons, so they do not keep the VM from
		// exiting.
		executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG);
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * synchronized so two first callers cannot build two loaders with separate caches and pools.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	public void DisplayImage(String url, ImageView imageView) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// A recycled row must not show the image of the row it was before.
			imageView.setImageDrawable(null);
			// Every call without a memory hit queues a task, even when the same URL is already
			// loading.
			executorService.execute(new ImageToLoad(url, imageView));
		}
	}

	/**
	 * Empties the memory cache and deletes the loader's cached image files. Other files in the
	 * folder (the now-playing cover) are kept.
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (isCacheFileName(f.getName())) {
				f.delete();
			}
		}
	}

	// cache files are named by the URL's hash code
	private static String cacheFileName(String url) {
		// hashCode() may be negative, hence the "-?" in isCacheFileName. URLs with equal hash
		// codes map to the same file.
		return String.valueOf(url.hashCode());
	}

	private static boolean isCacheFileName(String name) {
		// Only names cacheFileName can make match, so NPCOVER_*.PNG and other files survive
		// clearCache.
		return name.matches("-?\\d+");
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		// equals() on the URL means a null or non-String tag counts as reused, and the load is
		// dropped.
		return !url.equals(imageView.getTag());
	}

	private Bitmap getBitmap(String url) throws IOException {
		File f = new File(cacheDir, cacheFileName(url));

		// The file cache comes before the network. A file that does not decode falls through and
		// is downloaded again over it.
		Bitmap b = decodeFile(f);
		if (b != null) {
			return b;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				copyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
		} finally {
			conn.disconnect();
		}
		// Decoding the saved file gives new downloads the same scaling as cached ones.
		b = decodeFile(f);
		if (b == null) {
			// not an image; do not keep it
			f.delete();
		}
		return b;
	}

	// decodes the file scaled down to save memory; null if it is missing or not an image
	private Bitmap decodeFile(File f) throws IOException {
		if (!f.exists()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only width and height, allocating no pixels.
		o.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(f);
		try {
			BitmapFactory.decodeStream(fis, null, o);
		} finally {
			fis.close();
		}

		int scale = 1;
		// For example, 500x300 halves to 250x150, then 125x75. The next halving gives 62, which is
		// under 70, so scale stays 4 and the image decodes at 125x75.
		while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		fis = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(fis, null, o2);
		} finally {
			fis.close();
		}
	}

	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[8192];
		int count;
		while ((count = is.read(bytes)) != -1) {
			os.write(bytes, 0, count);
		}
	}

	private class ImageToLoad implements Runnable {
		private final String url;
		private final ImageView imageView;

		ImageToLoad(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		public void run() {
			try {
				// Checked before fetching, so a row scrolled away costs no download.
				if (imageViewReused(url, imageView)) {
					return;
				}
				final Bitmap bmp = getBitmap(url);
				if (bmp == null) {
					return;
				}
				// Cached even if the view has moved on, so the next request for this URL is a hit.
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						// Checked again on the main thread, because the row may have been reused
						// while the image loaded.
						if (!imageViewReused(url, imageView)) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			} catch (Exception e) {
				Log.w(TAG, "Could not load image " + url + ": " + e);
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Out of memory loading image " + url);
				// Dropping cached bitmaps frees memory for later loads.
				memoryCache.clear();
			}
		}
	}
}
