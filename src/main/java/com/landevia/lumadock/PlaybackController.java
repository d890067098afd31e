/*
 * Runs one playback session for a stream described by a JSON object. The constructor inflates and
 * wires the player screen, start() builds the HTTP client, load control and ExoPlayer, and
 * release() saves progress and tears them down. Every media request goes through an interceptor
 * that re-checks each address with StreamAddressPolicy, follows redirects itself, and sends the
 * stream's extra headers only to the original origin. Preferences from NativeSettings are applied
 * when the view is built, when the player starts, when preview ends and when the settings screen
 * calls back. After release(), callbacks, dialogs and preference changes do nothing and start()
 * throws.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each instance owns at most one player and one HTTP client. After release() it can't be started
 * again, so a new stream needs a new controller.
 */
final class PlaybackController {
    /**
     * Callbacks to the hosting screen. progress carries position and duration in milliseconds,
     * channel receives -1 or +1 from the channel buttons and keys, and back comes from the browse
     * button.
     */
    interface Listener {
        void progress(long position, long duration);
        void error(String message);
        default void state(boolean playing, boolean buffering) {}
        void channel(int direction);
        void guide();
        void back();
    }

    /**
     * Shared by every controller, so each session in the process gets a distinct, increasing
     * number that the playback info screen shows.
     */
    private static final AtomicLong SESSION_IDS = new AtomicLong();
    /**
     * One daemon thread, shared by all sessions, runs HTTP client cleanup off the caller's thread.
     * As a daemon it doesn't keep the process alive, and as a single thread it runs cleanups one
     * at a time in the order they were submitted.
     */
    private static final ExecutorService HTTP_CLEANUP = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LumaDock-http-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    private final Activity activity;
    /**
     * Not final because listener(...) can swap it until release. The click handlers read this
     * field at click time, so they always reach the current listener.
     */
    private Listener listener;
    private final JSONObject stream;
    private final long initialPosition;
    private final boolean live;
    private final boolean allowHttpStreams;
    private final PlayerView playerView;
    private final Button fitButton;
    private final long sessionId = SESSION_IDS.incrementAndGet();
    /**
     * Created in start() and handed to the cleanup thread in release(). It is null before start
     * and after release.
     */
    private OkHttpClient mediaHttp;
    /**
     * Null until start() and again after release(). Most methods return early or report defaults
     * while it is null.
     */
    private ExoPlayer player;
    /**
     * True while the view is shown as a small preview. The controller, focus and channel keys are
     * off, and the picture is always fitted.
     */
    private boolean preview;
    /**
     * Set once by release() and never cleared. Player and analytics callbacks check it so that
     * late events don't touch a released session.
     */
    private boolean closed;
    /**
     * The dialog currently managed by showTrackDialog. While it shows, the controller timeout is
     * held at 0 so the controls stay up.
     */
    private AlertDialog trackDialog;
    /**
     * The control the seek bar moves down to: the channel-down button for live streams, the audio
     * button otherwise.
     */
    private final View firstTool;
    /**
     * Empty until a decoder reports initialization. Only names that pass technicalValue's pattern
     * are stored; any other name is replaced by the unknown string.
     */
    private String audioDecoderName = "";
    private String videoDecoderName = "";

    PlaybackController(
        Activity activity,
        JSONObject stream,
        long initialPosition,
        ImageLoader imageLoader,
        Listener listener
    ) throws Exception {
        this.activity = activity;
        this.listener = listener;
        this.stream = stream;
        this.initialPosition = initialPosition;
        this.live = stream.optBoolean("live");
        // Only an actual JSON boolean true enables plain HTTP; a string such as "true" leaves it
        // false.
        this.allowHttpStreams = Boolean.TRUE.equals(stream.opt("allowHttpStreams"));
        // Checked before any view is inflated. A missing URL (getString throws) or a disallowed
        // one makes construction fail with no screen built.
        StreamAddressPolicy.require(stream.getString("url"), allowHttpStreams);
        playerView = (PlayerView) LayoutInflater.from(activity)
            .inflate(R.layout.lumadock_player, null, false);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        playerView.setControllerAnimationEnabled(false);
        playerView.setControllerAutoShow(true);
        // The timeout comes from the saved setting. applyRuntimePreferences sets it again later,
        // and showTrackDialog overrides it to 0 while a dialog is open.
        playerView.setControllerShowTimeoutMs(NativeSettings.controlsTimeoutMs(NativeSettings.preferences(activity)));
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        ((TextView) playerView.findViewById(R.id.ld_player_title)).setText(EpisodePresentation.heading(
            stream.optString("seriesTitle"),
            stream.optString("title", "Now playing")
        ));
        TextView episode = playerView.findViewById(R.id.ld_player_episode);
        episode.setText(EpisodePresentation.episode(
            stream.optString("seriesTitle"),
            stream.optString("episodeTitle"),
            stream.optString("title"),
            stream.optInt("seasonNumber", -1),
            stream.optInt("episodeNumber", -1)
        ));
        // The episode line is hidden when EpisodePresentation returns empty text, so titles
        // without episode details show only the heading.
        episode.setVisibility(episode.length() > 0 ? View.VISIBLE : View.GONE);
        ImageView seriesArt = playerView.findViewById(R.id.ld_player_series_art);
        String artworkUrl = EpisodePresentation.artwork(
            stream.optString("seriesPoster"), stream.optString("logo"));
        // Series art needs both a series title and an artwork URL. The loader is asked for an
        // image only when the view ended up visible.
        seriesArt.setVisibility(stream.optString("seriesTitle").isEmpty() || artworkUrl.isEmpty()
            ? View.GONE : View.VISIBLE);
        if (seriesArt.getVisibility() == View.VISIBLE) imageLoader.load(artworkUrl, seriesArt);
        // These lambdas read this.listener when clicked instead of capturing the constructor
        // argument, so a listener set later through listener(...) receives the clicks.
        playerView.findViewById(R.id.ld_player_browse).setOnClickListener(view -> this.listener.back());
        playerView.findViewById(R.id.ld_player_audio).setOnClickListener(view -> tracks(C.TRACK_TYPE_AUDIO));
        playerView.findViewById(R.id.ld_player_subtitles).setOnClickListener(view -> tracks(C.TRACK_TYPE_TEXT));
        playerView.findViewById(R.id.ld_player_info).setOnClickListener(view -> showPlaybackInfo());
        // The settings screen gets two callbacks. One shows its dialogs through showTrackDialog so
        // they share the controller's dialog handling; the other re-applies preferences once they
        // change.
        playerView.findViewById(R.id.ld_player_settings)
            .setOnClickListener(view -> NativeSettings.playerSettings(
                activity,
                live,
                this::showTrackDialog,
                this::applyRuntimePreferences
            ));
        fitButton = playerView.findViewById(R.id.ld_player_fit);
        fitButton.setOnClickListener(view -> toggleResizeMode());
        playerView.findViewById(R.id.ld_player_channel_down).setOnClickListener(view -> this.listener.channel(-1));
        playerView.findViewById(R.id.ld_player_channel_up).setOnClickListener(view -> this.listener.channel(1));
        playerView.findViewById(R.id.ld_player_guide).setOnClickListener(view -> this.listener.guide());
        playerView.findViewById(R.id.ld_player_live_tools)
            .setVisibility(live ? View.VISIBLE : View.GONE);
        playerView.findViewById(R.id.ld_player_live_badge)
            .setVisibility(live ? View.VISIBLE : View.GONE);
        // Focus chain for the D-pad: play/pause moves down to the seek bar, and the seek bar moves
        // down to the first tool-row button, which differs for live and on-demand streams.
        firstTool = playerView.findViewById(
            live ? R.id.ld_player_channel_down : R.id.ld_player_audio);
        View seekBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        seekBar.setNextFocusDownId(firstTool.getId());
        playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause)
            .setNextFocusDownId(seekBar.getId());
        playerView.setShowPreviousButton(false);
        playerView.setShowNextButton(false);
        // When the controller hides, focus returns to the player view so the next D-pad press
        // reaches it and handleKey can reveal the controls again. This is skipped in preview,
        // where the view isn't focusable, and after release.
        playerView.setControllerVisibilityListener(
            (PlayerView.ControllerVisibilityListener) visibility -> {
                if (visibility != View.VISIBLE && !closed && !preview) playerView.requestFocus();
            });
        // Applies resize mode, caption style and fit-button text now. Volume and speed wait until
        // start() creates the player.
        applyRuntimePreferences();
    }

    View view() {
        return playerView;
    }

    /**
     * Ignored after release, so a closed session never calls a new listener. A null listener
     * throws instead of being stored.
     */
    void listener(Listener listener) {
        if (!closed) this.listener = Objects.requireNonNull(listener);
    }

    /**
     * Switches between a passive thumbnail and the full interactive player. Blocking descendant
     * focus stops D-pad focus from landing on hidden controls inside a preview.
     */
    void preview(boolean enabled) {
        preview = enabled;
        playerView.setControllerAutoShow(!enabled);
        playerView.setUseController(!enabled);
        playerView.setFocusable(!enabled);
        playerView.setFocusableInTouchMode(!enabled);
        playerView.setDescendantFocusability(enabled
            ? android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            : android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (enabled) {
            playerView.hideController();
            // Preview always fits the picture. The saved fill choice is restored by
            // applyRuntimePreferences when preview ends.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else {
            applyRuntimePreferences();
            playerView.showController();
            playerView.requestFocus();
        }
    }

    /**
     * fill is true when the current mode is FIT, meaning the user is switching to fill. Example:
     * mode FIT gives fill true, the mode becomes ZOOM, "fill" is saved and the button shows the
     * fill label. In preview the mode stays FIT, but the choice is still saved for later.
     */
    private void toggleResizeMode() {
        boolean fill = playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT;
        playerView.setResizeMode(preview || !fill
            ? AspectRatioFrameLayout.RESIZE_MODE_FIT
            : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        NativeSettings.preferences(activity).edit()
            .putString("resizeMode", fill ? "fill" : "fit").apply();
        fitButton.setText(fill ? R.string.ld_player_fill : R.string.ld_player_fit);
        fitButton.setContentDescription(activity.getString(
            fill ? R.string.ld_player_switch_fit : R.string.ld_player_switch_fill));
        // Showing the controller restarts its hide timer, so the button stays reachable after the
        // press.
        playerView.showController();
    }

    /**
     * Can run before start(). View settings are applied at once, and the player-only settings are
     * skipped while player is null.
     */
    private void applyRuntimePreferences() {
        if (closed) return;
        SharedPreferences preferences = NativeSettings.preferences(activity);
        boolean fill = NativeSettings.fill(preferences);
        playerView.setResizeMode(preview || !fill
            ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        fitButton.setText(fill ? R.string.ld_player_fill : R.string.ld_player_fit);
        fitButton.setContentDescription(activity.getString(
            fill ? R.string.ld_player_switch_fit : R.string.ld_player_switch_fill));
        // Keeps the timeout at 0 while a dialog is up, so a change made from a dialog doesn't let
        // the controls hide underneath it.
        playerView.setControllerShowTimeoutMs(trackDialog != null && trackDialog.isShowing()
            ? 0 : NativeSettings.controlsTimeoutMs(preferences));

        SubtitleView subtitles = playerView.getSubtitleView();
        if (subtitles != null) {
            CaptionStyleCompat defaults = CaptionStyleCompat.DEFAULT;
            // Embedded styles and sizes are ignored so the caption scale and background
            // preferences decide the look. Example: a scale of 1.5 gives 1.5 times the default
            // fraction of the view height.
            subtitles.setApplyEmbeddedStyles(false);
            subtitles.setApplyEmbeddedFontSizes(false);
            subtitles.setFractionalTextSize(
                SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * NativeSettings.captionScale(preferences));
            subtitles.setStyle(new CaptionStyleCompat(
                defaults.foregroundColor,
                NativeSettings.captionBackgroundColor(preferences),
                Color.TRANSPARENT,
                defaults.edgeType,
                defaults.edgeColor,
                defaults.typeface
            ));
        }
        if (player != null) {
            player.setVolume(NativeSettings.volume(preferences));
            // Live streams always play at normal speed; the saved speed applies only to on-demand
            // titles.
            player.setPlaybackSpeed(live ? 1f : NativeSettings.speed(preferences));
        }
    }

    void start() throws Exception {
        // A released controller can't be reused, and a second call on a running session just
        // returns.
        if (closed) throw new IOException("This playback session has closed.");
        if (player != null) return;
        // The checked initial URL also serves as the origin that decides where the extra headers
        // may be sent.
        HttpUrl initialUrl = StreamAddressPolicy.require(
            stream.getString("url"), allowHttpStreams);
        Map<String, String> safeHeaders = new HashMap<>();
        JSONObject sourceHeaders = stream.optJSONObject("headers");
        if (sourceHeaders != null) {
            Iterator<String> iterator = sourceHeaders.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                String value = sourceHeaders.optString(name);
                // Skips names with anything but letters, digits and hyphens, values containing CR
                // or LF, and Host and Connection, which the HTTP client sets itself. Example:
                // "X-Token" is kept, while "X Token" (with a space) and any spelling of "host" are
                // skipped.
                if (!name.matches("[A-Za-z0-9-]+") || value.contains("\r")
                    || value.contains("\n") || name.equalsIgnoreCase("Host")
                    || name.equalsIgnoreCase("Connection")) continue;
                safeHeaders.put(name, value);
            }
        }
        // Redirects are turned off in the client so the interceptor below can follow them itself
        // and check each hop. Name lookups go through NetSecurity.PUBLIC_DNS.
        mediaHttp = new OkHttpClient.Builder()
            .dns(NetSecurity.PUBLIC_DNS)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(chain -> {
                try {
                    Request original = chain.request();
                    HttpUrl target = StreamAddressPolicy.require(
                        original.url().toString(), allowHttpStreams);
                    // Allows up to six requests: the original plus five redirects. If the sixth
                    // response is still a redirect, the loop ends and the request fails. Each
                    // Location is resolved against the current target and checked again by
                    // StreamAddressPolicy.resolve.
                    for (int redirect = 0; redirect <= 5; redirect++) {
                        Request.Builder request = original.newBuilder().url(target);
                        // Headers go only to the same origin as the initial URL. On any other
                        // origin, the stream's headers and common credential headers are stripped,
                        // including any carried over from the original request.
                        if (NetSecurity.sameOrigin(target, initialUrl)) {
                            for (Map.Entry<String, String> header : safeHeaders.entrySet()) {
                                request.header(header.getKey(), header.getValue());
                            }
                        } else {
                            for (String name : safeHeaders.keySet()) request.removeHeader(name);
                            request.removeHeader("Authorization");
                            request.removeHeader("Cookie");
                            request.removeHeader("X-API-Key");
                        }
                        Response response = chain.proceed(request.build());
                        if (!response.isRedirect()) return response;
                        String location = response.header("Location");
                        // The redirect response is closed before the next request so its
                        // connection can be reused or freed.
                        response.close();
                        target = StreamAddressPolicy.resolve(target, location, allowHttpStreams);
                    }
                    throw new IOException("Too many stream redirects.");
                } catch (IllegalArgumentException | SecurityException unsafeAddress) {
                    throw new IOException("The stream request could not be prepared safely.");
                }
            })
            .build();
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(mediaHttp)
            .setUserAgent("LumaDock-TV/1.0.14");
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        SharedPreferences preferences = NativeSettings.preferences(activity);
        ActivityManager memory = (ActivityManager)
            activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Memory counts as constrained when the user chose low-memory mode, the device reports
        // itself as low-RAM, or the per-app memory class is 128 MB or less.
        boolean constrainedMemory = NativeSettings.lowMemory(preferences)
            || memory != null && (memory.isLowRamDevice() || memory.getMemoryClass() <= 128);
        // Durations in milliseconds: at least 12 s, at most 25 s when constrained or 45 s
        // otherwise, 1 s to start and 2.5 s to resume after a stall. The byte cap is 16 MiB
        // (16,777,216 bytes) or 40 MiB (41,943,040). The back buffer is 0 when constrained and 5 s
        // otherwise. Because time isn't prioritized, the byte cap can stop loading before the time
        // targets are met.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                12_000,
                constrainedMemory ? 25_000 : 45_000,
                1_000,
                2_500)
            .setTargetBufferBytes((constrainedMemory ? 16 : 40) * 1024 * 1024)
            .setBackBuffer(constrainedMemory ? 0 : 5_000, false)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build();
        // Seek keys move by the saved number of seconds; for example, 10 gives 10,000 ms each way.
        // Decoder fallback lets playback try another decoder when the first one fails, and
        // extension renderers, when bundled, are added after the built-in ones.
        player = new ExoPlayer.Builder(activity)
            .setMediaSourceFactory(sourceFactory)
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(NativeSettings.seekSeconds(preferences) * 1_000L)
            .setSeekForwardIncrementMs(NativeSettings.seekSeconds(preferences) * 1_000L)
            .setRenderersFactory(new DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
            .build();
        // Runs again now that the player exists, so volume and speed are set before playback
        // begins.
        applyRuntimePreferences();
        // Passing true lets the player manage audio focus itself. Handling "becoming noisy" pauses
        // playback when audio output is unplugged.
        player.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true);
        player.setHandleAudioBecomingNoisy(true);

        // Audio is always enabled at start. Subtitles stay disabled unless the saved
        // subtitlesEnabled flag is true. Saved languages (null when unset) act as preferences, not
        // forced choices.
        TrackSelectionParameters.Builder trackPreferences = player.getTrackSelectionParameters()
            .buildUpon()
            .setPreferredAudioLanguage(preferences.getString("audioLanguage", null))
            .setPreferredTextLanguage(preferences.getString("textLanguage", null))
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(
                C.TRACK_TYPE_TEXT,
                !preferences.getBoolean("subtitlesEnabled", false)
            );
        player.setTrackSelectionParameters(trackPreferences.build());
        MediaItem.Builder item = new MediaItem.Builder()
            .setUri(stream.getString("url"))
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(stream.optString("title"))
                .build());
        // An explicit MIME type tells the media source factory the format when the URL alone may
        // not. An empty value leaves detection to the player.
        String mimeType = stream.optString("mimeType");
        if (!mimeType.isEmpty()) item.setMimeType(mimeType);
        player.setMediaItem(item.build());

        // The resume position is used only for on-demand titles; live streams start at their
        // default position.
        if (!live && initialPosition > 0) player.seekTo(initialPosition);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                if (closed) return;
                // Blocked-address errors get their own message; every other failure gets the
                // generic one.
                listener.error(StreamAddressPolicy.isBlocked(error)
                    ? "This source requested an address outside its playback permissions. "
                    + "Choose another channel or check this provider's stream compatibility."
                    : "Playback could not continue. Check the source or choose another title.");
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (closed) return;
                // Progress is saved when playback reaches the end, so the host can record a
                // finished title.
                if (state == Player.STATE_ENDED) save();
                listener.state(player != null && player.isPlaying(),
                    state == Player.STATE_BUFFERING);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!closed) listener.state(isPlaying,
                    player != null && player.getPlaybackState() == Player.STATE_BUFFERING);
            }

            // Runs on every tracks change, so a stream whose default audio can't be selected still
            // gets a supported track.
            @Override
            public void onTracksChanged(Tracks tracks) {
                preferSupportedAudio(tracks);
            }
        });
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioDecoderInitialized(
                AnalyticsListener.EventTime eventTime, String decoderName,
                long initializedRealtimeMs, long initializationDurationMs
            ) {
                // Decoder names pass through technicalValue before being stored for the info
                // screen.
                if (!closed) audioDecoderName = technicalValue(
                    decoderName, "[A-Za-z0-9._-]{1,96}");
            }

            @Override
            public void onVideoDecoderInitialized(
                AnalyticsListener.EventTime eventTime, String decoderName,
                long initializedRealtimeMs, long initializationDurationMs
            ) {
                if (!closed) videoDecoderName = technicalValue(
                    decoderName, "[A-Za-z0-9._-]{1,96}");
            }
        });
        playerView.setPlayer(player);
        player.prepare();
        player.play();
        // Focus moves to the view only outside preview, where the view can take focus.
        if (!preview) playerView.requestFocus();
    }

    /**
     * Does nothing if any audio track is already selected. Otherwise it picks the first supported
     * audio track, which is replaced only by the first supported track whose language matches the
     * saved preference. Example: tracks fr and de, both supported, with preference "de": fr is
     * chosen first, then de replaces it. With preference "it", fr stays.
     */
    private void preferSupportedAudio(Tracks tracks) {
        ExoPlayer current = player;
        if (closed || current == null) return;
        SharedPreferences preferences = NativeSettings.preferences(activity);
        String preferredLanguage = preferences.getString("audioLanguage", null);
        TrackSelectionOverride best = null;
        boolean bestMatchesPreference = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int index = 0; index < group.length; index++) {
                if (group.isTrackSelected(index)) return; // An audio track is already selected.
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                boolean matchesPreference = preferredLanguage != null
                    && preferredLanguage.equalsIgnoreCase(format.language);
                if (best == null || matchesPreference && !bestMatchesPreference) {
                    best = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
                    bestMatchesPreference = matchesPreference;
                }
            }
        }
        if (best == null) return;
        TrackSelectionParameters parameters = current.getTrackSelectionParameters();
        // Skips the update when the same override is already set and audio isn't disabled, so
        // repeated track changes don't keep rewriting the parameters.
        if (best.equals(parameters.overrides.get(best.mediaTrackGroup))
            && !parameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) return;
        // Other audio overrides are cleared first, so only the chosen track is forced.
        current.setTrackSelectionParameters(parameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(best)
            .build());
    }

    /**
     * Before start() this reports the resume position it was given. Afterwards, negative positions
     * are clamped to 0.
     */
    long position() {
        return player == null ? initialPosition : Math.max(0, player.getCurrentPosition());
    }

    long duration() {
        if (player == null) return 0;
        long value = player.getDuration();
        // An unknown duration (C.TIME_UNSET) is reported as 0.
        return value == C.TIME_UNSET ? 0 : Math.max(0, value);
    }

    boolean live() {
        return live;
    }

    void save() {
        // Progress is reported only for on-demand titles, and only while a player exists.
        if (player != null && !live) listener.progress(position(), duration());
    }

    /**
     * closed is set first so player callbacks fired during teardown are ignored. The dialog field
     * is cleared before dismissing, so the dismiss listener's identity check skips its controller
     * work. Progress is saved before the player is released, while its position can still be read.
     */
    void release() {
        closed = true;
        AlertDialog dialog = trackDialog;
        trackDialog = null;
        if (dialog != null) dialog.dismiss();
        if (player != null) {
            save();
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        // The client is detached here, and its cleanup runs on the shared background thread. The
        // finally block makes sure pooled connections are evicted even if cancelling in-flight
        // calls throws.
        OkHttpClient client = mediaHttp;
        mediaHttp = null;
        if (client != null) {
            HTTP_CLEANUP.execute(() -> {
                try {
                    client.dispatcher().cancelAll();
                } finally {
                    client.connectionPool().evictAll();
                }
            });
        }
        playerView.setKeepScreenOn(false);
    }

    /**
     * Only one dialog is tracked at a time, so an earlier one is dismissed first. The dismiss
     * listener acts only if this dialog is still the tracked one, so a replaced dialog's late
     * dismissal can't reset the timeout under its successor. While a dialog shows the timeout is
     * 0; on dismissal the saved timeout returns and the controller is shown again.
     */
    private void showTrackDialog(AlertDialog dialog) {
        if (closed || player == null) return;
        AlertDialog previous = trackDialog;
        if (previous != null) previous.dismiss();
        trackDialog = dialog;
        if (!preview) {
            playerView.setControllerShowTimeoutMs(0);
            playerView.showController();
        }
        dialog.setOnDismissListener(dismissed -> {
            if (trackDialog != dialog) return;
            trackDialog = null;
            if (!closed && !preview) {
                playerView.setControllerShowTimeoutMs(
                    NativeSettings.controlsTimeoutMs(NativeSettings.preferences(activity)));
                playerView.showController();
            }
        });
        dialog.show();
    }

    /**
     * Dialog buttons exist only once the dialog is shown, so the refresh handler is attached after
     * showTrackDialog. Setting it on the button directly replaces the default dismiss, so Refresh
     * updates the text in place.
     */
    void showPlaybackInfo() {
        ExoPlayer current = player;
        if (closed || current == null) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.ld_player_info)
            .setMessage(playbackInfo(current))
            .setPositiveButton(R.string.ld_player_close, null)
            .setNeutralButton(R.string.ld_player_refresh, null)
            .create();
        showTrackDialog(dialog);
        if (dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                ExoPlayer active = player;
                // Refresh does nothing once the session closes or another dialog has taken over.
                if (!closed && active != null && trackDialog == dialog) {
                    dialog.setMessage(playbackInfo(active));
                }
            });
        }
    }

    /**
     * Builds the info text one row per line. Values that are missing, non-positive or fail their
     * pattern show the unknown string. Example: a frame rate of 23.976 prints "23.98 fps", 4,500
     * ms buffered prints "4.5 s", and a volume of 0.8 prints "80%".
     */
    private String playbackInfo(ExoPlayer current) {
        Format video = current.getVideoFormat();
        Format audio = current.getAudioFormat();
        String notReported = activity.getString(R.string.ld_player_unknown);
        String resolution = video != null && video.width > 0 && video.height > 0
            ? video.width + " × " + video.height : notReported;
        String frameRate = video != null && video.frameRate > 0
            && !Float.isNaN(video.frameRate) && !Float.isInfinite(video.frameRate)
            ? String.format(Locale.ROOT, "%.2f fps", video.frameRate) : notReported;
        String audioChannels = audio != null && audio.channelCount > 0
            ? Integer.toString(audio.channelCount) : notReported;
        String playbackState;
        // A ready player reads as playing when it is actually playing, as ready when it wants to
        // play but isn't (for example, while playback is suppressed), and as paused otherwise. Any
        // state other than buffering, ready or ended is reported as idle.
        switch (current.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                playbackState = activity.getString(R.string.ld_player_state_buffering);
                break;
            case Player.STATE_READY:
                playbackState = current.isPlaying()
                    ? activity.getString(R.string.ld_player_state_playing)
                    : current.getPlayWhenReady()
                        ? activity.getString(R.string.ld_player_state_ready)
                        : activity.getString(R.string.ld_player_state_paused);
                break;
            case Player.STATE_ENDED:
                playbackState = activity.getString(R.string.ld_player_state_ended);
                break;
            default:
                playbackState = activity.getString(R.string.ld_player_state_idle);
                break;
        }
        long bufferedMs = current.getTotalBufferedDuration();
        String bufferedAhead = bufferedMs >= 0
            ? String.format(Locale.ROOT, "%.1f s", bufferedMs / 1_000d) : notReported;
        DecoderCounters videoCounters = current.getVideoDecoderCounters();
        String frames = notReported;
        String dropped = notReported;
        if (videoCounters != null) {
            // ensureUpdated makes counters written on the playback thread visible before they are
            // read.
            videoCounters.ensureUpdated();
            frames = Integer.toString(videoCounters.renderedOutputBufferCount);
            dropped = Integer.toString(videoCounters.droppedBufferCount);
        }
        StringBuilder details = new StringBuilder();
        infoRow(details, R.string.ld_player_resolution, resolution);
        infoRow(details, R.string.ld_player_video_mime, technicalValue(
            video == null ? null : video.sampleMimeType,
            "video/[A-Za-z0-9.+_-]{1,60}"));
        // Only codec strings that start with one of the listed video codec identifiers, followed
        // by dot-separated parts, are shown. Anything else reads as unknown.
        infoRow(details, R.string.ld_player_video_codec, technicalValue(
            video == null ? null : video.codecs,
            "(?i)(?:avc[1234]|hev1|hvc1|vp0[89]|av01|dvav|dva1|dvhe|dvh1|vvc1|vvi1|mp4v|h263|s263|vp8|vp9|theora)(?:\\.[A-Za-z0-9]+)*"));
        infoRow(details, R.string.ld_player_frame_rate, frameRate);
        infoRow(details, R.string.ld_player_audio_mime, technicalValue(
            audio == null ? null : audio.sampleMimeType, "audio/[A-Za-z0-9.+_-]{1,60}"));
        infoRow(details, R.string.ld_player_audio_channels, audioChannels);
        infoRow(details, R.string.ld_player_audio_language, technicalValue(
            audio == null ? null : audio.language,
            "[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}"));
        infoRow(details, R.string.ld_player_audio_decoder,
            audioDecoderName.isEmpty() ? notReported : audioDecoderName);
        infoRow(details, R.string.ld_player_video_decoder,
            videoDecoderName.isEmpty() ? notReported : videoDecoderName);
        infoRow(details, R.string.ld_player_software_audio, softwareAudioStatus());
        infoRow(details, R.string.ld_player_actual_volume,
            String.format(Locale.ROOT, "%.0f%%", current.getVolume() * 100f));
        DecoderCounters audioCounters = current.getAudioDecoderCounters();
        if (audioCounters != null) audioCounters.ensureUpdated();
        String audioBuffers = audioCounters != null
            ? Integer.toString(audioCounters.renderedOutputBufferCount) : notReported;
        infoRow(details, R.string.ld_player_audio_buffers, audioBuffers);
        infoRow(details, R.string.ld_player_buffer_ahead, bufferedAhead);
        infoRow(details, R.string.ld_player_state, playbackState);
        infoRow(details, R.string.ld_player_video_frames, frames);
        infoRow(details, R.string.ld_player_dropped_frames, dropped);
        infoRow(details, R.string.ld_player_app_version, "1.0.14 (15)");
        details.append("Playback session: ").append(sessionId).append('\n');
        details.append('\n').append(activity.getString(R.string.ld_player_detected_audio))
            .append('\n')
            .append(audioInventory(current.getCurrentTracks()))
            .append('\n').append(activity.getString(R.string.ld_player_info_note));
        return details.toString();
    }

    private String softwareAudioStatus() {
        // Reflection keeps the optional FFmpeg decoder from being a hard dependency.
        try {
            // A missing class means the decoder library isn't bundled. Any other reflection or
            // linking failure, or isAvailable returning false, counts as unavailable.
            Class<?> library = Class.forName(
                "androidx.media3.decoder.ffmpeg.FfmpegLibrary");
            boolean available = Boolean.TRUE.equals(
                library.getMethod("isAvailable").invoke(null));
            return activity.getString(available
                ? R.string.ld_player_decoder_available
                : R.string.ld_player_decoder_unavailable);
        } catch (ClassNotFoundException ignored) {
            return activity.getString(R.string.ld_player_decoder_not_included);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return activity.getString(R.string.ld_player_decoder_unavailable);
        }
    }

    /**
     * Lists audio tracks across all groups, numbered from 1. Once 16 have been listed, a single
     * "more tracks" line ends the list; with no audio tracks, the no-audio message is returned.
     * Each line shows MIME type, channels, sample rate, language, support level and whether the
     * track is selected; for example, a stereo track at 48 kHz adds " · 2 ch · 48000 Hz".
     */
    private String audioInventory(Tracks tracks) {
        StringBuilder inventory = new StringBuilder();
        int count = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int index = 0; index < group.length; index++) {
                if (++count > 16) {
                    return inventory.append(activity.getString(R.string.ld_player_more_tracks))
                        .append('\n').toString();
                }
                Format format = group.getTrackFormat(index);
                inventory.append(count).append(" · ");
                inventory.append(technicalValue(
                    format.sampleMimeType, "audio/[A-Za-z0-9.+_-]{1,60}"));
                if (format.channelCount > 0) {
                    inventory.append(" · ").append(format.channelCount).append(" ch");
                }
                if (format.sampleRate > 0) {
                    inventory.append(" · ").append(format.sampleRate).append(" Hz");
                }
                inventory.append(" · ").append(technicalValue(
                    format.language, "[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}"));
                int support = group.getTrackSupport(index);
                // Anything other than handled, exceeding capabilities or unsupported DRM gets the
                // generic unsupported label.
                int supportLabel = support == C.FORMAT_HANDLED
                    ? R.string.ld_player_track_supported
                    : support == C.FORMAT_EXCEEDS_CAPABILITIES
                        ? R.string.ld_player_track_exceeds
                        : support == C.FORMAT_UNSUPPORTED_DRM
                            ? R.string.ld_player_track_drm
                            : R.string.ld_player_track_unsupported;
                inventory.append(" · ").append(activity.getString(supportLabel));
                if (group.isTrackSelected(index)) {
                    inventory.append(" · ")
                        .append(activity.getString(R.string.ld_player_track_selected));
                }
                inventory.append('\n');
            }
        }
        if (count == 0) {
            return activity.getString(R.string.ld_player_no_audio_detected) + "\n";
        }
        return inventory.toString();
    }

    private void infoRow(StringBuilder builder, int label, String value) {
        builder.append(activity.getString(label)).append(": ").append(value).append('\n');
    }

    /**
     * Shows a value only if it is non-null, at most 96 characters long and matches the whole
     * pattern. Example: the language "en-US" passes the language pattern, while "english" fails
     * and shows as unknown.
     */
    private String technicalValue(String value, String pattern) {
        return value != null && value.length() <= 96 && value.matches(pattern)
            ? value : activity.getString(R.string.ld_player_unknown);
    }

    /**
     * Builds three parallel lists so the chosen row index selects its name, override and language
     * together. For subtitles, row 0 is Off, with a null override and an empty language.
     * Unsupported tracks are left out.
     */
    void tracks(int type) {
        ExoPlayer current = player;
        if (closed || current == null) return;
        List<String> names = new ArrayList<>();
        List<String> languages = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        if (type == C.TRACK_TYPE_TEXT) {
            names.add("Off");
            overrides.add(null);
            languages.add("");
        }
        for (Tracks.Group group : current.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                // Labels with characters other than letters, digits, spaces and a few punctuation
                // marks, or longer than 80 characters, are dropped. The track then falls back to
                // its language's display name, or to "Track n", where n is counted within its
                // group.
                String label = format.label != null
                    && format.label.matches("[\\p{L}\\p{N} .()+_-]{1,80}")
                    ? format.label : "";
                String language = format.language != null
                    && format.language.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}")
                    ? format.language : "";
                if (label.isEmpty()) {
                    label = language.isEmpty()
                        ? "Track " + (index + 1)
                        : Locale.forLanguageTag(language).getDisplayLanguage();
                }
                if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
                    label += " · " + format.channelCount + " channels";
                }
                // A check mark marks the tracks the player currently has selected.
                names.add((group.isTrackSelected(index) ? "✓ " : "") + label);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
                languages.add(language);
            }
        }
        // With nothing to choose, an informational dialog appears instead. For audio it includes
        // the track inventory and the software decoder status to show why nothing is selectable.
        if (names.isEmpty()) {
            String message = type == C.TRACK_TYPE_AUDIO
                ? activity.getString(R.string.ld_player_audio_unselectable) + "\n\n"
                    + audioInventory(current.getCurrentTracks()) + "\n"
                    + activity.getString(R.string.ld_player_software_audio) + ": "
                    + softwareAudioStatus()
                : "This stream does not currently expose any selectable tracks.";
            showTrackDialog(new AlertDialog.Builder(activity)
                .setTitle(type == C.TRACK_TYPE_AUDIO ? "Audio" : "Subtitles")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
            return;
        }
        showTrackDialog(new AlertDialog.Builder(activity)
            .setTitle(type == C.TRACK_TYPE_AUDIO ? "Audio track" : "Subtitle track")
            .setItems(names.toArray(new String[0]), (dialog, selected) -> {
                ExoPlayer active = player;
                if (closed || active == null) return;
                // The new choice replaces earlier overrides of this type. Picking Off disables the
                // type; any other row enables it and forces that track.
                TrackSelectionParameters.Builder parameters = active.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(type);
                TrackSelectionOverride override = overrides.get(selected);
                parameters.setTrackTypeDisabled(type, override == null);
                if (override != null) parameters.setOverrideForType(override);
                active.setTrackSelectionParameters(parameters.build());
                // The picked language is saved as the preference (an empty string when the track
                // had none), and for subtitles whether they are on.
                SharedPreferences preferences = activity.getSharedPreferences(
                    "playback_preferences", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(type == C.TRACK_TYPE_AUDIO ? "audioLanguage" : "textLanguage",
                    languages.get(selected));
                if (type == C.TRACK_TYPE_TEXT) editor.putBoolean("subtitlesEnabled", override != null);
                editor.apply();
            })
            .setNegativeButton("Close", null)
            .create());
    }

    /**
     * Handles only key-down events, and only while a player exists. The return value tells the
     * caller whether the key was consumed.
     */
    boolean handleKey(int key, KeyEvent event) {
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (!preview && (key == KeyEvent.KEYCODE_DPAD_CENTER
            || key == KeyEvent.KEYCODE_ENTER
            || key == KeyEvent.KEYCODE_DPAD_UP
            || key == KeyEvent.KEYCODE_DPAD_DOWN
            || key == KeyEvent.KEYCODE_DPAD_LEFT
            || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // When the controls aren't fully shown, the first D-pad or Enter press only reveals
            // them, focuses play/pause and is consumed. Once they are up, D-pad keys fall through
            // and return false so the view handles navigation.
            boolean tools = playerView.isControllerFullyVisible();
            playerView.showController();
            if (!tools) {
                playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
                return true;
            }
        }
        // Media keys also work in preview. Channel and guide keys reach the listener only for live
        // streams outside preview.
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (player.isPlaying()) player.pause(); else player.play();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
            player.play();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.pause();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            player.seekForward();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_REWIND) {
            player.seekBack();
            return true;
        }
        if (!preview && live && key == KeyEvent.KEYCODE_CHANNEL_UP) {
            listener.channel(1);
            return true;
        }
        if (!preview && live && key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            listener.channel(-1);
            return true;
        }
        if (!preview && live && key == KeyEvent.KEYCODE_GUIDE) {
            listener.guide();
            return true;
        }
        return false;
    }
}
