/*
 * Loads poster images into ImageView widgets from the current panel origin, and downsamples and
 * caches them in memory. load resolves a path against an origin snapshot and tags the view with
 * the resulting URL. A cache hit is shown at once; otherwise a fetch is queued on a small worker
 * pool after a pass through the view's UI queue. Every later stage rechecks closed, the origin
 * snapshot, attachment and the view tag, so results for a recycled view or a changed origin are
 * dropped. setPanelOrigin and close both drop pending work and empty the cache.
 */
package com.landevia.lumadock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class ImageLoader {
    /**
     * Three fixed threads with a queue of 60. When the queue is full, DiscardOldestPolicy drops
     * the oldest waiting fetch, so the newest requests win.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
        3,
        3,
        0,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(60),
        runnable -> {
            Thread thread = new Thread(runnable, "LumaDock-poster");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.DiscardOldestPolicy()
    );
    /**
     * Volatile because worker threads read it while setPanelOrigin writes it.
     */
    private volatile String panelOrigin = ApiClient.DEFAULT_ORIGIN;
    /**
     * Redirects are not followed, so a 3xx reply fails isSuccessful and is dropped instead of
     * leading the fetch to another address.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .dns(NetSecurity.PUBLIC_DNS)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build();
    /**
     * The budget is counted in bitmap bytes. For example, a 320x480 RGB_565 poster takes 307,200
     * bytes, so about 40 fit in 12 MiB.
     */
    private final LruCache<String, Bitmap> cache =
        new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
        };
    private volatile boolean closed;

    void setPanelOrigin(String origin) {
        panelOrigin = NetSecurity.panelOrigin(origin);
        // Clearing the queue drops fetches that have not started. Running ones fail the origin
        // check before they cache or show anything.
        workers.getQueue().clear();
        cache.evictAll();
    }

    void load(String path, ImageView view) {
        final String expectedOrigin = panelOrigin;
        final HttpUrl url;
        // A failed resolve clears the tag, so any fetch still in flight for this view fails its
        // tag check.
        try { url = ArtworkAddressPolicy.resolve(expectedOrigin, path); }
        catch (Exception ignored) { view.setTag(null); return; }
        final String urlText = url.toString();
        // The tag marks the latest request for this view. Every callback compares against it
        // before touching the view.
        view.setTag(urlText);
        Bitmap cached = cache.get(urlText);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The same checks run again on the UI thread before the fetch is queued.
        view.post(() -> {
            if (closed || !expectedOrigin.equals(panelOrigin)
                || !view.isAttachedToWindow() || !urlText.equals(view.getTag())) return;
            workers.execute(() -> {
                try {
                    // Repeated because the task may have waited in the queue while the view was
                    // rebound or the origin changed.
                    if (closed || !expectedOrigin.equals(panelOrigin)
                        || !view.isAttachedToWindow() || !urlText.equals(view.getTag())) return;
                    Bitmap existing = cache.get(urlText);
                    if (existing != null) {
                        view.post(() -> { if (!closed && urlText.equals(view.getTag())) view.setImageBitmap(existing); });
                        return;
                    }
                    try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                        if (!response.isSuccessful() || response.body() == null) return;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        try (InputStream input = response.body().byteStream()) {
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // The body is capped at 2 MiB. A larger one is abandoned before
                                // decoding.
                                if (output.size() + read > 2097152) return;
                                output.write(buffer, 0, read);
                            }
                        }
                        byte[] data = output.toByteArray();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // A bounds-only decode reads the dimensions without allocating pixels.
                        // Undecodable data and sides over 16000 are rejected.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || bounds.outWidth > 16000
                            || bounds.outHeight > 16000) return;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Example: for 2000x3000, the sample size goes 1, 2, 4, 8, and at 8 the
                        // size is 250x375, so the decode uses 8.
                        options.inSampleSize = 1;
                        // Double the sample size until the poster fits within 480 px.
                        while (bounds.outWidth / options.inSampleSize > 480
                            || bounds.outHeight / options.inSampleSize > 480) options.inSampleSize *= 2;
                        // RGB_565 stores 2 bytes per pixel and no alpha.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        // Checked again after the slow decode, so a bitmap for an old origin is
                        // never cached.
                        if (bitmap == null || closed || !expectedOrigin.equals(panelOrigin)) return;
                        cache.put(urlText, bitmap);
                        view.post(() -> {
                            if (!closed && expectedOrigin.equals(panelOrigin) && view.isAttachedToWindow()
                                && urlText.equals(view.getTag())) view.setImageBitmap(bitmap);
                        });
                    }
                } catch (Exception ignored) {}
            });
        });
    }

    /**
     * shutdownNow interrupts running fetches and returns queued ones unrun. closed stops any
     * posted callbacks.
     */
    void close() { closed = true; workers.shutdownNow(); cache.evictAll(); }
}
