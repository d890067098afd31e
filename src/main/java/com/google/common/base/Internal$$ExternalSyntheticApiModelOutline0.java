/*
 * Static one-line forwarders to Android platform calls: reading from and measuring a MediaParser
 * input, building a channel-bound notification, codec performance points, surface transactions and
 * sync groups, and gesture-exclusion rects on a time bar. No state is shared, so the calls may
 * happen in any order.
 */
package com.google.common.base;

import android.app.Notification;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the reader's own count for this read; an IOException passes straight to the caller.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void m_2() {
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * A non-null argument of another type throws ClassCastException here, while null passes
     * through as null.
     */
    public static MediaParser.InputReader m(Object reader) {
        return (MediaParser.InputReader) reader;
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * The rects list is handed to the time bar as given.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }

    public static void m$1() {
    }
}
