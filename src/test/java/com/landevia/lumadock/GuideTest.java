/*
 * Drives the programme guide through the shared panel test base. Each test opens the guide on a
 * landscape TV-sized screen, acts by clicking or long-pressing visible text, then checks both the
 * screen and the panel's stored state. The status line is read by window() and parsed by start(),
 * so the time-window checks depend on its "  ·  " separator and a five-character start time.
 * Expected times come from London wall-clock time, rounded down to the half hour by halfHour().
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The programme guide — rows, a filter and a page, preview, full screen and back, next channel, favourite and hide. */
public class GuideTest extends PanelTestCase {

  @Test public void guide() throws Exception {
    openGuide();
    awaitText("33 channels  ·  ");
    // programmes() counts this row's touchable cells, leaving out any whose description holds the
    // preview hint, so a positive count means the row shows programmes.
    assertTrue(programmes("Northwind News HD") > 0);

    click("Northwind News HD");
    awaitText("Previewing. Select the channel again for full screen.");
    click("Full screen");
    await("full screen", () -> fullScreen() != null);
    assertEquals("Northwind News HD", playerTitle());
    // From Northwind News HD, channel up must land on Harbour 24, the next channel in the guide's
    // list order.
    activity.findViewById(R.id.ld_player_channel_up).performClick();
    await("the next channel", () -> fullScreen() != null && "Harbour 24".equals(playerTitle()));
    activity.onBackPressed();
    await("back in the guide", () -> fullScreen() == null && find("33 channels") != null);
    awaitText("Previewing. Select the channel again for full screen.");   // still playing, in the pane

    click("Next ›");
    awaitText("Page 2 of 3");
    click("All groups ▾");
    click("Sports");
    awaitText("8 channels  ·  ");                                        // back to page 1 of the group
    assertNull(find("Page 2 of 3"));
    assertNull(find("Northwind News HD"));

    menu("Arena Sport 1 HD");
    click("☆  Add favourite");
    awaitText("★  Remove favourite");
    // The favourite is checked in the panel's own state, keyed by profile, source and channel id,
    // so the menu action must reach the panel and not only relabel the entry.
    assertTrue(panel.state.favourite("prof-main", "src-northwind", "ch-sport-1"));
    click("Hide channel");
    click("Hide");
    awaitText("7 channels  ·  ");
    assertNull(find("Arena Sport 1 HD"));
    // The channel id is matched with its quotes so that a longer id beginning with the same text
    // cannot satisfy the check.
    assertFalse(panel.state.items("src-northwind", "live", "prof-main").toString().contains("\"ch-sport-1\""));
  }

  @Test public void favouritesOnlyListsTheProfilesFavouritesAndDropsOneRemovedThere() {
    openGuide();
    menu("Harbour 24");
    click("☆  Add favourite");
    awaitText("★  Remove favourite");
    awaitText("★ · ");                                                   // the row's mark
    click("Close");
    click("★ Favourites only");
    awaitText("1 channel  ·  ");
    // With favourites only, every channel that is not a favourite drops out of the page.
    assertNull(find("Northwind News HD"));

    menu("Harbour 24");
    click("★  Remove favourite");                                       // the menu closes and the page reloads
    awaitText("0 channels  ·  ");
    awaitText("No channels match these filters.");
    assertFalse(panel.state.favourite("prof-main", "src-northwind", "ch-2"));
  }

  @Test public void laterEarlierAndNowMoveTheWindowWhichTheGuideKeepsWhenReopened() {
    openGuide();
    LocalTime now = halfHour();
    assertEquals(now, start(window()));
    assertFalse(window().contains("Now returns"));
    click("Later ›");
    assertEquals(now.plusHours(1), start(window()));
    // Only a window moved away from the current time carries the "Now returns" hint; the default
    // window was checked above to lack it.
    assertTrue(window().endsWith("  ·  Now returns to the current time"));
    click("Next ›");
    awaitText("Page 2 of 3");

    click("Home");
    awaitText("Find your next watch");
    click("Programme guide");
    assertEquals(now.plusHours(1), start(window()));                     // window and page remembered
    awaitText("Page 2 of 3");

    for (int step = 0; step < 26; step++) click("‹ Earlier");            // 25 h back: held at a day before now
    // Counts minutes from the window's start forward to the current London time, wrapped into
    // 0..1439 by floorMod so that a start on the previous day still gives a small number. For
    // example, a start of 14:00 with the time now 14:02 gives 2.
    long behind = Math.floorMod(ChronoUnit.MINUTES.between(start(window()), LocalTime.now(ZoneId.of("Europe/London"))), 1440);
    assertTrue("window starts " + behind + " min before this time yesterday", behind >= 0 && behind <= 2);
    click("Now");
    // Now snaps the window back to the current half hour and drops the hint.
    assertEquals(halfHour(), start(window()));
    assertFalse(window().contains("Now returns"));
  }

  @Test public void aRefusedGuideRequestShowsThePanelsMessageAndKeepsTheLastPage() throws Exception {
    openGuide();
    int programmes = programmes("Northwind News HD");
    assertTrue(programmes > 0);
    JSONObject source = panel.state.seed.getJSONArray("sources").getJSONObject(0);
    assertEquals("src-northwind", source.getString("id"));
    source.put("enabled", false);                                        // disabled on the panel: 409
    try {
      click("Later ›");
      TextView status = awaitText("This source is disabled in your panel.");
      assertEquals(Ui.RED, status.getCurrentTextColor());
      // The failed request leaves the previous page's programme cells in place, so the row count
      // is unchanged.
      assertEquals(programmes, programmes("Northwind News HD"));             // the last page stays
    } finally {
      // Runs even when an assertion fails, so the source is enabled again once the test ends.
      source.put("enabled", true);
    }
  }

  /** Signs in on a TV-sized screen and opens the guide at its first page. */
  private void openGuide() {
    // Set before signIn() launches the activity, so it is created with the landscape 960×540 dp
    // configuration.
    RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
    signIn();
    click("Programme guide");
    // Waits for the first page's status line, so callers start from a loaded page.
    window();
  }

  /** The status line once a page has loaded: "N channels  ·  HH:mm–HH:mm[  ·  Now returns to the current time]". */
  private String window() { return awaitText("channels  ·  ").getText().toString(); }

  /**
   * Takes the second "  ·  " field, the time range, and keeps its first five characters; "33
   * channels  ·  14:30–16:30" gives 14:30.
   */
  private static LocalTime start(String window) { return LocalTime.parse(window.split("  ·  ")[1].substring(0, 5)); }

  private static LocalTime halfHour() {
    LocalTime now = LocalTime.now(ZoneId.of("Europe/London")).truncatedTo(ChronoUnit.MINUTES);
    // Drops the minutes past the last half hour: 14:47 minus 17 minutes gives 14:30.
    return now.minusMinutes(now.getMinute() % 30);
  }

  /** The programmes shown on a channel's row. */
  private int programmes(String channel) {
    int count = 0;
    for (View view : activity.getWindow().getDecorView().getTouchables()) {
      CharSequence description = view.getContentDescription();
      if (description != null && description.toString().startsWith(channel + ". ") && !description.toString().contains("Select to preview")) count++;
    }
    return count;
  }

  /** Holds OK on the channel's cell: its menu. */
  private void menu(String channel) {
    View cell = awaitText(channel);
    while (!cell.isLongClickable()) cell = (View) cell.getParent();
    cell.performLongClick();
    // Runs the work that the long press posted, so the menu is showing before the caller clicks
    // its entries.
    idle();
  }

  private PlayerView fullScreen() {
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Full screen is recognised by a PlayerView as the content root's first child; any other child
    // means the guide is showing.
    return content instanceof PlayerView ? (PlayerView) content : null;
  }

  private String playerTitle() { return ((TextView) activity.findViewById(R.id.ld_player_title)).getText().toString(); }
}
