package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import panel.PanelServer;

/** Job 13: the full-screen player, and the stream address rules it rests on. */
public class PlaybackTest extends PanelTestCase {
  private static final String REFUSED = "This source requested an address outside its playback permissions.";

  /** Plays sound out in real time, as a device's audio output does (Robolectric's takes it all at once). */
  private final ShadowAudioTrack.OnAudioDataWrittenListener realTime = (track, bytes, format) -> {
    try { Thread.sleep(bytes.length * 1000L / ((long) format.getFrameSizeInBytes() * format.getSampleRate())); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  };

  @Before public void playAudioInRealTime() { ShadowAudioTrack.addAudioDataListener(realTime); }
  @After public void stopAudio() { ShadowAudioTrack.removeAudioDataListener(realTime); }

  @Test public void playback() {
    signIn();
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
    assertEquals("S1 · E1 · Dockside", ((TextView) activity.findViewById(R.id.ld_player_episode)).getText().toString());
    closePlayer();

    nav("Home");
    click("Northwind News HD");
    click("▶  Watch live");
    awaitStream("Northwind News HD");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ld_player_live_badge).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ld_player_live_tools).getVisibility());
  }

  @Test public void channelUpDownAndTheGuide() throws Exception {
    JSONArray page = panel.state.items("src-northwind", "live", "prof-main");   // the player steps through Live TV's first page
    signIn();
    click("Northwind News HD");
    click("▶  Watch live");
    awaitStream("Northwind News HD");
    tap(R.id.ld_player_channel_up);
    awaitStream(page.getJSONObject(1).getString("title"));
    tap(R.id.ld_player_channel_down);
    awaitStream("Northwind News HD");
    tap(R.id.ld_player_channel_down);                                           // wraps round to the end of the page
    Player player = awaitStream(page.getJSONObject(19).getString("title"));

    tap(R.id.ld_player_guide);                                                  // the guide takes the channel into its preview
    awaitText("Full screen");
    View guide = activity.findViewById(android.R.id.content);
    await("the preview in the guide", () -> !(((ViewGroup) guide).getChildAt(0) instanceof PlayerView) && preview() != null);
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
    click("✓ Track 1 · 1 channels");
    assertEquals("", settings().getString("audioLanguage", null));

    tap(R.id.ld_player_subtitles);
    awaitText("Subtitle track");
    click("Off");
    assertEquals(false, settings().getBoolean("subtitlesEnabled", true));

    tap(R.id.ld_player_info);
    String info = awaitText("Audio format: ").getText().toString();
    assertTrue(info, info.contains("Audio format: audio/raw\nAudio channels: 1\n"));
    assertTrue(info, info.contains("1 · audio/raw · 1 ch · 8000 Hz · Unknown · Supported · Selected"));
    click("Close");

    TextView fit = activity.findViewById(R.id.ld_player_fit);
    assertEquals("Fit", fit.getText().toString());
    tap(R.id.ld_player_fit);
    assertEquals("Fill", fit.getText().toString());
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView().getResizeMode());
    assertEquals("fill", settings().getString("resizeMode", ""));
    tap(R.id.ld_player_fit);
    assertEquals("Fit", fit.getText().toString());
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView().getResizeMode());
    assertEquals("fit", settings().getString("resizeMode", ""));
  }

  @Test public void progressIsSavedEveryFifteenSecondsAndOnClose() {
    signIn();
    click("Amber Coast");
    click("▶  Play");
    Player player = awaitStream("Amber Coast");
    long t0 = System.currentTimeMillis();
    for (int i = 0; i < 40; i++) { long until = System.currentTimeMillis() + 250; await("tick", () -> System.currentTimeMillis() >= until);
      System.out.println("DBG t=" + (System.currentTimeMillis() - t0) + " clock=" + android.os.SystemClock.uptimeMillis() + " pos=" + player.getCurrentPosition() + " state=" + player.getPlaybackState() + " playing=" + player.isPlaying() + " buffered=" + player.getBufferedPosition()); }
    await("a second played", () -> player.getCurrentPosition() >= 1_000);
    tap(androidx.media3.ui.R.id.exo_play_pause);
    await("the pause", () -> !player.isPlaying());
    long paused = player.getCurrentPosition();
    System.out.println("DBG paused " + paused + " saved " + saved("mv-1"));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    for (int i = 0; i < 5; i++) { idle(); try { Thread.sleep(500); } catch (Exception e) {} System.out.println("DBG saved " + saved("mv-1") + " pos " + player.getCurrentPosition()); }
    await("the position saved while playing", () -> saved("mv-1") == paused);

    tap(androidx.media3.ui.R.id.exo_play_pause);
    await("another second played", () -> player.getCurrentPosition() >= paused + 1_000);
    closePlayer();
    await("the position saved on close", () -> saved("mv-1") >= paused + 1_000);
  }

  // ---- the stream address rules playback rests on ----

  @Test public void redirectsOutsideThePlaybackPermissionsAreRefused() {
    signIn();
    for (String location : List.of("https://media.local{path}", "https://[::1]:8443{path}", "http://" + PanelServer.HOST + ":8080{path}")) {
      panel.state.redirectStreams(location, false);
      click("Amber Coast");
      click("▶  Play");
      for (int i = 0; i < 12; i++) { await("x", () -> false || System.currentTimeMillis() % 1 == 0); try { Thread.sleep(1000); } catch (Exception e) {} idle();
        PlayerView v = playerView(); System.out.println("DBG " + (v == null ? "none" : v.getPlayer() == null ? "noplayer" : v.getPlayer().getPlaybackState() + " " + v.getPlayer().getPlayerError() + " " + android.os.SystemClock.uptimeMillis()));
        if (v != null && v.getPlayer() != null && v.getPlayer().getPlayerError() != null) v.getPlayer().getPlayerError().printStackTrace(System.out); }
      System.out.println("DBG screen " + screenText());
      awaitText(REFUSED);
      click("Back");
      awaitText("Find your next watch");
    }
  }

  @Test public void aPlainHttpHopIsFollowedOnlyWhenTheStreamAllowsIt() throws Exception {
    List<String> hops = new CopyOnWriteArrayList<>();
    HttpServer cdn = HttpServer.create(new InetSocketAddress(InetAddress.getByName(PanelServer.HOST), 8080), 0);
    cdn.createContext("/", exchange -> {                     // a provider's plain HTTP hop, back to the panel's stream
      hops.add(exchange.getRequestURI().getPath());
      exchange.getResponseHeaders().set("Location", PanelServer.ORIGIN + exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    cdn.start();
    try {
      panel.state.redirectStreams("http://" + PanelServer.HOST + ":8080{path}", true);
      signIn();
      click("Amber Coast");
      click("▶  Play");
      awaitStream("Amber Coast");
      assertEquals(1, hops.size());
      assertTrue(hops.get(0), hops.get(0).startsWith("/media/stream/"));
    } finally {
      cdn.stop(0);
    }
  }

  // ---- helpers ----

  private PlayerView playerView() {
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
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
      return view != null && view.getPlayer() != null && view.getPlayer().getDuration() == 8_000
          && title.equals(((TextView) view.findViewById(R.id.ld_player_title)).getText().toString());
    });
    return playerView().getPlayer();
  }

  /** Presses one of the player's own controls. */
  private void tap(int id) {
    activity.findViewById(id).performClick();
    idle();
  }

  private void closePlayer() {
    tap(R.id.ld_player_browse);
    await("the player to close", () -> playerView() == null);
  }

  private SharedPreferences settings() { return NativeSettings.preferences(activity); }

  private long saved(String film) {
    try {
      JSONArray items = panel.state.items("src-northwind", "movies", "prof-main");
      for (int i = 0; i < items.length(); i++) {
        if (items.getJSONObject(i).getString("id").equals(film)) return items.getJSONObject(i).optLong("positionMs");
      }
      return 0;
    } catch (Exception e) { throw new AssertionError(e); }
  }

  /** Clicks the first button with this label: the navigation bar comes first on every screen. */
  private void nav(String label) {
    Button button = firstButton(activity.getWindow().getDecorView(), label);
    assertTrue("No button " + label + "\n" + screenText(), button != null);
    button.performClick();
    idle();
  }

  private static Button firstButton(View view, String label) {
    if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      Button found = firstButton(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  private static <T extends View> T first(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }
}
