/*
 * Exercises home, library browsing, series episodes and cross-source search. Each test signs in
 * through the PanelTestCase helpers, clicks visible text and waits for exact status lines. Results
 * are read back as poster-card titles in screen order by cards(), which only walks shown views.
 * awaitExact, unlike awaitText, accepts no partial match. Some tests first write to the panel as
 * another device, or change panel state directly, and then check that the app reflects the change.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Home, browsing the library, a series' episodes and search across sources. */
public class LibraryTest extends PanelTestCase {

  @Test public void home() throws Exception {
    // Saved on the panel from another device: a film half watched and a favourite, both past the first twelve films.
    String token = otherDeviceToken();
    // Scoped by scope() to source src-northwind and profile prof-main, and sent with the other
    // device's token rather than the app's session.
    panelCall("/api/progress", scope().put("itemId", "mv-20").put("kind", "movies").put("positionMs", 1_800_000), token);
    panelCall("/api/favourites", scope().put("itemId", "mv-22").put("kind", "movies").put("favourite", true), token);
    signIn();
    for (String title : new String[] {"Amber Coast", "Anchor Point", "Northwind News HD", "The Long Crossing", "Violet Hour"}) awaitExact(title);
    // isShown() requires the view and all of its ancestors to be visible, so the saved shelf must
    // actually be on screen.
    assertTrue(find("★ Saved").isShown());

    type("Search live TV, films and series", "a");
    click("Search");
    awaitText("Enter at least two characters, or open Search to choose a letter.");
    // A one-character query is refused with a hint, and no search-results heading appears.
    assertNull(find("Search your sources"));
  }

  @Test public void homePreviewFollowsFocusWhenWide() {
    RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land");
    signIn();
    awaitText("IN FOCUS");
    awaitExact("Amber Coast");
    awaitExact("Northwind News HD");
    View card = (View) awaitExact("Blue Precinct").getParent();   // not first on any shelf, so not in the pane yet
    card.requestFocus();
    // If requestFocus() does not give the card focus under Robolectric, its focus listener is
    // called directly, so the preview still reacts.
    if (!card.isFocused()) card.getOnFocusChangeListener().onFocusChange(card, true);
    // Moves the clock on a second, so that any update the focus change posts with a delay of up to
    // a second gets to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Two lines reading exactly "Blue Precinct" mean that both the card and the preview pane show
    // it.
    await("the preview of Blue Precinct", () -> count("Blue Precinct") == 2);
    click("Open details");
    awaitText("Browse episodes ›");
  }

  @Test public void browse() {
    RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land");
    signIn();
    nav("Live TV");
    awaitExact("Live TV · Channel groups");
    click("Entertainment");
    awaitExact("All channels  ·  11 channels");
    click("Movie channels");                         // the rail lists the group's categories
    awaitExact("Movie channels  ·  4 channels");
    // back() presses Back and idles; each press climbs one level, from category to group to the
    // groups screen.
    back();
    awaitExact("All channels  ·  11 channels");
    back();
    awaitExact("Live TV · Channel groups");

    type("Search this source", "e");
    click("Search");
    awaitExact("Page 1  ·  29 titles");
    // Before any sort, cards come in provider order, with this channel first.
    assertEquals("Northwind News HD", cards().get(0));
    click("Sort: Provider order ▾");
    click("Title A–Z");
    // Polled rather than checked once, because changing the sort reloads the page.
    await("A–Z order", () -> !cards().isEmpty() && cards().get(0).equals("Arena Sport 1 HD"));
    click("Next ›");
    awaitExact("Page 2  ·  29 titles");
    // 29 titles leave 9 on page 2, which puts 20 on page 1.
    assertEquals(9, cards().size());
    click("C");
    awaitExact("Page 1  ·  7 titles");
    back();
    awaitExact("Live TV · Channel groups");
  }

  @Test public void browseRemembersFiltersPerKindAndDropsACategoryHiddenOnThePanel() throws Exception {
    signIn();
    nav("Movies");
    click("Feature films");
    awaitExact("All films  ·  18 films");
    click("All categories ▾");
    click("Comedy");
    // Picking a category from the list replaces the group view with a paged, filtered list.
    awaitExact("Page 1  ·  4 titles");                // a category from the list leaves the group
    assertNull(find("All films"));
    nav("Series");
    awaitExact("Series · Category boxes");
    nav("Movies");
    // Coming back to Movies restores its category filter, which is kept apart from the Series
    // screen's.
    awaitExact("Page 1  ·  4 titles");
    awaitExact("Comedy ▾");

    // Hides Comedy on the panel for this source and profile; the key pairs the group name with the
    // category name.
    panel.state.hide("src-northwind", "prof-main", "category", "movies", "Feature films | Comedy", "Comedy", true);
    nav("Movies");
    awaitExact("Movies · Category boxes");
    // Once the category is hidden, the remembered filter is dropped and Movies opens on its
    // category boxes.
    assertNull(find("Comedy ▾"));
  }

  @Test public void groupsInTwoColumnsSkipAnEntryThatIsNotAGroup() throws Exception {
    // launch() provides a running activity as context; the group view is built directly, without
    // signing in.
    LinearLayout parent = new LinearLayout(launch());
    // The null first entry is skipped, so the first card of the first row is Drama, tagged with
    // "group|" and its id. The callbacks do nothing here.
    LibraryGroupView.add(activity, parent, new JSONArray("[null, {\"id\": \"g2\", \"name\": \"Drama\", \"count\": 3}]"),
        600, "movies", group -> { }, key -> { });
    View card = ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
    assertEquals("group|g2", card.getTag());
  }

  @Test public void series() {
    signIn();
    nav("Series");
    awaitText("TV SERIES  /  3 SHOWS");
    click("Series");
    awaitExact("All shows  ·  3 shows");
    click("B");
    // "1 shows" is matched exactly as the app writes it.
    awaitExact("All shows  ·  1 shows");
    click("Blue Precinct");
    click("Browse episodes ›");
    awaitExact("S3 · E2 · Signal");
    awaitText("‹ Back to series");
    back();
    awaitExact("All shows  ·  1 shows");
    // Back from the episodes returns to the list with the letter B still applied.
    assertEquals(List.of("Blue Precinct"), cards());
  }

  @Test public void episodesFilterBySeasonAndReturnToWhereTheyWereOpened() {
    signInAccount();
    click("Blue Precinct");                           // the TV series shelf on home
    click("Browse episodes ›");
    awaitExact("S1 · E1 · Dockside");
    click("All categories ▾");
    click("Season 2");
    awaitExact("S2 · E3 · Lock Gate");
    // The season filter removes the season 1 episodes from the list.
    assertNull(find("S1 · E1 · Dockside"));
    click("‹ Back to series");
    // Back to series returns to home, the place the episodes were opened from.
    awaitText("Find your next watch");

    nav("Search");
    type("Search titles", "precinct");
    click("Search");
    awaitExact("1 title · 2 sources");
    click("Blue Precinct");
    click("Browse episodes ›");
    awaitExact("S1 · E1 · Dockside");
    back();
    // Opened from search, Back returns to the search results with the query and its count intact.
    awaitExact("1 title · 2 sources");
  }

  @Test public void search() {
    signInAccount();
    nav("Search");
    type("Search titles", "harbour");
    click("Search");
    awaitExact("4 titles · 2 sources");
    click("All sources ▾");
    click("Demo library");
    // Choosing one source narrows the results and the source count together.
    awaitExact("1 title · 1 source");
    assertEquals(List.of("Harbour Demo Reel"), cards());
    click("Demo library ▾");
    click("All sources");
    click("All types ▾");
    click("Movies");
    awaitExact("3 titles · 2 sources");
    click("P");
    // The letter P narrows the movie results, keeping the query, and leaves the single title
    // starting with P.
    awaitExact("1 title · 2 sources");
    assertEquals(List.of("Paper Harbour"), cards());
  }

  @Test public void searchPagesBrowsesByLetterAndClearsOnAShortQuery() {
    signInAccount();
    nav("Search");
    type("Search titles", "hd");
    click("Search");
    awaitExact("24 titles · 2 sources");
    // Pages hold 20 cards, so 24 titles split into 20 and 4.
    assertEquals(20, cards().size());
    click("Next ›");
    awaitExact("Page 2");
    assertEquals(4, cards().size());
    click("‹ Previous");
    awaitExact("Page 1");
    assertEquals(20, cards().size());

    type("Search titles", "h");
    click("Search");
    awaitExact("Type at least two characters, or choose a letter.");
    // A one-character query clears the earlier results instead of keeping them.
    assertTrue(cards().isEmpty());

    type("Search titles", "");
    // With the field empty, a letter browses titles across both sources.
    click("C");
    awaitExact("8 titles · 2 sources");
  }

  // ---- helpers ----

  private TextView awaitExact(String text) {
    // find() falls back to a view that merely contains the text, so the equality check keeps
    // waiting until an exact view exists; find() then returns that exact view.
    await("\"" + text + "\"", () -> find(text) != null && find(text).getText().toString().equals(text));
    return find(text);
  }

  private void back() {
    activity.onBackPressed();
    idle();
  }

  /** The titles of the poster cards shown in the activity, in order. */
  private List<String> cards() {
    List<String> titles = new ArrayList<>();
    cards(activity.getWindow().getDecorView(), titles);
    return titles;
  }

  private static void cards(View view, List<String> titles) {
    // Hidden subtrees are skipped, and a card's children are not searched once the card itself is
    // recorded.
    if (!view.isShown()) return;
    if (view instanceof PosterViews.Card) titles.add(((PosterViews.Card) view).title.getText().toString());
    else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cards(((ViewGroup) view).getChildAt(i), titles);
  }

  private int count(String text) {
    int count = 0;
    // screenText() puts the text of each visible, non-empty TextView on its own line, so this
    // counts the views whose whole text equals the given text.
    for (String line : screenText().split("\n")) if (line.equals(text)) count++;
    return count;
  }
}
