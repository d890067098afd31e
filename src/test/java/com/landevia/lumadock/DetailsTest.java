/*
 * Drives the app through Robolectric against the panel fixture, covering title and channel
 * details, favourites, resume points and hiding or restoring items. Setup can go through another
 * device's token, so the app only learns of that data from the panel. Most checks read the panel's
 * state directly rather than trusting the screen. The player helpers find the full-screen player
 * by its place as the content's first child and close it through its own control.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.junit.Test;

/** A title's details, favourites, continue watching and hidden items. */
public class DetailsTest extends PanelTestCase {
  @Test public void details() throws Exception {
    String token = otherDeviceToken();   // progress saved from another device: 5 s into the 8 s stream
    // Only the second and third films get progress; Amber Coast has none, so its details offer a
    // plain Play.
    for (String film : new String[] {"mv-2", "mv-3"}) {
      panelCall("/api/progress", scope().put("itemId", film).put("kind", "movies").put("positionMs", 5_000).put("durationMs", 8_000), token);
    }
    signIn();
    click("Amber Coast");
    awaitText("▶  Play");
    assertFalse(shown("▶  Play from start"));
    click("▶  Play");
    // With no saved progress, playback starts below the 5 s mark.
    assertTrue(awaitPlayer("Amber Coast").getCurrentPosition() < 5_000);
    closePlayer();

    click("Breakwater");
    // 5,000 ms is shown as 0:05.
    awaitText("Continue at 0:05");
    click("▶  Continue watching");
    assertTrue(awaitPlayer("Breakwater").getCurrentPosition() >= 5_000);
    closePlayer();

    click("Cloud Atlas Road");
    awaitText("Continue at 0:05");
    // Playing from the start ignores the saved 5 s.
    click("▶  Play from start");
    assertTrue(awaitPlayer("Cloud Atlas Road").getCurrentPosition() < 5_000);
  }

  @Test public void channelDetailsShowNowAndNextFromTheGuide() throws Exception {
    // The guide is read before signing in, so the expected title comes straight from the panel,
    // not the app.
    String title = panelCall("/api/epg?" + scopeQuery() + "&channelId=ch-1", null, otherDeviceToken())
        .getJSONArray("programmes").getJSONObject(0).getString("title");
    signIn();
    click("Northwind News HD");
    awaitText("▶  Watch live");
    assertFalse(shown("▶  Play from start"));
    TextView epg = awaitText("NOW  ");
    // The NOW marker opens the text, and the programme title appears on a later line.
    assertTrue(epg.getText().toString(), epg.getText().toString().startsWith("NOW  ") && epg.getText().toString().contains("\n" + title));
  }

  @Test public void favourites() {
    signIn();
    click("Amber Coast");
    click("☆  Add favourite");
    awaitText("Saved to favourites");
    assertTrue(shown("★  Remove favourite"));
    assertTrue(panel.state.favourite("prof-main", "src-northwind", "mv-1"));
    click("‹ Back to library");
    awaitText("★ Saved");                                         // its home card now carries the badge

    nav("Favourites");
    click("Amber Coast");
    click("★  Remove favourite");
    awaitText("Removed from favourites");
    assertFalse(panel.state.favourite("prof-main", "src-northwind", "mv-1"));
    click("‹ Back to library");
    awaitText("Save a title from its details to keep it here.");   // the screen reloads without it
    assertFalse(shown("Amber Coast"));
  }

  @Test public void holdingASavedCardRemovesItFromFavourites() throws Exception {
    panelCall("/api/favourites", scope().put("itemId", "mv-1").put("kind", "movies").put("favourite", true), otherDeviceToken());
    signIn();
    nav("Favourites");
    ((View) awaitText("Amber Coast").getParent()).performLongClick();
    awaitText("Save a title from its details to keep it here.");
    assertFalse(panel.state.favourite("prof-main", "src-northwind", "mv-1"));
  }

  @Test public void continueWatching() throws Exception {
    signIn();
    click("Amber Coast");
    click("▶  Play");
    Player player = awaitPlayer("Amber Coast");
    activity.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();   // pause, then 5 steps of 400 ms on the seek bar
    await("the stream ready", () -> player.getPlaybackState() == Player.STATE_READY);
    View seekBar = activity.findViewById(androidx.media3.ui.R.id.exo_progress);
    for (int step = 0; step < 5; step++) seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    // An exact 2,000 ms means all five presses landed while paused.
    await("two seconds in", () -> player.getCurrentPosition() == 2_000);
    closePlayer();
    // Polls the panel's stored position until the closing player's save has arrived.
    await("the position saved on the panel", () -> saved("mv-1") == 2_000);

    nav("Continue watching");
    click("Amber Coast");
    awaitText("Continue at 0:02");
    assertTrue(shown("▶  Continue watching"));
  }

  @Test public void hideATitleAndACategoryThenRestoreTheTitle() throws Exception {
    signIn();
    click("Amber Coast");
    click("Hide title");
    awaitText("Hide Amber Coast?");
    click("Hide");
    await("home without Amber Coast", () -> !shown("Amber Coast") && shown("Breakwater"));
    // Quoting the id keeps "mv-1" from also matching a longer id such as "mv-10".
    assertFalse(visible("movies").contains("\"mv-1\""));

    nav("Movies");
    click("Feature films");
    click("All categories ▾");
    click("Comedy");
    awaitText("Page 1  ·  4 titles");
    click("Category options");
    click("Hide category for this profile");
    awaitText("Hide Comedy?");
    click("Hide");
    awaitText("Movies · Category boxes");          // the emptied category's filter is dropped
    assertFalse(shown("Comedy ▾"));
    assertFalse(visible("movies").contains("\"mv-8\""));   // Harbour Lights, a comedy

    nav("Settings");
    click("Hidden items & categories");
    // Two hidden entries: the Comedy category and the Amber Coast title.
    awaitText("2 hidden · 1 categories · 1 channels/titles");
    click("Amber Coast\nMovies · Title");
    click("Restore selected…");
    click("Restore selected");
    awaitText("Restored 1 of 1 choices");
    assertFalse(shown("Amber Coast\nMovies · Title"));
    // Restoring the title leaves the category hidden, so Harbour Lights stays out below.
    assertTrue(shown("Comedy\nMovies · Category"));
    assertTrue(visible("movies").contains("\"mv-1\""));
    assertFalse(visible("movies").contains("\"mv-8\""));
    nav("Home");
    awaitText("Amber Coast");
  }

  // ---- helpers ----

  private PlayerView playerView() {
    // When the player is full screen, it is the content's first child; any other screen gives
    // null.
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return content instanceof PlayerView ? (PlayerView) content : null;
  }

  /** Waits for the full-screen player and checks it plays the title. */
  private Player awaitPlayer(String title) {
    // Waits until a player is attached, not just until the view exists.
    await("the player on " + title, () -> playerView() != null && playerView().getPlayer() != null);
    assertEquals(title, ((TextView) activity.findViewById(R.id.ld_player_title)).getText().toString());
    return playerView().getPlayer();
  }

  /** The player's own "back to browse" control. */
  private void closePlayer() {
    activity.findViewById(R.id.ld_player_browse).performClick();
    await("the player to close", () -> playerView() == null);
  }

  /**
   * Returns the film's stored position, or 0 when it has none or is missing. Exceptions are
   * wrapped so the method works inside await lambdas.
   */
  private long saved(String film) {
    try {
      JSONArray items = panel.state.items("src-northwind", "movies", "prof-main");
      for (int i = 0; i < items.length(); i++) {
        if (items.getJSONObject(i).getString("id").equals(film)) return items.getJSONObject(i).optLong("positionMs");
      }
      return 0;
    } catch (Exception e) { throw new AssertionError(e); }
  }

  /**
   * Returns the JSON text of the profile's visible items, for substring checks.
   */
  private String visible(String kind) throws Exception {
    return panel.state.items("src-northwind", kind, "prof-main").toString();
  }

  /**
   * Requires the found view's text to equal the text exactly, not just be found.
   */
  private boolean shown(String text) {
    TextView view = find(text);
    return view != null && view.getText().toString().equals(text);
  }

  /**
   * Query parameters for the fixture source and profile used by scope().
   */
  private static String scopeQuery() { return "sourceId=src-northwind&profileId=prof-main"; }

}
