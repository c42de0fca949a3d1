package com.client.pedius.businesses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.client.pedius.util.Encoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads service images over HTTP and keeps them in a file cache under the app's cache dir and, when
 * useMemoryCache is set, in a memory cache shared by all loaders. DisplayImage loads on a background
 * thread and sets the bitmap on the ImageView on the main thread.
 */
public class ImageLoader {

    private static final String CACHE_DIR = "images";
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /** The url each ImageView waits for, so a recycled view only gets its latest image. */
    private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final File cacheDir;
    private final boolean useMemoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, boolean useMemoryCache) {
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        this.useMemoryCache = useMemoryCache;
    }

    public void DisplayImage(final String url, final ImageView imageView, final Context context) {
        if (url == null || url.equals("") || imageView == null) {
            return;
        }
        imageViews.put(imageView, url);
        Bitmap cached = useMemoryCache ? memoryCache.get(url) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url, context);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * The image at url, from the caches or else downloaded into the file cache; null when it can't
     * be had. Blocks, so it must not run on the main thread for an image not yet cached.
     */
    public Bitmap getBitmap(String url, Context context) {
        if (url == null || url.equals("")) {
            return null;
        }
        if (useMemoryCache) {
            Bitmap cached = memoryCache.get(url);
            if (cached != null) {
                return cached;
            }
        }
        File file = new File(cacheDir, Encoding.to_sha256(url));
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            bitmap = download(url, file);
        }
        if (bitmap != null && useMemoryCache) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    private Bitmap download(String url, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("ImageLoader", "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            cacheDir.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            Log.d("ImageLoader", "Cannot load " + url + ": " + e);
            file.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Empties the memory cache and the file cache. */
    public void clearCache() {
        memoryCache.evictAll();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
