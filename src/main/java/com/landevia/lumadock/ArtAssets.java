/*
 * Loads bundled drawables as bitmaps for screen backgrounds, the app symbol and content
 * placeholders, halving their size until each fits its limits. Backgrounds decode on one daemon
 * worker into a byte-bounded LRU cache. The Backdrop view is returned at once and draws a
 * cover-cropped image under a dark gradient once the bitmap arrives. Small images decode on the
 * calling thread and stay in a plain map. close sets a flag that queued and running work checks,
 * stops the worker and empties both caches, and no bitmap is decoded after it.
 */
package com.landevia.lumadock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.LruCache;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ArtAssets {
    private final Context context;
    /**
     * Measured in bytes. A background at the 2,600,000-pixel limit in RGB_565 takes 5.2 MB, so
     * only one image of that size fits in the 8 MiB budget.
     */
    private final LruCache<Integer, Bitmap> backgrounds = new LruCache<Integer, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Has no size bound; entries leave only through close.
     */
    private final Map<Integer, Bitmap> small = new HashMap<>();
    /**
     * One worker and a queue of two. When a request arrives while one decode runs and two wait,
     * the oldest waiting task is dropped, and its Backdrop keeps showing only the base color and
     * gradient.
     */
    private final ThreadPoolExecutor decoder = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(2), runnable -> {
        Thread thread = new Thread(runnable, "LumaDock-artwork");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * volatile so the worker thread sees a close made on another thread.
     */
    private volatile boolean closed;

    ArtAssets(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * compact always picks the mobile image. Otherwise "pair" and "login" get the pairing art,
     * "settings", "profiles" and "loading" get the settings art, and any other name falls back to
     * home. On a cache miss the view is returned empty and filled later.
     */
    View background(String screen, boolean compact) {
        int resource;
        if (compact) resource = R.drawable.lumadock_bg_mobile;
        else if (screen.equals("pair") || screen.equals("login")) resource = R.drawable.lumadock_bg_pairing;
        else if (screen.equals("settings") || screen.equals("profiles") || screen.equals("loading")) resource = R.drawable.lumadock_bg_settings;
        else resource = R.drawable.lumadock_bg_home;
        Backdrop backdrop = new Backdrop(context, compact);
        Bitmap cached = backgrounds.get(resource);
        if (cached != null) {
            backdrop.setBitmap(cached);
        } else {
            final int key = resource;
            decoder.execute(() -> {
                // Checked both before and after the decode, so work already running when close is
                // called neither caches nor posts its bitmap.
                if (closed) return;
                Bitmap decoded = decode(key, 2560, 2_600_000L, false);
                if (decoded == null || closed) return;
                backgrounds.put(key, decoded);
                // Hands the bitmap to the view's thread, and applies it only if the view is still
                // attached and the assets are not closed.
                backdrop.post(() -> {
                    if (!closed && backdrop.isAttachedToWindow()) backdrop.setBitmap(decoded);
                });
            });
        }
        return backdrop;
    }

    Bitmap symbol() {
        return small(R.drawable.lumadock_symbol, 256, true);
    }

    Bitmap placeholder(String type, boolean poster) {
        int resource = type.equals("live") ? R.drawable.lumadock_placeholder_live
                : type.equals("series") ? R.drawable.lumadock_placeholder_series
                : type.equals("movies") ? R.drawable.lumadock_placeholder_movies
                : R.drawable.lumadock_placeholder_landscape;
        // Live content keeps its own placeholder even in poster form, while every other type in
        // poster form shares the poster image. The edge cap is 512 for posters and 320 otherwise.
        if (poster && !type.equals("live")) resource = R.drawable.lumadock_placeholder_poster;
        return small(resource, poster ? 512 : 320, false);
    }

    private Bitmap small(int resource, int maximum, boolean alpha) {
        Bitmap cached = small.get(resource);
        // After close nothing is cached, so this returns null without decoding.
        if (cached != null || closed) return cached;
        Bitmap decoded = decode(resource, maximum, (long) maximum * maximum, alpha);
        if (decoded != null) small.put(resource, decoded);
        return decoded;
    }

    /**
     * The first pass reads only the dimensions and returns null if the resource yields none. The
     * sample size then doubles until both edges are within maximum and the pixel count is within
     * pixelLimit. For example, 3840×2160 with a maximum of 2560 fails at 1 because 3840 exceeds
     * 2560; at 2 it becomes 1920×1080 = 2,073,600 pixels, under 2,600,000, so it stops.
     */
    private Bitmap decode(int resource, int maximum, long pixelLimit, boolean alpha) {
        Resources resources = context.getResources();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inScaled = false;
        BitmapFactory.decodeResource(resources, resource, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > maximum
                || bounds.outHeight / options.inSampleSize > maximum
                || (long) bounds.outWidth * bounds.outHeight / ((long) options.inSampleSize * options.inSampleSize) > pixelLimit) {
            options.inSampleSize *= 2;
        }
        // RGB_565 uses two bytes per pixel instead of four when no transparency is needed; only
        // the symbol asks for ARGB_8888.
        options.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(resources, resource, options);
    }

    void close() {
        closed = true;
        // The flag is set before the worker is interrupted and its queue dropped, so a task
        // mid-decode sees closed and stops.
        decoder.shutdownNow();
        backgrounds.evictAll();
        small.clear();
    }

    /**
     * Full-screen decoration that is kept out of focus and hidden from accessibility services.
     */
    private static final class Backdrop extends View {
        private final boolean compact;
        private Bitmap bitmap;
        private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint overlay = new Paint();
        private final Matrix crop = new Matrix();

        Backdrop(Context context, boolean compact) {
            super(context);
            this.compact = compact;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setFocusable(false);
        }

        void setBitmap(Bitmap value) {
            bitmap = value;
            updateCrop();
            invalidate();
        }

        @Override protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
            super.onSizeChanged(width, height, previousWidth, previousHeight);
            updateCrop();
            // A diagonal tint from top-left to bottom-right, darkest at the start. The compact
            // version stays heavier at the far end (0xBE alpha against 120).
            overlay.setShader(new LinearGradient(0, 0, width, height,
                    new int[]{
                            Color.argb(compact ? 0xD8 : 0xE0, 8, 17, 31),
                            Color.argb(compact ? 0xC6 : 0xB6, 8, 17, 31),
                            Color.argb(compact ? 0xBE : 120, 8, 17, 31)
                    }, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        }

        /**
         * Cover scaling: the larger of the two ratios fills both dimensions, then the image is
         * centered and the excess cropped. For a 1080×2400 view and a 1920×1080 bitmap the scale
         * is 2400/1080 ≈ 2.222, the width becomes ≈4267 and the x offset ≈ −1593. Called from both
         * setBitmap and onSizeChanged, and does nothing until the size and the bitmap are both
         * known.
         */
        private void updateCrop() {
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
            float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            crop.setScale(scale, scale);
            crop.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        }

        /**
         * Draws the base color first so the view is never blank before the bitmap arrives, then
         * the image, then the overlay.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(Ui.BG);
            if (bitmap != null) canvas.drawBitmap(bitmap, crop, imagePaint);
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlay);
        }
    }
}
