/*
 * Builds the native settings screen into a supplied layout and holds the playback preferences that
 * the player reads back through the static getters. Each getter checks the stored value and falls
 * back to a default, so a bad or missing entry still yields a usable value. The choice, language,
 * speed, picture, timeout, caption and volume dialogs write to the same private preferences file
 * and are shown through a DialogHost, which the settings screen and the in-player menu both
 * supply. Remote checks run one at a time on a worker thread. A generation counter, the current
 * call and the current future let a newer dialog or release() cancel older work and drop its late
 * results. Callers create an instance with install() and must call release() when the screen goes
 * away.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native settings screen plus the shared player setting dialogs. */
final class NativeSettings {
  /**
   * Exact payload size the quick check expects: 8 × 1024 × 1024 = 8,388,608 bytes.
   */
  private static final int SPEED_BYTES = 8 * 1024 * 1024;
  /**
   * Parallel to LANGUAGE_NAMES up to index 11. Index 0 is the empty tag shown as Automatic, and
   * the extra last name (index 12) has no tag here because it opens custom code entry instead.
   */
  private static final String[] LANGUAGE_TAGS = {"","en","de","es","fr","it","pt","pl","nl","tr","ar","hi"};
  private static final String[] LANGUAGE_NAMES = {"Automatic","English","German","Spanish","French","Italian","Portuguese","Polish","Dutch","Turkish","Arabic","Hindi","Other language code…"};
  /**
   * Speed choices offered in speedDialog. Index 2 (1×) is the default selection there.
   */
  private static final float[] SPEEDS = {0.5f,0.75f,1f,1.25f,1.5f,1.75f,2f};
  /**
   * Shared daemon thread, used by every instance, that performs call, future and client teardown
   * away from the thread requesting it. Being a daemon, it does not keep the process alive.
   */
  private static final ExecutorService HTTP_CLEANUP
      = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "LumaDock-settings-http-cleanup");
    t.setDaemon(true);
    return t;
  });

  private final Activity activity;
  private final LinearLayout parent;
  /**
   * Posts worker results back to the UI thread, and release() clears everything queued on it.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single-threaded, so remote checks run strictly one after another in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "LumaDock-settings");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Optional callback run after a playback reset and after channel changes, so the caller can
   * reapply state.
   */
  private final Runnable localReset;
  private final String origin;
  private final String bearer;
  private final JSONObject source;
  private final String profileId;
  private final String profileName;
  /**
   * No redirects and no cookies, with name resolution through NetSecurity.PUBLIC_DNS. execute()
   * narrows the 30-second call timeout further per request.
   */
  private final OkHttpClient http = new OkHttpClient.Builder()
      .dns(NetSecurity.PUBLIC_DNS).followRedirects(false).followSslRedirects(false)
      .cookieJar(CookieJar.NO_COOKIES)
      .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
      .callTimeout(30, TimeUnit.SECONDS).build();
  /**
   * Written by the worker in execute() and read by cancelPending() on the UI thread, hence
   * volatile.
   */
  private volatile Call activeCall;
  /**
   * Future of the worker task currently tied to the open dialog. It is set and cleared on the UI
   * thread.
   */
  private Future<?> pending;
  private AlertDialog dialog;
  private ChannelManagement channelManagement;
  private NativeLibreSpeed libreSpeed;
  private TextView playbackSummary;
  private TextView volumeSummary;
  /**
   * Set once by release() and checked by worker loops between reads and requests.
   */
  private volatile boolean closed;
  /**
   * Bumped by every cancelPending(). Tasks capture it at submission and discard their results if
   * it has moved on.
   */
  private volatile int generation;

  /**
   * A null profile id becomes an empty string, which manageChannels treats as "no profile". A null
   * name becomes "Default".
   */
  private NativeSettings(Activity activity, LinearLayout parent, ApiClient api,
      JSONObject source, String profileId, String profileName, Runnable localReset) {
    this.activity = activity;
    this.parent = parent;
    this.source = source;
    this.profileId = profileId == null ? "" : profileId;
    this.profileName = profileName == null ? "Default" : profileName;
    this.localReset = localReset;
    origin = NetSecurity.panelOrigin(api.origin);
    bearer = api.bearer;
  }

  /**
   * Sections are added to the parent immediately, and the returned instance must later be
   * released.
   */
  static NativeSettings install(Activity activity, LinearLayout parent, ApiClient api,
      JSONObject source, String profileId, String profileName, Runnable localReset) {
    NativeSettings settings = new NativeSettings(activity, parent, api, source, profileId,
        profileName, localReset);
    settings.addSections();
    return settings;
  }

  /**
   * One private file, shared by this screen, the in-player menu and every static getter below.
   */
  static SharedPreferences preferences(Activity activity) {
    return activity.getSharedPreferences("playback_preferences", Activity.MODE_PRIVATE);
  }

  /**
   * Clamped to 0..100: a stored 140 reads as 100 and −5 as 0. An absent key reads as 100.
   */
  static int volumePercent(SharedPreferences preferences) {
    return Math.max(0, Math.min(100, preferences.getInt("volumePercent", 100)));
  }

  /**
   * Mute wins over the slider. Unmuted at 75% gives 0.75f, while muted gives 0 whatever the
   * percent.
   */
  static float volume(SharedPreferences preferences) {
    if (preferences.getBoolean("muted", false)) return 0f;
    return volumePercent(preferences) / 100f;
  }

  /**
   * Any finite value in 0.5..2 is kept, not only the entries of SPEEDS. For example 1.3 stays 1.3,
   * while 3.0 or NaN falls back to 1.
   */
  static float speed(SharedPreferences preferences) {
    float value = preferences.getFloat("playbackSpeed", 1f);
    return Float.isNaN(value) || Float.isInfinite(value) || value < 0.5f || value > 2f ? 1f : value;
  }

  /**
   * Only 30 or 60 survive. Anything else, including an absent key, becomes 10.
   */
  static int seekSeconds(SharedPreferences preferences) {
    int value = preferences.getInt("seekSeconds", 10);
    return value == 30 || value == 60 ? value : 10;
  }

  /**
   * Only the exact string "fill" selects fill. Any other value means fit.
   */
  static boolean fill(SharedPreferences preferences) {
    return "fill".equals(preferences.getString("resizeMode", "fit"));
  }

  /**
   * Only "low_memory" selects the smaller buffer. Any other value means automatic.
   */
  static boolean lowMemory(SharedPreferences preferences) {
    return "low_memory".equals(preferences.getString("bufferMode", "auto"));
  }

  /**
   * Automatic mode always gives 7000 ms regardless of the stored seconds. Otherwise only the
   * listed seconds are accepted: 15 gives 15,000 ms, 20 gives 7,000 ms, and 0 gives 0, which
   * controlsLabel shows as "Never".
   */
  static int controlsTimeoutMs(SharedPreferences preferences) {
    if (controlsAutomatic(preferences)) return 7_000;
    int seconds = preferenceInt(preferences, "osdTimeoutSeconds", 7);
    return seconds == 0 || seconds == 3 || seconds == 5 || seconds == 7 || seconds == 8
        || seconds == 10 || seconds == 15 || seconds == 30 ? seconds * 1_000 : 7_000;
  }

  /**
   * Accepts only 75, 100, 150 or 200 percent, so 150 gives 1.5f and 120 falls back to 1f.
   */
  static float captionScale(SharedPreferences preferences) {
    int percent = preferenceInt(preferences, "subtitleScalePercent", 100);
    return percent == 75 || percent == 100 || percent == 150 || percent == 200
        ? percent / 100f : 1f;
  }

  /**
   * A non-string value stored under the key throws ClassCastException and is treated as "dim". Any
   * other unknown string is also "dim".
   */
  static String captionBackgroundMode(SharedPreferences preferences) {
    String mode;
    try {
      mode = preferences.getString("subtitleBackground", "dim");
    } catch (ClassCastException ignored) {
      mode = "dim";
    }
    return "transparent".equals(mode) || "black".equals(mode) ? mode : "dim";
  }

  static boolean captionBackground(SharedPreferences preferences) {
    return !"transparent".equals(captionBackgroundMode(preferences));
  }

  /**
   * "dim" is black at alpha 0xa0, that is 160 of 255.
   */
  static int captionBackgroundColor(SharedPreferences preferences) {
    String mode = captionBackgroundMode(preferences);
    if ("transparent".equals(mode)) return Color.TRANSPARENT;
    return "black".equals(mode) ? Color.BLACK : Color.argb(0xa0, 0, 0, 0);
  }

  /**
   * Returns the fallback when the key holds a non-int value rather than failing.
   */
  private static int preferenceInt(SharedPreferences preferences, String key, int fallback) {
    try {
      return preferences.getInt(key, fallback);
    } catch (ClassCastException ignored) {
      return fallback;
    }
  }

  /**
   * Without the explicit flag, the mode is automatic only when no seconds value is stored, so a
   * stored seconds value alone counts as a manual choice.
   */
  private static boolean controlsAutomatic(SharedPreferences preferences) {
    try {
      return preferences.getBoolean("osdTimeoutAutomatic",
          !preferences.contains("osdTimeoutSeconds"));
    } catch (ClassCastException ignored) {
      return !preferences.contains("osdTimeoutSeconds");
    }
  }

  /**
   * The zero check comes first, so "Never" wins. A manual 15-second setting reads as "15 seconds".
   */
  private static String controlsLabel(SharedPreferences preferences) {
    int timeout = controlsTimeoutMs(preferences);
    if (timeout == 0) return "Never";
    return controlsAutomatic(preferences) ? "Automatic (7 seconds)" : timeout / 1_000 + " seconds";
  }

  private static String captionBackgroundLabel(SharedPreferences preferences) {
    String mode = captionBackgroundMode(preferences);
    if ("transparent".equals(mode)) return "Transparent";
    if ("black".equals(mode)) return "Black";
    return "Dim";
  }

  /**
   * Guards every UI step and is also handed to ChannelManagement as its liveness check.
   */
  private boolean alive() {
    return !closed && !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * Creates a padded card, appends it to the parent and returns it so buttons can be added. An
   * empty explanation skips the muted text line.
   */
  private LinearLayout section(String title, String explanation) {
    LinearLayout section = Ui.column(activity);
    Ui.pad(section, 20);
    section.setBackground(Ui.shape(activity, Ui.SURFACE, 0, 0, 8));
    Ui.add(section, Ui.text(activity, title, 20, Ui.TEXT, true), 10);
    if (!explanation.isEmpty()) Ui.add(section, Ui.text(activity, explanation, 14, Ui.MUTED, false), 14);
    Ui.add(parent, section, 16);
    return section;
  }

  private void action(LinearLayout section, String label, Runnable runnable) {
    Ui.add(section, Ui.button(activity, label, false, runnable), 8);
  }

  /**
   * Every button opens its dialog through showDialog so only one dialog is open, and passes
   * refreshSummary so the summary text follows each change. The final refreshSummary call fills
   * both summaries once they exist.
   */
  private void addSections() {
    LinearLayout player = section("Playback defaults", "Saved on this device. Track choices can still be changed in the player. Buffer memory and seek jumps apply when the next player opens.");
    playbackSummary = Ui.text(activity, "", 14, Ui.MUTED, false);
    Ui.add(player, playbackSummary, 14);
    action(player, "Audio language", () -> languageDialog(activity, false, this::showDialog, this::refreshSummary));
    action(player, "Subtitle language", () -> languageDialog(activity, true, this::showDialog, this::refreshSummary));
    // Item 1 is "On". The current boolean chooses which item starts checked.
    action(player, "Subtitles by default", () -> choice(activity, "Subtitles by default", new String[]{"Off", "On"}, preferences(activity).getBoolean("subtitlesEnabled", false) ? 1 : 0, this::showDialog, index -> {
      preferences(activity).edit().putBoolean("subtitlesEnabled", index == 1).apply();
      refreshSummary();
    }));
    action(player, "Subtitle text size", () -> captionSizeDialog(activity, this::showDialog, this::refreshSummary));
    action(player, "Subtitle background", () -> captionBackgroundDialog(activity, this::showDialog, this::refreshSummary));
    action(player, "Hide player controls after", () -> controlsTimeoutDialog(activity, this::showDialog, this::refreshSummary));
    action(player, "Picture mode", () -> pictureDialog(activity, this::showDialog, this::refreshSummary));
    action(player, "Movies and episodes speed", () -> speedDialog(activity, this::showDialog, this::refreshSummary));
    action(player, "Seek jump", () -> {
      int value = seekSeconds(preferences(activity));
      // The stored value maps to an item index, and the chosen index maps back through {10, 30,
      // 60}.
      choice(activity, "Seek jump · next player", new String[]{"10 seconds", "30 seconds", "60 seconds"}, value == 60 ? 2 : value == 30 ? 1 : 0, this::showDialog, index -> {
        preferences(activity).edit().putInt("seekSeconds", new int[]{10, 30, 60}[index]).apply();
        refreshSummary();
      });
    });
    action(player, "Buffer memory", () -> choice(activity, "Buffer memory · next player", new String[]{"Automatic · adapts to device memory", "Low memory · smaller buffer allocation"}, lowMemory(preferences(activity)) ? 1 : 0, this::showDialog, index -> {
      preferences(activity).edit().putString("bufferMode", index == 1 ? "low_memory" : "auto").apply();
      refreshSummary();
    }));

    LinearLayout volume = section("App volume", "Changes this app's player volume. Your TV or Android system volume is unchanged.");
    volumeSummary = Ui.text(activity, "", 15, Ui.TEXT, false);
    Ui.add(volume, volumeSummary, 14);
    action(volume, "Volume and mute", () -> volumeDialog(activity, this::showDialog, this::refreshSummary));
    action(volume, "Reset app volume to 100%", () -> {
      preferences(activity).edit().putInt("volumePercent", 100).putBoolean("muted", false).apply();
      refreshSummary();
    });

    // Source may be null here, in which case the heading falls back to "Selected source".
    LinearLayout tv = section("Live TV channel quality",
        (source == null ? "Selected source" : source.optString("name", "Selected source"))
            + " / " + profileName
            + ". Saved Visible/Hidden states, counts and examples help you review changes. Hide SD and Show all edit a draft; Apply changes is required. Personal hidden channels/categories remain separate.");
    action(tv, "Review quality filters", this::manageChannels);

    LinearLayout support = section("Connection and content",
        "Content counts use your selected source and profile. LibreSpeed measures download, upload, HTTP ping and jitter to LumaDock, separately from your TV provider. A full test uses up to 192 MiB.");
    action(support, "Content info", () -> remote("Content info", "Loading visible library counts…", this::contentInfo));
    action(support, "LibreSpeed · Download, upload, ping & jitter", this::libreSpeedTest);
    action(support, "Quick connection check · 8 MiB", () -> remote("Quick connection to LumaDock", "Measuring three round trips, then an 8 MiB download…", this::speedTest));

    LinearLayout reset = section("Reset playback settings",
        "Restore audio/subtitle preferences and styling, player control timeout, picture size, playback speed, seek jump, buffer memory, app volume and mute. Your sign-in, sources, favourites and viewing history stay saved.");
    action(reset, "Reset playback settings…", () -> showDialog(new AlertDialog.Builder(activity)
        .setTitle("Reset playback settings?")
        .setMessage("Restore this device's playback defaults and app volume? Your account, sources, favourites and viewing history will stay saved.")
        .setPositiveButton("Reset playback", (d, w) -> {
          // Clearing removes every key in the playback file, so each getter returns its default
          // afterwards.
          preferences(activity).edit().clear().apply();
          refreshSummary();
          if (localReset != null) localReset.run();
        })
        .setNegativeButton("Keep settings", null).create()));
    refreshSummary();
  }

  /**
   * Reads through the same normalizing getters the player uses, so the summary shows the effective
   * values, not raw stored ones.
   */
  private void refreshSummary() {
    if (!alive()) return;
    SharedPreferences playbackPreferences = preferences(activity);
    playbackSummary.setText(("Audio: " + languageName(playbackPreferences.getString("audioLanguage", null))
        + "  ·  Subtitles: " + (playbackPreferences.getBoolean("subtitlesEnabled", false) ? "On" : "Off")
        + " (" + languageName(playbackPreferences.getString("textLanguage", null)) + ")"
        + "\nSubtitle size: " + Math.round(captionScale(playbackPreferences) * 100)
        + "%  ·  Background: " + captionBackgroundLabel(playbackPreferences)
        + "\nHide controls: " + controlsLabel(playbackPreferences)
        + "\nPicture: " + (fill(playbackPreferences) ? "Fill" : "Fit")
        + "  ·  Movies/episodes: " + speedLabel(speed(playbackPreferences))
        + "  ·  Jump: " + seekSeconds(playbackPreferences)
        + "s\nBuffer memory: " + (lowMemory(playbackPreferences) ? "Low memory" : "Automatic")));
    volumeSummary.setText("App volume: " + volumePercent(playbackPreferences) + "%" + (playbackPreferences.getBoolean("muted", false) ? " · muted" : ""));
  }

  /**
   * Bumping the generation first makes every already-queued main-thread post from older work
   * discard itself. Fields are detached before cancellation so later calls see nothing pending.
   */
  private void cancelPending() {
    generation += 1;
    Call call = activeCall;
    Future<?> future = pending;
    activeCall = null;
    pending = null;
    ChannelManagement managedChannels = channelManagement;
    channelManagement = null;
    if (managedChannels != null) managedChannels.release();
    NativeLibreSpeed speed = libreSpeed;
    libreSpeed = null;
    if (speed != null) speed.cancel();
    // Nothing network-bound to stop, so no cleanup job is queued.
    if (call == null && future == null) return;
    // call.cancel() aborts the in-flight request. future.cancel(true) interrupts the worker, which
    // execute() and the read loops check.
    HTTP_CLEANUP.execute(() -> {
      try {
        if (call != null) call.cancel();
      } finally {
        if (future != null) future.cancel(true);
      }
    });
  }

  /**
   * Needs both a source id and a profile id before opening channel management.
   */
  private void manageChannels() {
    if (!alive()) return;
    if (source == null || source.optString("id").isEmpty() || profileId.isEmpty()) {
      showDialog(new AlertDialog.Builder(activity).setTitle("Choose a source and profile")
          .setMessage("Select your source and profile before managing Live TV channels.")
          .setPositiveButton("Close", null).create());
      return;
    }
    // Clearing the field before dismissing makes showDialog's dismiss listener skip its own
    // cancelPending. The explicit call that follows then stops any remote check.
    AlertDialog open = dialog;
    dialog = null;
    if (open != null) open.dismiss();
    cancelPending();
    // The callback reruns localReset only while this screen is still alive.
    channelManagement = new ChannelManagement(activity, origin, bearer, source.optString("id"),
        profileId, source.optString("name"), profileName, this::alive, () -> {
          if (alive() && localReset != null) localReset.run();
        });
    channelManagement.show();
  }

  /**
   * Keeps at most one dialog owned by this screen, and dismissing the previous one is followed by
   * cancelling its pending work.
   */
  private void showDialog(AlertDialog next) {
    if (!alive()) return;
    AlertDialog previous = dialog;
    if (previous != null) previous.dismiss();
    cancelPending();
    dialog = next;
    // The identity check ensures a late dismissal of an older dialog neither clears the newer one
    // nor cancels the newer one's work.
    next.setOnDismissListener(d -> {
      if (dialog == next) {
        dialog = null;
        cancelPending();
      }
    });
    next.show();
  }

  /**
   * Shows a closable message dialog first, then runs the task on the worker and replaces the
   * message with its result.
   */
  private void remote(String title, String initial, Callable<String> task) {
    if (!alive()) return;
    AlertDialog next = new AlertDialog.Builder(activity).setTitle(title).setMessage(initial)
        .setPositiveButton("Close", null).create();
    showDialog(next);
    // Read after showDialog, because its cancelPending has just incremented the generation.
    // Reading it earlier would mark this task stale from the start.
    int taskGeneration = generation;
    pending = worker.submit(() -> {
      // Skips the task entirely if the screen closed or another dialog replaced this one before
      // the worker reached it.
      if (closed || taskGeneration != generation) return;
      String result;
      try {
        result = task.call();
      } catch (Exception ignored) {
        // Any failure, including cancellation, becomes one generic message, which the main-thread
        // checks below drop if the dialog is gone.
        result = "This check could not complete. Check your connection and try again.";
      }
      String message = result;
      main.post(() -> {
        // Result is applied only if this exact dialog is still current and no cancelPending has
        // run since submission.
        if (!alive() || dialog != next || taskGeneration != generation) return;
        pending = null;
        next.setMessage(message);
      });
    });
  }

  /**
   * Lays out progress and measurement views, then runs NativeLibreSpeed on the worker and posts
   * each progress snapshot to the UI thread.
   */
  private void libreSpeedTest() {
    if (!alive()) return;
    LinearLayout content = Ui.column(activity);
    Ui.pad(content, 20);
    TextView phase = Ui.text(activity, "Preparing secure test…", 18, Ui.TEXT, true);
    Ui.add(content, phase, 15);
    ProgressBar progress = new ProgressBar(activity, null,
        android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgress(0);
    progress.setContentDescription("Speed test progress");
    Ui.add(content, progress, 15);
    TextView measurements = Ui.text(activity,
        "Download: —\nUpload: —\nPing: —\nJitter: —", 16, Ui.TEXT, false);
    Ui.add(content, measurements, 16);
    TextView warning = Ui.text(activity,
        "Tests this device's connection to LumaDock. Up to 192 MiB of data; no upload or download of your media. Ping is an HTTP round trip and jitter is the average change between successive samples.", 12, Ui.MUTED, false);
    Ui.add(content, warning, 0);
    AlertDialog next = new AlertDialog.Builder(activity)
        .setTitle("LibreSpeed · LumaDock connection")
        .setView(Ui.scroll(activity, content))
        .setPositiveButton("Cancel", null)
        .create();
    showDialog(next);
    // Captured after showDialog for the same reason as in remote().
    int taskGeneration = generation;
    final NativeLibreSpeed test;
    try {
      test = new NativeLibreSpeed(origin, bearer);
    } catch (Exception ignored) {
      // A failure to construct the test is reported as a sign-in problem, and no worker task is
      // started.
      phase.setText("Sign in again before running this test.");
      // The positive button has no listener, so "Cancel" and "Close" both just dismiss. The
      // dismiss listener then cancels the test.
      next.getButton(AlertDialog.BUTTON_POSITIVE).setText("Close");
      return;
    }
    // Stored so that cancelPending() can stop the test when the dialog closes or is replaced.
    libreSpeed = test;
    pending = worker.submit(() -> {
      try {
        // Every snapshot is posted separately, and stale ones are dropped by the same dialog and
        // generation checks.
        test.run(snapshot -> main.post(() -> {
          if (!alive() || dialog != next || taskGeneration != generation) return;
          phase.setText(snapshot.phase + " · " + snapshot.progress + "%");
          progress.setProgress(snapshot.progress);
          measurements.setText(speedMeasurements(snapshot));
        }));
        main.post(() -> {
          if (!alive() || dialog != next || taskGeneration != generation) return;
          pending = null;
          next.getButton(AlertDialog.BUTTON_POSITIVE).setText("Close");
        });
      } catch (Exception ignored) {
        main.post(() -> {
          if (!alive() || dialog != next || taskGeneration != generation) return;
          pending = null;
          phase.setText("Test stopped");
          phase.setTextColor(Ui.RED);
          measurements.setText("The connection test could not complete. Check your connection or wait a minute before trying again.");
          next.getButton(AlertDialog.BUTTON_POSITIVE).setText("Close");
        });
      }
    });
  }

  /**
   * Non-finite values show as a dash. Locale.ROOT keeps the decimal point, so 93.456 becomes
   * "93.46 Mbit/s".
   */
  private static String metric(double value, String unit) {
    return Double.isNaN(value) || Double.isInfinite(value)
        ? "—" : String.format(Locale.ROOT, "%.2f %s", value, unit);
  }

  /**
   * Byte counts are divided by 1,048,576 to give MiB: 8,388,608 bytes shows as "8.00 MiB".
   */
  private static String speedMeasurements(NativeLibreSpeed.Snapshot snapshot) {
    return "Download: " + metric(snapshot.download, "Mbit/s")
        + "\nUpload: " + metric(snapshot.upload, "Mbit/s")
        + "\nPing (median): " + metric(snapshot.ping, "ms")
        + "\nJitter: " + metric(snapshot.jitter, "ms")
        + "\n\nReceived: " + String.format(Locale.ROOT, "%.2f MiB",
            snapshot.downloaded / 1_048_576d)
        + "\nSent and acknowledged: " + String.format(Locale.ROOT, "%.2f MiB",
            snapshot.uploaded / 1_048_576d)
        + (snapshot.capped ? "\nA phase reached its data limit." : "");
  }

  /**
   * Only three routes are allowed, with catalog requests limited to the query form. The built URL
   * is rechecked against the panel origin so a path cannot move the request to another host.
   */
  private Request request(String path, String accept) {
    if (!path.equals("/health") && !path.startsWith("/api/catalog?")
        && !path.equals("/api/speed-test/download")) {
      throw new IllegalArgumentException("Unsupported settings route");
    }
    HttpUrl url = NetSecurity.https(origin + path);
    HttpUrl base = NetSecurity.https(origin);
    if (!NetSecurity.sameOrigin(url, base)) throw new SecurityException("Settings origin changed");
    // Identity encoding keeps the byte counts equal to the raw payload, and no-store keeps
    // responses out of caches.
    Request.Builder builder = new Request.Builder().url(url)
        .header("Accept", accept).header("Accept-Encoding", "identity")
        .header("Cache-Control", "no-store").header("X-LumaDock-Client", "android");
    if (bearer != null && !bearer.isEmpty()) builder.header("Authorization", "Bearer " + bearer);
    return builder.build();
  }

  /**
   * Applies the shared deadline to each request. With a 45-second deadline and 40 seconds used,
   * the call timeout becomes min(30,000, 5,000) = 5,000 ms.
   */
  private Response execute(Request request, long deadlineMs) throws IOException {
    if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Check cancelled");
    long remaining = deadlineMs - SystemClock.elapsedRealtime();
    if (remaining <= 0) throw new IOException("Check timed out");
    Call call = http.newCall(request);
    // Published before execution so cancelPending() on the UI thread can cancel the blocking call.
    activeCall = call;
    call.timeout().timeout(Math.min(30_000L, remaining), TimeUnit.MILLISECONDS);
    // Covers release() running between the checks above and the call being registered.
    if (closed) {
      call.cancel();
      throw new IOException("Check cancelled");
    }
    Response response = call.execute();
    // On failure the response is closed here. On success the caller owns the response and must
    // close it.
    if (closed || !response.isSuccessful() || response.body() == null) {
      response.close();
      throw new IOException("Panel check unavailable");
    }
    return response;
  }

  /**
   * Reads at most 2 × 1024 × 1024 = 2,097,152 bytes of body. The finally block clears activeCall
   * whether parsing succeeds or not.
   */
  private JSONObject json(String path, long deadlineMs) throws Exception {
    try (Response response = execute(request(path, "application/json"), deadlineMs)) {
      return new JSONObject(ApiClient.readBounded(response.body().byteStream(), 2 * 1024 * 1024));
    } finally {
      activeCall = null;
    }
  }

  /**
   * Requests page 1 of the live, movies and series catalogs under one 45-second deadline shared by
   * all three requests. It reports each kind's total and category count.
   */
  private String contentInfo() throws Exception {
    if (source == null || source.optString("id").isEmpty()) return "Choose a source before loading content information.";
    String[] kinds = {"live", "movies", "series"};
    String[] labels = {"Live TV", "Movies", "TV series"};
    String type = source.optString("type");
    // Any type other than xtream, m3u or plex is labelled "Sample library".
    String friendlyType = "xtream".equals(type) ? "TV provider" : "m3u".equals(type) ? "Playlist" : "plex".equals(type) ? "Plex" : "Sample library";
    StringBuilder info = new StringBuilder();
    // Names that are blank or look like a web address are replaced by the fallback label.
    info.append("Source: ").append(friendlyLabel(source.optString("name"), "Selected source"))
        .append("\nType: ").append(friendlyType)
        .append("\nProfile: ").append(friendlyLabel(profileName, "Default"))
        .append("\nApp: 1.0.14\n\n");
    long deadline = SystemClock.elapsedRealtime() + 45_000L;
    for (int index = 0; index < kinds.length; index++) {
      if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Check cancelled");
      info.append(labels[index]).append(": ");
      try {
        JSONObject response = json("/api/catalog?sourceId=" + ApiClient.query(source.optString("id"))
            + "&profileId=" + ApiClient.query(profileId) + "&kind=" + kinds[index] + "&page=1", deadline);
        JSONArray categories = response.optJSONArray("categories");
        // −1 marks a missing total, which counts as an incomplete answer.
        long total = response.optLong("total", -1);
        if (total < 0 || categories == null) throw new IOException("Incomplete content counts");
        info.append(total).append(" visible items · ").append(categories.length()).append(" categories");
      } catch (Exception e) {
        // Cancellation is rethrown to stop the loop. Other failures only mark this kind as
        // unavailable and move on.
        if (closed || Thread.currentThread().isInterrupted()) throw e;
        info.append("Unavailable · try again");
      }
      info.append('\n');
    }
    info.append("\nCounts reflect this source, profile and hidden-content settings.\nSecure connections and signed updates are required.");
    return info.toString();
  }

  /** Three health round trips, then one bounded 8 MiB download. */
  private String speedTest() throws Exception {
    // One 60-second budget covers the three health round trips and the download.
    long deadline = SystemClock.elapsedRealtime() + 60_000L;
    double[] samples = new double[3];
    for (int index = 0; index < samples.length; index++) {
      long start = SystemClock.elapsedRealtimeNanos();
      JSONObject health = json("/health", deadline);
      if (!health.optBoolean("ok")) throw new IOException("Panel is not ready");
      // Nanoseconds to milliseconds: 42,000,000 ns is 42.0 ms. JSON parsing is included in each
      // sample.
      samples[index] = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000d;
    }

    long start = SystemClock.elapsedRealtimeNanos();
    long bytes;
    // The payload must be octet-stream and uncompressed, with a declared length that is either
    // unknown (−1) or exactly 8 MiB.
    try (Response response = execute(request("/api/speed-test/download", "application/octet-stream"), deadline)) {
      String type = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
      if (!type.startsWith("application/octet-stream")) throw new IOException("Unexpected speed payload type");
      if (!response.header("Content-Encoding", "identity").equalsIgnoreCase("identity")) {
        throw new IOException("Compressed speed payload is unsupported");
      }
      if (response.body().contentLength() != -1 && response.body().contentLength() != SPEED_BYTES) {
        throw new IOException("Unexpected speed payload size");
      }
      byte[] buffer = new byte[64 * 1024];
      InputStream input = response.body().byteStream();
      bytes = 0;
      // Reads 64 KiB at a time, stops on cancellation, and fails as soon as the count passes the
      // bound.
      for (int read; (read = input.read(buffer)) != -1; ) {
        if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Check cancelled");
        bytes += read;
        if (bytes > SPEED_BYTES) throw new IOException("Speed payload exceeded its bound");
      }
      // A short body is rejected, so the rate is always computed over exactly 8,388,608 bytes.
      if (bytes != SPEED_BYTES) throw new IOException("Speed payload was incomplete");
    } finally {
      activeCall = null;
    }
    // Timed from before the request, so connection and header time count toward the rate.
    double seconds = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000_000d;
    if (seconds <= 0) throw new IOException("Measurement unavailable");
    double average = (samples[0] + samples[1] + samples[2]) / 3d;
    return String.format(Locale.ROOT,
        "Connection to LumaDock service\n\nDownload: %.2f Mbit/s\nRound-trip average: %.1f ms\nSamples: %.1f / %.1f / %.1f ms\nDownloaded: %,d bytes (8 MiB)\nElapsed download: %.3f s\n\nThis measures the connection used by this app to reach LumaDock. Provider playback and upload speeds are separate. This result does not guarantee stream quality.",
        bytes * 8d / seconds / 1_000_000d, average, samples[0], samples[1], samples[2],
        bytes, seconds);
  }

  /**
   * Idempotent. Setting closed first makes worker loops and execute() stop, and afterwards the
   * instance cannot run checks again because its worker is shut down.
   */
  void release() {
    if (closed) return;
    closed = true;
    cancelPending();
    // Drops every queued UI update, including progress and result posts from the worker.
    main.removeCallbacksAndMessages(null);
    AlertDialog open = dialog;
    dialog = null;
    if (open != null) open.dismiss();
    // Client teardown and worker shutdown run on the shared cleanup thread, and shutdownNow
    // interrupts any running task.
    HTTP_CLEANUP.execute(() -> {
      try {
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
      } finally {
        worker.shutdownNow();
      }
    });
  }

  /**
   * Receives the index of the item the user picked.
   */
  private interface Selected { void select(int index); }

  /** Shows a dialog on behalf of the caller. */
  interface DialogHost { void show(AlertDialog dialog); }

  /**
   * Picking an item runs the action and then dismisses. "Close" dismisses without changing
   * anything.
   */
  private static void choice(Activity context, String title, String[] labels, int selected,
      DialogHost host, Selected action) {
    host.show(new AlertDialog.Builder(context).setTitle(title)
        .setSingleChoiceItems(labels, selected, (dialog, which) -> {
          action.select(which);
          dialog.dismiss();
        })
        .setNegativeButton("Close", null).create());
  }

  /**
   * The (?is) flags make the address test case-insensitive and let it span line breaks. Accepted
   * names are cut to at most 80 characters.
   */
  private static String friendlyLabel(String value, String fallback) {
    if (value == null || value.trim().isEmpty()
        || value.matches("(?is).*(?:https?://|www\\.).*")) return fallback;
    return value.substring(0, Math.min(80, value.length()));
  }

  /**
   * Invalid or absent codes show as Automatic. Known tags map to their names, with index 0
   * skipped. Other valid codes show unchanged, so "de" becomes "German" and "pt-BR" stays "pt-BR".
   */
  private static String languageName(String code) {
    if (code == null || !code.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}")) return "Automatic";
    for (int index = 1; index < LANGUAGE_TAGS.length; index++) {
      if (LANGUAGE_TAGS[index].equals(code)) return LANGUAGE_NAMES[index];
    }
    return code;
  }

  private static void languageDialog(Activity context, boolean text, DialogHost host,
      Runnable refresh) {
    String key = text ? "textLanguage" : "audioLanguage";
    // An absent key reads as "", which matches index 0. A custom code not in the list also leaves
    // Automatic selected.
    String current = preferences(context).getString(key, "");
    int selected = 0;
    for (int index = 0; index < LANGUAGE_TAGS.length; index++) {
      if (LANGUAGE_TAGS[index].equals(current)) selected = index;
    }
    choice(context, text ? "Subtitle language" : "Audio language", LANGUAGE_NAMES, selected,
        host, index -> {
      // Indexes 0–11 are presets, and index 0 removes the key so the player chooses automatically.
      // Index 12 opens the custom code dialog.
      if (index < LANGUAGE_TAGS.length) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (index == 0) editor.remove(key);
        else editor.putString(key, LANGUAGE_TAGS[index]);
        editor.apply();
        refresh.run();
        return;
      }
      EditText input = Ui.input(context, "Language code, for example en or pt-BR", false);
      LinearLayout content = Ui.column(context);
      Ui.pad(content, 20);
      Ui.add(content, input, 0);
      AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Language code")
          .setView(content).setPositiveButton("Save", null).setNegativeButton("Close", null).create();
      host.show(dialog);
      // The host may decline to show it (showDialog does nothing once closed), so the button is
      // only reached while the dialog is showing.
      if (!dialog.isShowing()) return;
      // Replacing the button's click listener keeps the dialog open on invalid input instead of
      // letting the default handler dismiss it.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save -> {
        String code = input.getText().toString().trim();
        if (!code.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}")) {
          input.setError("Use a language code such as en or pt-BR");
          return;
        }
        preferences(context).edit().putString(key, code).apply();
        refresh.run();
        dialog.dismiss();
      });
    });
  }

  /**
   * Two decimals with ".00" dropped: 1.25 gives "1.25×", 1.5 gives "1.50×" and 1 gives "1×".
   */
  static String speedLabel(float value) {
    return String.format(Locale.ROOT, "%.2f×", value).replace(".00×", "×");
  }

  private static void speedDialog(Activity context, DialogHost host, Runnable refresh) {
    String[] labels = new String[SPEEDS.length];
    float current = speed(preferences(context));
    // Defaults to index 2 (1×) when the stored speed is not one of the choices. The 0.001
    // tolerance absorbs float rounding.
    int selected = 2;
    for (int index = 0; index < SPEEDS.length; index++) {
      labels[index] = speedLabel(SPEEDS[index]);
      if (Math.abs(SPEEDS[index] - current) < 0.001f) selected = index;
    }
    choice(context, "Movies and episodes speed · live stays 1×", labels, selected, host, index -> {
      preferences(context).edit().putFloat("playbackSpeed", SPEEDS[index]).apply();
      refresh.run();
    });
  }

  private static void pictureDialog(Activity context, DialogHost host, Runnable refresh) {
    choice(context, "Picture mode", new String[]{"Fit · show the whole picture", "Fill · crop to fill the screen"},
        fill(preferences(context)) ? 1 : 0, host, index -> {
          preferences(context).edit().putString("resizeMode", index == 1 ? "fill" : "fit").apply();
          refresh.run();
        });
  }

  private static void controlsTimeoutDialog(Activity context, DialogHost host, Runnable refresh) {
    SharedPreferences preferences = preferences(context);
    String[] labels = {"Automatic · 7 seconds", "3 seconds", "5 seconds", "7 seconds",
        "8 seconds", "10 seconds", "15 seconds", "30 seconds", "Never"};
    // Parallel to labels. Indexes 0 and 3 both store 7, but only index 0 sets the automatic flag.
    int[] values = {7, 3, 5, 7, 8, 10, 15, 30, 0};
    // A stored "Never" reads as 0 here and so selects index 8.
    int current = controlsTimeoutMs(preferences) / 1_000;
    int selected = 0;
    if (!controlsAutomatic(preferences)) {
      // Searching from index 1 makes a manual 7 select "7 seconds" rather than Automatic.
      for (int index = 1; index < values.length; index++) {
        if (values[index] == current) {
          selected = index;
          break;
        }
      }
    }
    choice(context, "Hide player controls after", labels, selected, host, index -> {
      preferences.edit().putInt("osdTimeoutSeconds", values[index])
          .putBoolean("osdTimeoutAutomatic", index == 0).apply();
      refresh.run();
    });
  }

  private static void captionSizeDialog(Activity context, DialogHost host, Runnable refresh) {
    int[] values = {75, 100, 150, 200};
    String[] labels = {"Small · 75%", "Normal · 100%", "Large · 150%", "Extra large · 200%"};
    // Uses the normalized scale, so an unsupported stored percent selects Normal.
    int current = Math.round(captionScale(preferences(context)) * 100);
    int selected = 1;
    for (int index = 0; index < values.length; index++) if (values[index] == current) selected = index;
    choice(context, "Subtitle text size", labels, selected, host, index -> {
      preferences(context).edit().putInt("subtitleScalePercent", values[index]).apply();
      refresh.run();
    });
  }

  private static void captionBackgroundDialog(Activity context, DialogHost host,
      Runnable refresh) {
    String[] values = {"transparent", "dim", "black"};
    String[] labels = {"Transparent", "Dim · translucent black", "Black"};
    String current = captionBackgroundMode(preferences(context));
    int selected = 1;
    for (int index = 0; index < values.length; index++) {
      if (values[index].equals(current)) selected = index;
    }
    choice(context, "Subtitle background", labels, selected, host, index -> {
      preferences(context).edit().putString("subtitleBackground", values[index]).apply();
      refresh.run();
    });
  }

  /**
   * Moving the slider only updates the label. Preferences change on Apply or Reset, and Cancel
   * discards the slider and checkbox state.
   */
  private static void volumeDialog(Activity context, DialogHost host, Runnable refresh) {
    SharedPreferences preferences = preferences(context);
    LinearLayout content = Ui.column(context);
    Ui.pad(content, 20);
    TextView label = Ui.text(context, "App volume: " + volumePercent(preferences) + "%", 16, Ui.TEXT, true);
    Ui.add(content, label, 12);
    SeekBar bar = new SeekBar(context);
    bar.setMax(100);
    bar.setProgress(volumePercent(preferences));
    // Each D-pad step moves the volume by 5%.
    bar.setKeyProgressIncrement(5);
    bar.setContentDescription("App volume, zero to one hundred percent");
    Ui.add(content, bar, 12);
    CheckBox mute = new CheckBox(context);
    mute.setText("Mute this app");
    mute.setTextColor(Ui.TEXT);
    mute.setChecked(preferences.getBoolean("muted", false));
    Ui.add(content, mute, 8);
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        label.setText("App volume: " + progress + "%");
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) { }
      @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    });
    host.show(new AlertDialog.Builder(context)
        .setTitle("App volume · TV volume is unchanged").setView(content)
        .setPositiveButton("Apply", (dialog, which) -> {
          preferences.edit().putInt("volumePercent", bar.getProgress())
              .putBoolean("muted", mute.isChecked()).apply();
          refresh.run();
        })
        .setNeutralButton("Reset 100%", (dialog, which) -> {
          preferences.edit().putInt("volumePercent", 100).putBoolean("muted", false).apply();
          refresh.run();
        })
        .setNegativeButton("Cancel", null).create());
  }

  /** Shared in-player settings menu; live playback omits the speed choice. */
  static void playerSettings(Activity context, boolean live, DialogHost host, Runnable refresh) {
    // Item positions must match the indexes in the click handler. Live playback drops index 5,
    // which the !live guard also covers.
    String[] options = live
        ? new String[]{"App volume and mute", "Picture mode", "Hide player controls after",
            "Subtitle text size", "Subtitle background"}
        : new String[]{"App volume and mute", "Picture mode", "Hide player controls after",
            "Subtitle text size", "Subtitle background", "Playback speed"};
    // Each option opens its dialog through the same host, which replaces this menu.
    host.show(new AlertDialog.Builder(context).setTitle("Player settings")
        .setItems(options, (dialog, which) -> {
          if (which == 0) volumeDialog(context, host, refresh);
          else if (which == 1) pictureDialog(context, host, refresh);
          else if (which == 2) controlsTimeoutDialog(context, host, refresh);
          else if (which == 3) captionSizeDialog(context, host, refresh);
          else if (which == 4) captionBackgroundDialog(context, host, refresh);
          else if (!live && which == 5) speedDialog(context, host, refresh);
        }).setNegativeButton("Close", null).create());
  }
}
