/*
 * Exercises the full-screen player: live channels, films and episodes, channel stepping, hand-off
 * to the guide preview, track and fit settings, progress saving, and the rules on stream
 * redirects. awaitStream() treats playback as started only when the content root shows a
 * PlayerView with the expected title and a decoded duration of exactly 8000 ms. Saved progress is
 * read back from the panel's movie list as "position/duration". The redirect tests point the
 * panel's streams at other origins, one of them a local HttpServer that returns WAV silence built
 * by silence().
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import panel.PanelServer;

/** The full-screen player, and the stream address rules it rests on. */
public class PlaybackTest extends PanelTestCase {
  /**
   * The message expected on screen when a redirect leads outside the source's allowed addresses.
   */
  private static final String REFUSED = "This source requested an address outside its playback permissions.";

  @Test public void playback() {
    signIn();
    click("Northwind News HD");
    click("▶  Watch live");
    awaitStream("Northwind News HD");
    // The live badge and live tools are visible for a channel; the film case below checks that the
    // badge is gone.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ld_player_live_badge).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ld_player_live_tools).getVisibility());
    closePlayer();

    click("Amber Coast");
    click("▶  Play");
    awaitStream("Amber Coast");
    assertEquals(View.GONE, activity.findViewById(R.id.ld_player_live_badge).getVisibility());
    closePlayer();

    click("Blue Precinct");
    click("Browse episodes ›");
    click("S1 · E1 · Dockside");
    click("▶  Play");
    awaitStream("Blue Precinct");
    // Episodes also fill the player's episode label with the season, episode and name.
    assertEquals("S1 · E1 · Dockside", ((TextView) activity.findViewById(R.id.ld_player_episode)).getText().toString());
  }

  @Test public void channelUpDownAndTheGuide() throws Exception {
    JSONArray page = panel.state.items("src-northwind", "live", "prof-main");   // the player steps through Live TV's first page
    signIn();
    click("Northwind News HD");
    click("▶  Watch live");
    awaitStream("Northwind News HD");
    tap(R.id.ld_player_channel_up);
    // From the page's first item, channel up plays item 1 of the same panel page.
    awaitStream(page.getJSONObject(1).getString("title"));
    tap(R.id.ld_player_channel_down);
    awaitStream("Northwind News HD");
    tap(R.id.ld_player_channel_down);                                           // wraps round to the end of the page
    // Index 19 is the last item of the 20-item page, so stepping down from the first channel wraps
    // to it.
    Player player = awaitStream(page.getJSONObject(19).getString("title"));

    tap(R.id.ld_player_guide);                                                  // the guide takes the channel into its preview
    awaitText("Full screen");
    View guide = activity.findViewById(android.R.id.content);
    // Waits until full screen has left the content root and a PlayerView, the preview, exists
    // somewhere under it.
    await("the preview in the guide", () -> !(((ViewGroup) guide).getChildAt(0) instanceof PlayerView) && preview() != null);
    // The same Player instance carries on in the preview and is still set to play.
    assertSame(player, preview().getPlayer());
    assertTrue(player.getPlayWhenReady());
  }

  @Test public void tracksInfoAndFit() {
    signIn();
    click("Amber Coast");
    click("▶  Play");
    awaitStream("Amber Coast");

    tap(R.id.ld_player_audio);
    awaitText("Audio track");
    // The ticked entry is the current track; choosing it stores an empty audio language.
    click("✓ Track 1 · 1 channels");
    assertEquals("", settings().getString("audioLanguage", null));

    tap(R.id.ld_player_subtitles);
    awaitText("Subtitle track");
    click("Off");
    // The default of true makes this check fail if the setting was never written.
    assertEquals(false, settings().getBoolean("subtitlesEnabled", true));

    tap(R.id.ld_player_info);
    String info = awaitText("Audio format: ").getText().toString();
    // The info text reports the decoded stream's format: raw PCM, one channel, 8000 Hz.
    assertTrue(info, info.contains("Audio format: audio/raw\nAudio channels: 1\n"));
    assertTrue(info, info.contains("1 · audio/raw · 1 ch · 8000 Hz · Unknown · Supported · Selected"));
    click("Close");

    TextView fit = activity.findViewById(R.id.ld_player_fit);
    assertEquals("Fit", fit.getText().toString());
    // The control toggles between Fit and Fill; Fill maps to zoom resize mode and is persisted as
    // "fill".
    tap(R.id.ld_player_fit);
    assertEquals("Fill", fit.getText().toString());
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView().getResizeMode());
    assertEquals("fill", settings().getString("resizeMode", ""));
    tap(R.id.ld_player_fit);
    assertEquals("Fit", fit.getText().toString());
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView().getResizeMode());
    assertEquals("fit", settings().getString("resizeMode", ""));
  }

  @Test public void progressIsSavedEveryFifteenSecondsAndOnClose() throws Exception {
    // Seeds a 3 s resume point on a 5,400,000 ms (90-minute) duration from another device, before
    // the app signs in.
    panelCall("/api/progress", scope().put("itemId", "mv-2").put("kind", "movies").put("positionMs", 3_000).put("durationMs", 5_400_000), otherDeviceToken());
    signIn();
    click("Breakwater");
    click("▶  Continue watching");
    await("the player", () -> playerView() != null);
    key(KeyEvent.KEYCODE_MEDIA_PAUSE);      // at once: Robolectric's audio output takes the whole tone in an instant
    Player player = awaitStream("Breakwater");
    // Playback is ready at exactly the 3000 ms resume point.
    await("the resume point", () -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() == 3_000);
    // The panel still holds the seeded duration until the app itself saves.
    assertEquals("3000/5400000", progress("mv-2"));

    // Moving the clock on 15 s triggers the periodic save, which writes the player's own 8000 ms
    // duration in place of the seeded one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    await("the save after 15 s", () -> progress("mv-2").equals("3000/8000"));

    key(KeyEvent.KEYCODE_MEDIA_REWIND);
    // Rewinding from 3 s lands at 0.
    await("the rewind", () -> player.getCurrentPosition() == 0);
    closePlayer();
    // Closing the player saves the current position, 0, with the same 8000 ms duration.
    await("the save on close", () -> progress("mv-2").equals("0/8000"));
  }

  // ---- the stream address rules playback rests on ----

  @Test public void redirectsOutsideThePlaybackPermissionsAreRefused() {
    signIn();
    // Two targets: an https host, and plain http to the panel's host on port 8080. Each is set
    // with false as redirectStreams' second argument and must be refused.
    for (String location : List.of("https://media.local{path}", "http://" + PanelServer.HOST + ":8080{path}")) {
      panel.state.redirectStreams(location, false);
      click("Amber Coast");
      click("▶  Play");
      awaitInterruption();
      assertTrue(location + " was not refused\n" + screenText(), find(REFUSED) != null);
      // Back closes the error and returns home, ready for the next location.
      click("Back");
      awaitText("Find your next watch");
    }
  }

  @Test public void aPlainHttpHopIsFollowedWhenTheStreamAllowsIt() throws Exception {
    List<String> hops = new CopyOnWriteArrayList<>();
    // Binds the same host and port that the redirect location below points at.
    HttpServer cdn = HttpServer.create(new InetSocketAddress(InetAddress.getByName(PanelServer.HOST), 8080), 0);
    cdn.createContext("/", exchange -> {                     // a provider's plain HTTP edge serving 8 s of silence
      // Records each request path, so the test can check that exactly one hop reached this server.
      hops.add(exchange.getRequestURI().getPath());
      // Eight seconds matches the 8000 ms duration that awaitStream() waits for.
      byte[] wav = silence(8);
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.sendResponseHeaders(200, wav.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(wav); }
    });
    cdn.start();
    try {
      // The same plain-http location that the refusal test uses, here with true as the second
      // argument; playback must then succeed.
      panel.state.redirectStreams("http://" + PanelServer.HOST + ":8080{path}", true);
      signIn();
      click("Amber Coast");
      click("▶  Play");
      awaitStream("Amber Coast");
      assertEquals(1, hops.size());
      // The single hop carries the stream path from the panel's redirect.
      assertTrue(hops.get(0), hops.get(0).startsWith("/media/stream/"));
    } finally {
      cdn.stop(0);
    }
  }

  // ---- helpers ----

  private PlayerView playerView() {
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Returns null when anything other than the player fills the content root, for example home or
    // the guide.
    return content instanceof PlayerView ? (PlayerView) content : null;
  }

  /** The guide's preview player. */
  private PlayerView preview() { return first(activity.findViewById(android.R.id.content), PlayerView.class); }

  /**
   * Waits for the full-screen player on the title, fetched and decoded: the 8 s length comes from
   * the stand-in's stream alone (the catalogue's running times are far longer).
   */
  private Player awaitStream(String title) {
    await("the player on " + title + " with its stream", () -> {
      PlayerView view = playerView();
      // Both the 8000 ms duration and the title must match, so a player still showing the previous
      // channel cannot satisfy the wait.
      return view != null && view.getPlayer() != null && view.getPlayer().getDuration() == 8_000
          && title.equals(((TextView) view.findViewById(R.id.ld_player_title)).getText().toString());
    });
    return playerView().getPlayer();
  }

  /** Presses one of the player's own controls. */
  private void tap(int id) {
    activity.findViewById(id).performClick();
    // Idles so the control's effects, such as dialogs or setting changes, are in place before the
    // caller checks them.
    idle();
  }

  private void closePlayer() {
    tap(R.id.ld_player_browse);
    // Waits until the content root no longer holds a PlayerView.
    await("the player to close", () -> playerView() == null);
  }

  private SharedPreferences settings() { return NativeSettings.preferences(activity); }

  /** Waits for the player's error dialog, moving the clock on briskly through the player's retries. */
  private void awaitInterruption() {
    // Each pass moves the clock 250 ms and sleeps 10 ms of real time; it fails after 20 s of real
    // time without the dialog.
    for (long end = System.currentTimeMillis() + 20_000; find("Playback interrupted") == null; ) {
      assertTrue("No playback error\n" + screenText(), System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  private void key(int code) {
    // Sends a down and an up event through the activity, as a remote key press would.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    idle();
  }

  /** "position/duration" of the film's saved progress on the panel, "" when none. */
  private String progress(String film) {
    try {
      JSONArray items = panel.state.items("src-northwind", "movies", "prof-main");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        // A film without positionMs gives ""; so does a film id that is not found.
        if (item.getString("id").equals(film)) return item.has("positionMs") ? item.getLong("positionMs") + "/" + item.getLong("durationMs") : "";
      }
      return "";
    } catch (Exception e) { throw new AssertionError(e); }
  }

  /** A mono 16-bit 8 kHz PCM WAV of silence. */
  private static byte[] silence(int seconds) {
    // 8000 samples per second at 2 bytes each is 16,000 bytes a second, so 8 s gives 128,000 data
    // bytes.
    int data = 16_000 * seconds;
    // 44 bytes of header come before the data.
    ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is 36 plus the data length, which is the file length minus its first 8 bytes.
    // The format chunk holds size 16, PCM format 1, one channel, 8000 Hz, a byte rate of 16,000, a
    // block align of 2 and 16 bits.
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8_000).putInt(16_000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    // The data bytes are left as allocated, zero, which is silence.
    return wav.array();
  }

}
