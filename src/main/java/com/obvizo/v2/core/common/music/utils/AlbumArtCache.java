/*
 * Caches album art bitmaps by URL and fetches missing ones. fetch downloads and decodes on one
 * background thread, then stores the bitmap and calls the listener on the main thread, so
 * getBigImage sees a fetched image only after that posted step has run.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the tracks' album art in memory, by URL. A fetch reads and decodes off the main thread and
 * calls back on it; a URL that fails caches nothing.
 */
public final class AlbumArtCache {

    public interface FetchListener {
        void onFetched(String url, Bitmap bitmap);
    }

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * The default sizeOf counts entries, so at most 20 bitmaps stay, and the least recently used
     * goes first.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(20);
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    public void fetch(final String url, final FetchListener listener) {
        mExecutor.execute(() -> {
            final Bitmap bitmap;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // An unreachable or unreadable URL ends the task silently: nothing is cached and
                // the listener is never called.
                return;
            }
            if (bitmap != null) {
                mMainHandler.post(() -> {
                    mCache.put(url, bitmap);
                    listener.onFetched(url, bitmap);
                });
            }
        });
    }
}
