/*
 * Exercises Settings' content info, quick connection check and speed test through the UI, using
 * the panel fixture from PanelTestCase. The first test checks the content counts against the
 * panel's own item lists, then parses the measured figures from each result. The second resets the
 * panel's state first and expects each tool to report failure. measured advances the main looper
 * in step with the real clock, so transfer timings come out as real durations.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;

/** Content info, the LibreSpeed test and the quick connection check, reached from Settings. */
public class ConnectionTest extends PanelTestCase {

  @Test public void connection() throws Exception {
    signIn();
    click("Settings");
    click("Content info");
    String info = measured("Counts reflect this source");
    assertTrue(info, info.contains("Source: Northwind TV\nType: TV provider\nProfile: Main\n"));
    // For each kind, the expected line is rebuilt from the panel's visible items and their
    // distinct categories. For example, 12 items in 3 categories gives "Live TV: 12 visible items
    // · 3 categories".
    for (String[] kind : new String[][] {{"Live TV", "live"}, {"Movies", "movies"}, {"TV series", "series"}}) {
      JSONArray items = panel.state.items("src-northwind", kind[1], "prof-main");
      Set<String> categories = new HashSet<>();
      for (int i = 0; i < items.length(); i++) categories.add(items.getJSONObject(i).getString("category"));
      String line = kind[0] + ": " + items.length() + " visible items · " + categories.size() + " categories\n";
      assertTrue(line + "\n" + info, info.contains(line));
    }
    click("Close");

    click("Quick connection check · 8 MiB");
    String check = measured("Downloaded: 8,388,608 bytes (8 MiB)");
    // Requires a positive figure, not just the label, so a result that measured nothing fails.
    assertTrue(check, figure(check, "Download: ([0-9.]+) Mbit/s") > 0);
    assertTrue(check, check.matches("(?s).*Samples: [0-9.]+ / [0-9.]+ / [0-9.]+ ms.*"));
    click("Close");

    click("LibreSpeed · Download, upload, ping & jitter");   // the stand-in's lease caps it at 16 MiB down, 8 MiB up
    measured("Complete · data limit reached · 100%");
    String speed = find("Received:").getText().toString();
    assertTrue(speed, speed.contains("Received: 16.00 MiB\nSent and acknowledged: 8.00 MiB\nA phase reached its data limit."));
    assertTrue(speed, figure(speed, "Download: ([0-9.]+) Mbit/s") > 0 && figure(speed, "Upload: ([0-9.]+) Mbit/s") > 0);
    assertTrue(speed, speed.matches("(?s).*Ping \\(median\\): [0-9.]+ ms\nJitter: [0-9.]+ ms.*"));
    click("Close");
  }

  @Test public void checksSaySoWhenThePanelNoLongerAcceptsTheSession() throws Exception {
    signIn();
    click("Settings");
    panel.state.reset();                                    // the panel forgets this device's session

    click("Content info");
    String info = measured("Counts reflect this source");
    for (String kind : new String[] {"Live TV", "Movies", "TV series"}) {
      // Each kind reports on its own line, so a failure in one does not hide the others.
      assertTrue(info, info.contains(kind + ": Unavailable · try again\n"));  // each kind fails alone
    }
    click("Close");

    click("Quick connection check · 8 MiB");
    measured("This check could not complete. Check your connection and try again.");
    click("Close");

    click("LibreSpeed · Download, upload, ping & jitter");
    measured("Test stopped");
    // The result message and the Close button follow "Test stopped", so each is awaited in turn.
    awaitText("The connection test could not complete.");
    awaitText("Close");
  }

  // ---- helpers ----

  /**
   * Waits for the text, idling the main looper in steps of about a millisecond so that the clock
   * the app measures with moves on with the real time its transfers take.
   */
  private String measured(String text) {
    // clock holds the moment the looper was last advanced; end is a 60-second limit.
    long clock = System.currentTimeMillis(), end = clock + 60_000;
    while (find(text) == null) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting for \"" + text + "\"\nOn screen:\n" + screenText());
      try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
      long now = System.currentTimeMillis();
      // Advances the looper by exactly the real time elapsed since the last step, so code that
      // times transfers on the looper clock sees durations close to wall time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
      clock = now;
    }
    return find(text).getText().toString();
  }

  /**
   * Asserts that the pattern is found, then parses its first group: "Download: 42.5 Mbit/s" gives
   * 42.5.
   */
  private static double figure(String text, String pattern) {
    Matcher matcher = Pattern.compile(pattern).matcher(text);
    assertTrue(pattern + " in " + text, matcher.find());
    return Double.parseDouble(matcher.group(1));
  }
}
