package com.landevia.lumadock;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Main screen controller. */
public final class MainActivity extends Activity {
  private ApiClient api; private ArtAssets artwork; private LinearLayout body; private ScrollView bodyScroll; private LinearLayout homePreview; private JSONObject previewItem; private JSONObject user; private String browseGroup = ""; private JSONArray liveChannels = new JSONArray(); private String liveChannelsSource = "";
  private String sourceId = "", profileId = "", kind = "live", query = "", category = "", seriesId = "", seriesTitle = "", focusItem = "";
  private final BrowseMemory browseMemory = new BrowseMemory();
  private GlobalSearchView.State globalSearch = new GlobalSearchView.State(); private String searchReturnScreen = "home", browseLetter = "", browseSort = "default", seriesSourceId = "";
  private int page = 1;
  private boolean wide = false;

  /**
   * Returns false after adding a status message and a refresh button to body, so callers only need
   * to stop.
   */
  private boolean requireSource() {
    if (source() != null) return true;
    status("No enabled source is available. Add an Xtream, M3U or Plex source in your panel.");
    Ui.add(body, Ui.button(this, "Refresh sources", true, this::loadSession), 12);
    return false;
  }

  private void showHome() {
    searchReturnScreen = "home"; shell("home", "", "", true);
    // Without a source, only the sports entry and the refresh prompt appear, so nothing below runs
    // with source() returning null.
    if (source() == null) { Ui.add(body, SportsGuideView.homeEntry(this, wide, this::showSports), 20); requireSource(); return; }
    LinearLayout main = Ui.column(this);
    if (wide) {
      // Replace the single body scroll with a split of scrolling content and a preview pane.
      LinearLayout center = (LinearLayout) bodyScroll.getParent(); int idx = center.indexOfChild(bodyScroll);
      center.removeView(bodyScroll); LinearLayout split = Ui.row(this);
      split.setGravity(Gravity.TOP); ScrollView mainScroll = Ui.scroll(this, main); split.addView(mainScroll, new LinearLayout.LayoutParams(0, -1, 1.0F));
      Ui.pad(homePreview = Ui.column(this), 18); homePreview.setBackground(Ui.shape(this, Color.argb(200, 11, 24, 40), 0, 0, 8));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 280.0F), -1); p.leftMargin = Ui.dp(this, 20.0F); split.addView(Ui.scroll(this, homePreview), p);
      // The split takes the old scroll's index and weight so the surrounding layout keeps its
      // order; later Ui.add(body, ...) calls and focus restore then target the left column, not
      // the removed scroll.
      center.addView(split, idx, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      // From here on body and bodyScroll point at the inner column and its scroll, so every later
      // write to body lands in the left pane of the split.
      body = main; bodyScroll = mainScroll;
      renderPreview(null, sourceId);
    } else Ui.add(body, main, 0);
    Ui.add(main, Ui.text(this, "YOUR DOCK", 12, Ui.CYAN, true), 5); Ui.add(main, Ui.text(this, "Find your next watch", wide ? 28 : 25, Ui.TEXT, true), 15);
    // Input is capped at 200 characters.
    LinearLayout search = Ui.row(this); EditText q = Ui.input(this, "Search live TV, films and series", false); q.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)}); q.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.addView(q, new LinearLayout.LayoutParams(0, Ui.dp(this, 48.0F), 1.0F));
    TextView searchStatus = Ui.text(this, "", 12, Ui.MUTED, false); searchStatus.setVisibility(View.GONE);
    Runnable submitSearch = () -> {
      String value = q.getText().toString().trim();
      // Queries shorter than two characters after trimming are refused here, with a hint, and
      // never reach the search screen.
      if (value.length() < 2) {
        searchStatus.setText("Enter at least two characters, or open Search to choose a letter.");
        searchStatus.setVisibility(View.VISIBLE); q.requestFocus(); return;
      }
      // A new state object drops any earlier search filters and starts again at page one.
      globalSearch = new GlobalSearchView.State(); globalSearch.query = value; globalSearch.submitted = true; globalSearch.page = 1; showSearch();
    };
    Button searchBtn = Ui.button(this, "Search", true, submitSearch); LinearLayout.LayoutParams searchBtnLp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 48.0F)); searchBtnLp.leftMargin = Ui.dp(this, 8.0F); search.addView(searchBtn, searchBtnLp); Ui.add(main, search, 10); Ui.add(main, searchStatus, 8);
    // Only the IME search action submits; other editor actions go to default handling.
    q.setOnEditorActionListener((v, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_SEARCH) { submitSearch.run(); return true; } return false; });
    Ui.add(main, SportsGuideView.homeEntry(this, wide, this::showSports), 20);
    LinearLayout launchers = Ui.row(this); launchers.setGravity(Gravity.TOP); addLauncher(launchers, "Movie categories", "Explore your film library", "movies", () -> openCategories("movies")); addLauncher(launchers, "Series categories", "Find your next series", "series", () -> openCategories("series")); Ui.add(main, launchers, 18);
    if (source().optString("type").equals("demo")) Ui.add(main, Ui.text(this, "DEMO \u00b7 Recorded sample videos. Connect a provider for live broadcasts and your full library.", 12, Ui.CYAN, false), 16);
    // The source id is captured now so that late replies are filed under the source that was
    // active when the request began, even if the user has switched since.
    LinearLayout resume = Ui.column(this), favourites = Ui.column(this), popularMovies = Ui.column(this), popularSeries = Ui.column(this), liveShelf = Ui.column(this); Ui.add(main, resume, 10); Ui.add(main, popularMovies, 10); Ui.add(main, popularSeries, 10); Ui.add(main, favourites, 10); Ui.add(main, liveShelf, 10); String loadingSource = sourceId;
    loadHomeShelf(popularMovies, "Movies", "movies", loadingSource); loadHomeShelf(popularSeries, "TV series", "series", loadingSource); loadHomeShelf(liveShelf, "Live channels", "live", loadingSource);
    final TextView loading = Ui.text(this, "Loading your saved titles\u2026", 12, Ui.MUTED, false); Ui.add(resume, loading, 8);
    // Progress and favourites are fetched together in one background task, so both shelves fill in
    // a single UI pass and the favourite badges refresh only once.
    task(() -> {
      JSONObject combined = new JSONObject(); combined.put("progress", api.get("/api/progress?" + sourceQuery(loadingSource))); combined.put("saved", api.get("/api/favourites?" + sourceQuery(loadingSource))); return combined;
    }, data -> {
      resume.removeAllViews(); JSONArray items = data.getJSONObject("progress").optJSONArray("items"), favItems = data.getJSONObject("saved").optJSONArray("items");
      // Favourites are stored before the shelves are built, so badges on the catalog shelves
      // already on screen pick up the saved state.
      setFavouriteItems(loadingSource, favItems); refreshFavouriteBadges(body);
      populateShelf(resume, "Continue watching", items, loadingSource, true, "continue", () -> showSaved(true));
      populateShelf(favourites, "Favourites", favItems, loadingSource, false, "favourites", () -> showSaved(false));
    }, loading);
  }

  private void addLauncher(LinearLayout row, String label, String subtitle, String artKind, Runnable action) {
    FrameLayout card = new FrameLayout(this); card.setBackground(Ui.focusBackground(this, false)); card.setFocusable(true); card.setClickable(true); card.setPadding(Ui.dp(this, 3.0F), Ui.dp(this, 3.0F), Ui.dp(this, 3.0F), Ui.dp(this, 3.0F));
    ImageView img = new ImageView(this); img.setImageBitmap(artwork.placeholder(artKind, false)); img.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(img, new FrameLayout.LayoutParams(-1, -1));
    View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.argb(238, 8, 17, 31), Color.argb(70, 8, 17, 31)})); card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout copy = Ui.column(this); Ui.pad(copy, 16); copy.setGravity(Gravity.CENTER_VERTICAL); copy.addView(Ui.text(this, label, wide ? 20 : 17, Ui.TEXT, true)); TextView sub = Ui.text(this, subtitle, 12, Ui.MUTED, false); sub.setPadding(0, Ui.dp(this, 6.0F), 0, 0); copy.addView(sub); card.addView(copy, new FrameLayout.LayoutParams(-1, -1)); card.setOnClickListener(v -> action.run()); card.setContentDescription(label + ". " + subtitle);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 96.0F), 1.0F); lp.rightMargin = Ui.dp(this, 10.0F); row.addView(card, lp);
  }

  private void loadHomeShelf(LinearLayout shelf, String title, String selectedKind, String loadingSource) {
    final TextView loading = Ui.text(this, "Loading " + title.toLowerCase(Locale.ROOT) + "\u2026", 13, Ui.MUTED, false); Ui.add(shelf, loading, 8);
    task(() -> api.get("/api/catalog?" + sourceQuery(loadingSource) + "&kind=" + selectedKind + "&page=1"), data -> {
      final JSONArray items = data.optJSONArray("items");
      shelf.removeAllViews();
      // Items with no kind take the shelf's kind, and every item's metadata is remembered under
      // the loading source, so later merges and opens can tell films, series and live apart.
      if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (item.optString("kind").isEmpty()) item.put("kind", selectedKind); rememberMetadata(item, loadingSource); }
      // The live list is cached together with its source id, so a list from a different source is
      // not mistaken for the current one.
      if (selectedKind.equals("live") && items != null) { liveChannels = items; liveChannelsSource = loadingSource; }
      populateShelf(shelf, title, items, loadingSource, selectedKind.equals("live"), selectedKind, () -> openKind(selectedKind));
    }, loading);
  }

  private void populateShelf(LinearLayout shelf, String title, JSONArray items, String loadingSource, boolean landscape, String browseKind, Runnable browse) {
    // A null or empty list hides the whole shelf instead of showing an empty heading.
    if (items == null || items.length() == 0) { shelf.setVisibility(View.GONE); return; }
    shelf.setVisibility(View.VISIBLE); boolean resume = browseKind.equals("continue");
    if (resume) { Ui.pad(shelf, 12); shelf.setBackground(Ui.shape(this, Color.argb(216, 10, 39, 43), 0, 0, 8)); }
    LinearLayout header = Ui.row(this);
    if (resume) { View rail = new View(this); rail.setBackgroundColor(Ui.TEAL); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(Ui.dp(this, 3.0F), Ui.dp(this, 24.0F)); rp.rightMargin = Ui.dp(this, 10.0F); header.addView(rail, rp); }
    TextView heading = Ui.text(this, title, 18, resume ? Ui.TEAL : Ui.TEXT, true); header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1.0F));
    // The three catalog kinds say "Browse" and open the full catalog; continue and favourites say
    // "View all".
    Button viewAll = Ui.button(this, Arrays.asList("live", "movies", "series").contains(browseKind) ? "Browse \u203a" : "View all \u203a", false, browse);
    viewAll.setTextSize(11.0F); header.addView(viewAll, new LinearLayout.LayoutParams(-2, Ui.dp(this, 42.0F))); Ui.add(shelf, header, 8);
    HorizontalScrollView railScroll = new HorizontalScrollView(this); railScroll.setHorizontalScrollBarEnabled(false); railScroll.setClipToPadding(false); railScroll.setPadding(Ui.dp(this, 3.0F), Ui.dp(this, 3.0F), Ui.dp(this, 3.0F), Ui.dp(this, 7.0F));
    LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP); railScroll.addView(row); Ui.add(shelf, railScroll, 9);
    // At most twelve cards are drawn; an item that merges to null is skipped, so fewer than twelve
    // may appear.
    for (int i = 0; i < Math.min(12, items.length()); i++) {
      JSONObject item = mergeMetadata(items.optJSONObject(i), loadingSource); if (item == null) continue; PosterViews.Card poster = addPoster(row, item, loadingSource, landscape, landscape ? 190 : 106, browseKind);
      if (resume) poster.resumeTreatment();
      // Only the first usable item previews on wide screens; once previewItem is set, later
      // shelves leave the pane alone.
      if (previewItem == null && wide) renderPreview(item, loadingSource);
    }
    restoreFocus(shelf);
    // Saved shelves get extra detail for at most six cards, which keeps the follow-up lookups
    // bounded no matter how long the list is.
    if (browseKind.equals("continue") || browseKind.equals("favourites")) enrichSavedCards(shelf, items, loadingSource, 6);
  }

  private String browseMemoryKey(String selectedKind) {
    // The key covers server, user, source, profile and kind, so browse state never carries across
    // accounts, sources or profiles. A user with no "id" falls back to the username, and no user
    // gives an empty part.
    return api.origin + "|" + (user == null ? "" : user.optString("id", user.optString("username"))) + "|" + sourceId + "|" + profileId + "|" + selectedKind;
  }

  /**
   * Brings back the last query, category, page, letter, sort and group for this kind, but clears
   * any series drill-down and focus target.
   */
  private void openKind(String selectedKind) {
    kind = selectedKind; seriesId = ""; seriesTitle = ""; seriesSourceId = "";
    BrowseMemory.State remembered = browseMemory.get(browseMemoryKey(selectedKind));
    query = remembered.query; category = remembered.category; page = remembered.page; browseLetter = remembered.letter; browseSort = remembered.sort; browseGroup = remembered.group; focusItem = ""; showBrowse();
  }

  /**
   * Unlike openKind, this resets the filters to page one while leaving the stored sort as it is,
   * so category browsing starts fresh.
   */
  private void openCategories(String selectedKind) {
    kind = selectedKind; seriesId = ""; seriesTitle = ""; seriesSourceId = ""; query = ""; category = ""; browseGroup = ""; browseLetter = ""; page = 1; showBrowse();
  }

}
