/*
 * Exercises the Settings screen of a signed-in app. Playback choices are checked in the
 * playback_preferences file, read directly through playback(). The quality filter window's draft
 * and saved states are checked against the panel's item counts, and the content update window is
 * followed from progress to summary. The helpers look through every window root, so dialog widgets
 * can be driven directly. view returns the last visible match, pick clicks a list row by its
 * adapter item, and summary reads the settings line holding the picture mode.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Playback defaults and app volume, Live TV channel quality, Update content. */
public class SettingsTest extends PanelTestCase {

  @Test public void settings() {
    signIn();
    click("Settings");
    // The summary text is the failure message, so a mismatch shows the whole line.
    assertTrue(summary(), summary().contains("Picture: Fit"));
    click("Picture mode");
    click("Fill · crop to fill the screen");
    assertTrue(summary(), summary().contains("Picture: Fill"));
    // The choice is stored as a short lower-case value, not as its label.
    assertEquals("fill", playback().getString("resizeMode", ""));

    click("Volume and mute");
    // The widgets are set directly in place of a drag and a tap; Apply then reads them.
    view(SeekBar.class).setProgress(40);
    view(CheckBox.class).setChecked(true);
    click("Apply");
    awaitText("App volume: 40% · muted");
    assertEquals(40, playback().getInt("volumePercent", -1));
    assertTrue(playback().getBoolean("muted", false));

    click("Reset playback settings…");
    click("Reset playback");
    awaitText("App volume: 100%");
    assertTrue(summary(), summary().contains("Picture: Fit"));
    // Reset removes every playback key rather than writing defaults, so the file ends empty.
    assertTrue(playback().getAll().isEmpty());
  }

  @Test public void volumeIsSavedOnlyOnApplyAndResetsTo100() {
    signIn();
    click("Settings");
    click("Volume and mute");
    view(SeekBar.class).setProgress(25);
    awaitText("App volume: 25%");                            // the dialog's label follows the bar
    click("Cancel");
    // Cancel writes nothing, so the summary shows the 100% default and no key exists.
    awaitText("App volume: 100%");
    assertFalse(playback().contains("volumePercent"));

    click("Volume and mute");
    view(SeekBar.class).setProgress(60);
    click("Apply");
    awaitText("App volume: 60%");
    click("Reset app volume to 100%");
    awaitText("App volume: 100%");
    // Unlike the full reset, this reset writes 100, so the key now exists with that value.
    assertEquals(100, playback().getInt("volumePercent", -1));
  }

  @Test public void languageCodeIsCheckedAndResetCanBeDeclined() {
    signIn();
    click("Settings");
    click("Subtitle language");
    pick("Other language code…");                           // below the rows the list lays out
    type("Language code, for example en or pt-BR", "portuguese");
    click("Save");
    // A whole word fails the code check: the field shows the error and nothing is saved.
    assertEquals("Use a language code such as en or pt-BR", String.valueOf(input().getError()));
    assertFalse(playback().contains("textLanguage"));
    type("Language code, for example en or pt-BR", "pt-BR");
    click("Save");
    assertTrue(summary(), summary().contains("Subtitles: Off (pt-BR)"));
    assertEquals("pt-BR", playback().getString("textLanguage", ""));

    click("Reset playback settings…");
    // Declining the reset leaves the saved language as it was.
    click("Keep settings");
    assertEquals("pt-BR", playback().getString("textLanguage", ""));
    click("Subtitle language");
    click("Automatic");                                      // Automatic removes the key
    assertFalse(playback().contains("textLanguage"));
    assertTrue(summary(), summary().contains("Subtitles: Off (Automatic)"));
  }

  @Test public void channelQuality() throws Exception {
    signIn();
    click("Settings");
    click("Review quality filters");
    // 33 live channels in all; the header counts those hidden by the saved rules, none so far.
    awaitText("SAVED · All quality groups visible · 0 of 33 channels");
    assertNotNull(find("Currently visible after all rules: 33"));
    assertNotNull(find("SD · 11 channels\nSaved: Visible"));
    assertNotNull(find("Unclassified · 1 channels\nSaved: Visible"));
    // Apply stays disabled while the draft equals the saved state.
    assertFalse(button("Apply changes").isEnabled());

    click("Hide SD · draft");
    awaitText("UNSAVED DRAFT · 1 quality group hidden · 11 of 33 channels");
    assertNotNull(find("SD · 11 channels\nSaved: Visible  →  Will hide"));
    assertEquals(33, panel.state.items("src-northwind", "live", "prof-main").length());   // a draft only

    click("Apply changes");
    awaitText("Saved for this source and profile.");
    // After Apply, the panel's live list for this source and profile loses the 11 SD channels: 33
    // − 11 = 22.
    assertEquals(22, panel.state.items("src-northwind", "live", "prof-main").length());
    awaitText("SAVED · 1 quality group hidden · 11 of 33 channels");
    assertNotNull(find("Currently visible after all rules: 22"));
  }

  @Test public void savedQualityRulesLoadAndTheDraftCanBeUndone() {
    signIn();
    click("Settings");
    click("Review quality filters");
    awaitText("SAVED · All quality groups visible");
    click("UHD / 4K · 4 channels");                          // a single group, by hand
    click("Apply changes");
    awaitText("Saved for this source and profile.");
    click("Close");

    click("Review quality filters");                         // a new window loads the saved rule
    awaitText("SAVED · 1 quality group hidden · 4 of 33 channels");
    assertNotNull(find("UHD / 4K · 4 channels\nSaved: Hidden"));
    click("Hide SD · draft");                                // adds SD to the saved UHD
    // 4 UHD plus 11 SD channels hidden gives 15 of 33.
    awaitText("UNSAVED DRAFT · 2 quality groups hidden · 15 of 33 channels");
    click("Show all · draft");
    awaitText("UNSAVED DRAFT · All quality groups visible");
    // Show all is only a draft too, so the saved UHD rule is marked as about to change.
    assertNotNull(find("UHD / 4K · 4 channels\nSaved: Hidden  →  Will show"));
    click("Reset draft");
    awaitText("SAVED · 1 quality group hidden · 4 of 33 channels");
    // Reset draft drops the unsaved changes, so the draft again equals the saved state.
    assertFalse(button("Apply changes").isEnabled());
  }

  @Test public void channelQualitySaysSoWhenThePanelRefuses() throws Exception {
    signIn();
    click("Settings");
    click("Review quality filters");
    awaitText("SAVED · All quality groups visible");
    panel.state.reset();                                     // the panel forgets this device's session
    click("Hide SD · draft");
    click("Apply changes");
    // The refused save leaves the panel's list at all 33 channels.
    awaitText("Changes could not be confirmed.");
    assertEquals(33, panel.state.items("src-northwind", "live", "prof-main").length());
    click("Close");

    click("Review quality filters");
    awaitText("Channel settings could not load.");
    awaitText("Check your connection, close this window and try again. No changes were made.");
    // With nothing loaded, the draft buttons stay disabled.
    assertFalse(button("Hide SD · draft").isEnabled());
  }

  @Test public void updateContent() throws Exception {
    signIn();
    awaitText("Northwind News HD");                          // ch-1 on the Live channels shelf
    click("Update content");
    // Each poll adds the progress headings on screen, since they change before the final summary
    // appears.
    List<String> headings = new ArrayList<>();
    await("the content update", () -> {
      for (String line : screenText().split("\n")) {
        // A heading is kept once, in the order first seen.
        if ((line.startsWith("Updating ") || line.startsWith("Waiting to update")) && !headings.contains(line)) headings.add(line);
      }
      return find("Content is up to date") != null;
    });
    // At least one progress heading must have shown; the list is the failure message.
    assertFalse(headings.toString(), headings.isEmpty());
    assertNotNull(find("33 channels  ·  24 movies  ·  5 TV series"));
    assertNotNull(find("Live TV  ·  Updated\nMovies  ·  Updated\nTV series  ·  Updated\nProgramme guide  ·  Updated"));

    // Hides ch-1 on the panel after the update, so the reload on Done is proven by that channel
    // leaving the shelf and another taking its place.
    panel.state.hide("src-northwind", "prof-main", "item", "live", "ch-1", "Northwind News HD", true);
    click("Done");                                           // the home screen reloads from the panel
    await("home to reload", () -> find("Harbour 24") != null && find("Northwind News HD") == null);
  }

  @Test public void updateContentSkipsTheGuideOfTheDemoSource() {
    // Signs in with the account, whose source chooser offers the demo source.
    signInAccount();
    click("Sources ▾");
    click("Demo library  ·  DEMO");
    awaitText("Demo library  /  Main");
    click("Settings");
    click("Update channels, movies, TV series & guide");
    awaitText("Content is up to date");
    assertNotNull(find("3 channels  ·  3 movies  ·  1 TV series"));
    // The demo source supplies no guide, so that row says so instead of Updated.
    assertNotNull(find("Programme guide  ·  Not supplied by this source"));
    click("Done");
    awaitText("Reset playback settings…");                   // Settings drawn again
  }

  @Test public void updateContentReportsARefusedStart() throws Exception {
    signIn();
    panel.state.reset();                                     // the session ends on the panel
    click("Update content");
    awaitText("Unable to check the update");
    awaitText("Your session has ended. Sign in again.");
    assertNotNull(find("Close this window and press Update content to try again."));
    click("Close");
    // Close removes the error window.
    assertNull(find("Unable to check the update"));
  }

  // ---- helpers ----

  private static SharedPreferences playback() {
    // Read through the Robolectric application context, so no activity is needed to check what was
    // saved.
    return RuntimeEnvironment.getApplication().getSharedPreferences("playback_preferences", Context.MODE_PRIVATE);
  }

  /** Chooses a row of the open dialog's list by its label, laid out or not. */
  private void pick(String label) {
    // Walks the adapter rather than the child views, so a row not laid out yet is still found; the
    // item's string value must equal the label.
    ListView list = view(ListView.class);
    for (int position = 0; position < list.getCount(); position++) {
      if (label.equals(String.valueOf(list.getItemAtPosition(position)))) {
        // A null view is enough for the list to call its item click listener; idle lets the result
        // run before the caller looks at the screen.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
        return;
      }
    }
    fail("No row \"" + label + "\"\nOn screen:\n" + screenText());
  }

  /**
   * The first view find matches for the picture prefix; a null result would throw here.
   */
  private String summary() { return find("Picture: ").getText().toString(); }

  private EditText input() { return view(EditText.class); }

  /**
   * awaitText waits for the view with this text and returns it; the cast assumes that view is a
   * Button.
   */
  private Button button(String text) { return (Button) awaitText(text); }

  /** The last shown view of a type (dialogs are searched after the activity window). */
  private <T extends View> T view(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (View root : roots()) collect(root, type, found);
    assertFalse("No " + type.getSimpleName() + "\nOn screen:\n" + screenText(), found.isEmpty());
    // The last match in traversal order, so with a dialog open its widget wins over one in the
    // activity.
    return found.get(found.size() - 1);
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    // A view that is not visible cuts off its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    if (type.isInstance(view)) found.add(type.cast(view));
    // Depth first, each parent before its children, children in index order.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
  }
}
