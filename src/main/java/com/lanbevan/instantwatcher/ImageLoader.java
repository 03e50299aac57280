/*
 * Shows box art from URLs in image views, using one background thread per loader. DisplayImage
 * puts a cached bitmap on the view at once. Otherwise it shows the placeholder and queues a
 * request. The loader thread takes each request, downloads and decodes the image, caches it and
 * posts it back to the request's activity UI thread. The cache is shared by both threads and
 * guarded by locking on itself. The view's tag records which URL the view wants, so late results
 * for a reused view are dropped.
 */
package com.lanbevan.instantwatcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads box art from its URL on one background thread, keeps it in memory, and shows the
 * placeholder until it has arrived.
 */
public class ImageLoader {
    /**
     * Unbounded URL-to-bitmap map read and written from both the UI thread and the loader thread,
     * so every access locks on it.
     */
    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * Unbounded and allows duplicates: one URL displayed twice before it arrives is queued twice.
     */
    private final LinkedBlockingQueue<PhotoToLoad> photosQueue = new LinkedBlockingQueue<PhotoToLoad>();
    private final Thread photoLoaderThread = new Thread(new PhotosLoader());

    public ImageLoader(Context context) {
        // Starting here gives each loader exactly one worker; it runs until stopThread.
        photoLoaderThread.start();
    }

    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        // The tag names the art this view should show now; a recycled row gets a new one.
        imageView.setTag(url);
        Bitmap bitmap;
        synchronized (cache) {
            bitmap = cache.get(url);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.box_art_placeholder);
            // The activity travels with the request so the result can be posted to its UI thread.
            photosQueue.add(new PhotoToLoad(url, activity, imageView));
        }
    }

    public void stopThread() {
        // Interrupting the thread while it waits in take() throws InterruptedException, which ends
        // run's loop.
        photoLoaderThread.interrupt();
    }

    private static class PhotoToLoad {
        final String url;
        final Activity activity;
        final ImageView imageView;

        PhotoToLoad(String _url, Activity _activity, ImageView _imageView) {
            url = _url;
            activity = _activity;
            imageView = _imageView;
        }
    }

    private class PhotosLoader implements Runnable {
        public void run() {
            try {
                while (true) {
                    // Blocks until a request is queued.
                    final PhotoToLoad photo = photosQueue.take();
                    Bitmap cached;
                    synchronized (cache) {
                        cached = cache.get(photo.url);
                    }
                    // Checks the cache again, since an earlier request for the same URL may have
                    // filled it while this one waited; that avoids a second download.
                    final Bitmap bitmap = cached != null ? cached : getBitmap(photo.url);
                    // A failed download is not cached, so a later DisplayImage of that URL queues
                    // it again.
                    if (bitmap == null) {
                        continue;
                    }
                    synchronized (cache) {
                        cache.put(photo.url, bitmap);
                    }
                    photo.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Applied only if the view still wants this URL: a row tagged A, then
                            // re-bound to B, ignores A's late bitmap.
                            if (photo.url.equals(photo.imageView.getTag())) {
                                photo.imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // stopThread ends the loader
            }
        }
    }

    /**
     * Returns null on any failure, including a body that BitmapFactory cannot decode.
     */
    private Bitmap getBitmap(String url) {
        try {
            InputStream is = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
