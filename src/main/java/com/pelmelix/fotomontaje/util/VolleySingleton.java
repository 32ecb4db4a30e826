/*
 * Keeps one Volley request queue, and one image loader over it, for the whole application.
 * getInstance builds them on first use and again whenever the caller's application context differs
 * from the stored one. Requests go in through add. The loader shares the same queue and keeps
 * fetched bitmaps in a small in-memory cache keyed by URL.
 */
package com.pelmelix.fotomontaje.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue per application, with an image loader that keeps recent bitmaps in memory.
 */
public class VolleySingleton {

    /**
     * Bitmaps kept by the image loader, enough for a screen of thumbnails.
     */
    private static final int CACHE_SIZE = 20;

    /**
     * Shared by every caller. getInstance is synchronized, so only one thread at a time can build
     * or replace it.
     */
    private static VolleySingleton instance;

    private final Context context;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so each entry counts as one and CACHE_SIZE caps the number
            // of bitmaps, not bytes. The least recently used bitmap is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        // Only the application context is stored, so this static instance never holds an activity.
        // A different application context rebuilds the queue and empties the cache.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new VolleySingleton(application);
        }
        return instance;
    }

    public <T> void add(Request<T> request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
