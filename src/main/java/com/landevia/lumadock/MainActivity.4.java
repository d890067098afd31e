package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final long CATALOG_FRESH_MS = 180000L;
    private static final int CATALOG_MEMORY_LIMIT = 240;
    private static final int FOCUS_MEMORY_LIMIT = 80;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private JSONArray sources = new JSONArray();
    private JSONObject user;
    private LinearLayout body;
    private String browseGroup = "", sourceId = "", profileId = "", screen = "home", kind = "live",
            query = "", category = "", seriesId = "", focusItem = "";
    private final Set<String> favourites = new HashSet<>();
    private TvGuideView guideView;
    private final BrowseMemory browseMemory = new BrowseMemory();
    private GlobalSearchView.State globalSearch = new GlobalSearchView.State();
    private SportsGuideView sportsView;
    private SportsGuideView.State sportsState = new SportsGuideView.State();
    private String searchReturnScreen = "home";
    private String browseLetter = "", browseSort = "default", seriesSourceId = "";
    private boolean wide = false;
    private ImageLoader images;
    private ArtAssets artwork;
    private int page = 1;
    private volatile int generation = 0;
    private boolean foreground = false;
    private String hiddenSourceId = "";
    private HiddenContentManagement hiddenManagement;
    private volatile boolean destroyed = false;
    private final Map<String, String> rememberedFocus = new HashMap<>();
    private final LinkedHashMap<String, JSONObject> catalogMemory = new LinkedHashMap<>();
    private final Map<String, Long> catalogTimes = new HashMap<>();
    private LinearLayout browseCategoryRail;

    /** Offers to open or hide one visible category. */
    private void categoryActions(String id, String name, String itemKind, String category) {
        // Only live, movie and series items offer category actions. Other kinds show no dialog.
        if (!Arrays.asList("live","movies","series").contains(itemKind)) return;
        new AlertDialog.Builder(this).setTitle(name).setItems(new String[]{"Open category","Hide category for this profile"},(d,which)->{
            if (which == 0) {
                this.category = id;
                // The group filter is cleared when it does not contain the chosen category.
                // Otherwise the category could be filtered out of its own browse view.
                if (!groupContainsCategory(id)) browseGroup = "";
                page = 1;
                showBrowse();
            } else confirmHide(category, "category", itemKind, id, name, null);
        }).setNegativeButton("Cancel",null).show();
    }

    /** Shows the search screen and runs the submitted query across connected libraries. */
    private void showSearch() {
        shell("search", "Search your sources", "Find live TV, films and series across your connected libraries.", true);
        GlobalSearchView searchView = new GlobalSearchView(
                this, body, sources, globalSearch, wide, artwork, images,
                new GlobalSearchView.Listener() {
                    @Override public void search(GlobalSearchView.State state) {
                        globalSearch = state;
                        showSearch();
                    }
                    @Override public void open(JSONObject item, String itemSourceId) {
                        if (itemSourceId.isEmpty()) return;
                        openDetails(item, itemSourceId);
                    }
                    @Override public void favourite(JSONObject item, String itemSourceId) {
                        if (itemSourceId.isEmpty()) return;
                        toggleFavourite(item, itemSourceId, null, null);
                    }
                    @Override public boolean isFavourite(JSONObject item) { return MainActivity.this.isFavourite(item); }
                });
        String term = globalSearch.query.trim();
        String letter = globalSearch.letter;
        // A search runs only after submission, and only with a term of at least 2 characters or a
        // single-letter filter of A to Z or "#".
        if (!globalSearch.submitted || (term.length() < 2 && !letter.matches("[A-Z#]"))) return;
        String path = "/api/search?q=" + ApiClient.query(term) + stateQuery()
                + "&sort=title&page=" + globalSearch.page
                + (globalSearch.sourceId.isEmpty() ? "" : "&sourceId=" + ApiClient.query(globalSearch.sourceId))
                + (globalSearch.kind.isEmpty() ? "" : "&kind=" + ApiClient.query(globalSearch.kind))
                + (letter.isEmpty() ? "" : "&letter=" + ApiClient.query(letter));
        searchView.status.setText("Searching your sources…");
        task(() -> api.get(path), response -> {
            JSONArray results = response.optJSONArray("items");
            // The local favourite set is only updated for results that carry an explicit
            // isFavourite flag. Items without it keep their current local state.
            if (results != null) for (int index = 0; index < results.length(); index++) {
                JSONObject item = results.optJSONObject(index);
                if (item == null || !item.has("isFavourite")) continue;
                boolean favourite = item.optBoolean("isFavourite");
                String key = favouriteKey(item);
                if (favourite) favourites.add(key); else favourites.remove(key);
            }
            searchView.render(response);
        }, searchView.status);
    }

    /**
     * Guards asynchronous sports work against navigation and source, profile or client changes.
     */
    private boolean sportsContext(int expectedGeneration, ApiClient expectedApi,
                                  String expectedSourceId, String expectedProfileId) {
        SportsGuideView currentView = sportsView;
        // All of these must still match the values captured when the work started. A change to
        // generation, client, screen, source or profile, or a destroyed or backgrounded activity,
        // turns late callbacks into no-ops.
        return !destroyed && foreground && expectedGeneration == generation && expectedApi == api
                && screen.equals("sports") && expectedSourceId.equals(sourceId)
                && expectedProfileId.equals(profileId) && currentView != null && currentView.active();
    }

    private void showSports() {
        // Wide screens show the sports guide without a header title.
        boolean wideScreen = getResources().getConfiguration().screenWidthDp >= 760;
        // At 760 dp and wider, the header text is left empty.
        shell("sports", wideScreen ? "" : "The sports dock",
                wideScreen ? "" : "Major fixtures, headline events and the sports desk.", true);
        // These values are captured once per render. Every listener and background task below
        // compares against these, not against the live fields, which may change while work is in
        // flight.
        int expectedGeneration = generation;
        ApiClient expectedApi = api;
        String expectedSourceId = sourceId;
        String expectedProfileId = profileId;
        SportsGuideView view = new SportsGuideView(this, body, sportsState, wide, new SportsGuideView.Listener() {
            @Override public void filter(SportsGuideView.State state) {
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId)) return;
                sportsState = state;
                showSports();
            }
            @Override public void retry() {
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId)) return;
                showSports();
            }
            @Override public void resolve(JSONObject item, int index) {
                SportsGuideView currentView = sportsView;
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId) || currentView == null
                        || !currentView.isOpening(index)) return;
                String eventId = item.optString("id");
                io.execute(() -> {
                    // This is checked again on the worker thread because navigation may have
                    // happened between queuing the task and running it. That saves a network call
                    // whose result would be thrown away.
                    if (!sportsContext(expectedGeneration, expectedApi,
                            expectedSourceId, expectedProfileId)
                            || !currentView.isOpening(index)) return;
                    try {
                        JSONObject response = expectedApi.post("/api/sports/resolve",
                                ApiClient.json("eventId", eventId, "sourceId", expectedSourceId,
                                        "profileId", expectedProfileId));
                        // The server must echo back the same event, source and profile that were
                        // sent. A mismatch is thrown here and caught below, so the card shows a
                        // failed resolution instead of opening another event's data.
                        if (!response.optString("eventId").equals(eventId)
                                || !response.optString("sourceId").equals(expectedSourceId)
                                || !response.optString("profileId").equals(expectedProfileId)) {
                            throw new SecurityException("The event selection changed.");
                        }
                        main.post(() -> {
                            // The view must also be the same instance and still opening this
                            // index. A newer sports screen, or a different card being opened, must
                            // not receive this response.
                            if (sportsContext(expectedGeneration, expectedApi,
                                    expectedSourceId, expectedProfileId)
                                    && sportsView == currentView && currentView.isOpening(index))
                                currentView.resolved(item, response, index);
                        });
                    } catch (Exception error) {
                        main.post(() -> {
                            // This has the same guard as the success path, so a failure for a
                            // stale request never marks the current view as failed.
                            if (sportsContext(expectedGeneration, expectedApi,
                                    expectedSourceId, expectedProfileId)
                                    && sportsView == currentView && currentView.isOpening(index))
                                currentView.resolutionFailed(item, index);
                        });
                    }
                });
            }
            @Override public void watch(JSONObject event) {
                if (!sportsContext(expectedGeneration, expectedApi, expectedSourceId,
                        expectedProfileId) || !event.optBoolean("verified") || !event.optString("kind")
                        .equals("live")) return;
                String eventSourceId = event.optString("sourceId");
                JSONObject savedSource = sourceById(eventSourceId);
                // Playback is allowed only for an event from the source that was active when the
                // screen opened, and only if that source still exists and is enabled. A missing
                // "enabled" flag counts as enabled.
                if (!eventSourceId.equals(expectedSourceId) || event.optString("id").isEmpty()
                        || savedSource == null || !savedSource.optBoolean("enabled", true)) {
                    viewSportsMessage("This channel is no longer available. Refresh the guide or find it in your library.");
                    return;
                }
                try {
                    // The event is copied so that clearing seriesId does not change the object the
                    // sports view still holds. Playback then treats the event as a standalone live
                    // item.
                    JSONObject item = new JSONObject(event.toString());
                    item.put("seriesId", "");
                    rememberMetadata(item, eventSourceId);
                    startPlayback(item, eventSourceId);
                } catch (Exception error) {
                    showError(null, error);
                }
            }
            @Override public void findChannel(String title) {
                if (!sportsContext(expectedGeneration, expectedApi, expectedSourceId,
                        expectedProfileId)) return;
                globalSearch = new GlobalSearchView.State();
                globalSearch.query = title; globalSearch.kind = "live";
                // This is marked as submitted only when the title has at least 2 characters, which
                // matches the minimum in showSearch.
                globalSearch.sourceId = expectedSourceId; globalSearch.submitted = title.trim().length() >= 2;
                searchReturnScreen = "sports"; showSearch();
            }
            @Override public void readOriginal(String value) {
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId)) return;
                try {
                    HttpUrl url = NetSecurity.https(value);
                    String host = url.host().toLowerCase(Locale.ROOT);
                    // Hosts must match exactly after lower-casing. Any other subdomain is
                    // rejected, including one of a listed domain, and the user sees the generic
                    // message.
                    List<String> allowed = Arrays.asList("bbc.co.uk", "www.bbc.co.uk", "bbc.com",
                            "www.bbc.com", "skysports.com", "www.skysports.com",
                            "theguardian.com", "www.theguardian.com", "formula1.com",
                            "www.formula1.com", "espn.com", "www.espn.com",
                            "crash.net", "www.crash.net",
                            "sports.appvendor.example");
                    // Any exception, including a rejected host or a value NetSecurity.https
                    // refuses, ends in the same user message and no intent.
                    if (!allowed.contains(host)) throw new IllegalArgumentException("This publisher link is unavailable.");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
                } catch (Exception error) {
                    viewSportsMessage("The original article could not open on this device.");
                }
            }
        });
        sportsView = view;
        boolean overview = sportsState.segment.equals("overview");
        String path = overview
                ? "/api/sports/overview?sport=" + ApiClient.query(sportsState.sport)
                + "&competition=" + ApiClient.query(sportsState.competition)
                : sportsState.segment.equals("news")
                ? "/api/sports/news?sport=" + ApiClient.query(sportsState.sport)
                + "&page=" + sportsState.page
                : "/api/sports?day=" + ApiClient.query(sportsState.day)
                + "&sport=" + ApiClient.query(sportsState.sport)
                + "&sourceId=" + ApiClient.query(expectedSourceId)
                + "&profileId=" + ApiClient.query(expectedProfileId);
        io.execute(() -> {
            if (!sportsContext(expectedGeneration, expectedApi,
                    expectedSourceId, expectedProfileId)) return;
            try {
                JSONObject response = expectedApi.get(path);
                main.post(() -> {
                    if (!sportsContext(expectedGeneration, expectedApi,
                            expectedSourceId, expectedProfileId)) return;
                    try {
                        view.render(response);
                    } catch (Exception error) {
                        view.failed();
                        showError(view.status, error);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!sportsContext(expectedGeneration, expectedApi,
                            expectedSourceId, expectedProfileId)) return;
                    view.failed();
                    showError(view.status, error);
                });
            }
        });
    }

    private void viewSportsMessage(String message) {
        // No dialog is shown after destruction or while in the background, since the window may be
        // gone.
        if (destroyed || !foreground) return;
        new AlertDialog.Builder(this).setTitle("Sports guide").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /** Confirms a personal, per-profile hide operation before it changes content visibility. */
    private void confirmHide(String sourceId, String scope, String kind, String id, String name, AlertDialog picker) {
        new AlertDialog.Builder(this).setTitle("Hide " + name + "?").setMessage("Hide this "
                + (!scope.equals("category") ? "title" : "category") + " from browsing, search and saved collections for "
                + profileName() + ". You can restore it in Settings → Hidden items. This is a personal filter, not a parental lock.")
                .setPositiveButton("Hide", (d,w)->{
                    String requestedProfile = profileId; ApiClient requestedApi = api;
                    // The guide keeps its own status line. Other screens get a fresh status row.
                    TextView saveStatus = screen.equals("guide") && guideView != null ? guideView.status : status("Saving hidden preference…");
                    saveStatus.setText("Saving hidden preference…");
                    // Titles are sent under "itemId" and categories under "category". The profile
                    // is the one captured when Hide was pressed.
                    JSONObject json = ApiClient.json("sourceId", sourceId, "profileId", requestedProfile, "scope", scope, "kind", kind, !scope.equals("category") ? "itemId" : "category", id, "title", name, "hidden", true);
                    // The captured client is used, so a client change during the request does not
                    // redirect the save.
                    task(()->requestedApi.post("/api/visibility", json), ok->{ hiddenSourceId = sourceId; if (picker!=null) picker.dismiss();
                            // If the hidden category is the one being browsed, the filter is reset
                            // to page 1 so the screen does not show an emptied category.
                            if (scope.equals("category") && category.equals(id)) { category=""; page=1; } refreshLibraryScreen(); }, saveStatus);
                }).setNegativeButton("Cancel",null).show();
    }

    private void refreshLibraryScreen() {
        switch (screen) {
            case "home": showHome(); break;
            case "favourites": showSaved(false); break;
            case "continue": showSaved(true); break;
            case "guide": showGuide(); break;
            case "browse": showBrowse(); break;
            case "hidden": showHidden(); break;
            case "sports": showSports(); break;
            case "search": showSearch(); break;
            default: showHome(); break;
        }
    }

    /** Lists hidden titles and categories for the selected source and profile so they can be restored. */
    private void showHidden() {
        // This falls back to the current source when no hidden-items source is chosen or the saved
        // one was removed.
        if (hiddenSourceId.isEmpty() || sourceById(hiddenSourceId) == null) hiddenSourceId = sourceId;
        shell("hidden", "Hidden items", sourceName(hiddenSourceId) + " · " + profileName(), true);
        // This is still empty only when there is no current source either.
        if (hiddenSourceId.isEmpty()) { status("Choose a source first."); return; }
        Ui.add(body, Ui.text(this, "Personal filters for this profile. Restore a title or category to show it again; favourites and watch history remain saved.", 14,
                Ui.MUTED, false), 14);
        Ui.add(body, Ui.button(this, "Choose source · " + sourceName(hiddenSourceId), false, () -> {
            List<String> names = new ArrayList<>(); List<String> ids = new ArrayList<>();
            for (int i = 0; i < sources.length(); i++) { JSONObject source = sources.optJSONObject(i);
                    if (source == null || !source.optBoolean("enabled", true)) continue;
                    names.add(source.optString("name")); ids.add(source.optString("id")); }
            new AlertDialog.Builder(this).setTitle("Hidden items source")
                    .setItems(names.toArray(new String[0]), (d,w)->{ hiddenSourceId=ids.get(w); showHidden(); })
                    .setNegativeButton("Cancel",null).show();
        }), 14);
        String scopedSourceId = hiddenSourceId; String scopedProfileId = profileId;
        JSONObject requestedUser = user; String requestedUserId = requestedUser == null ? "" : requestedUser.optString("id");
        int scopedGeneration = generation; ApiClient scopedApi = api;
        hiddenManagement = HiddenContentManagement.install(this, body, scopedApi,
                scopedSourceId, scopedProfileId, sourceName(scopedSourceId), profileName(),
                () -> !destroyed && foreground && generation == scopedGeneration
                        && api == scopedApi && profileId.equals(scopedProfileId)
                        && hiddenSourceId.equals(scopedSourceId) && user != null
                        && requestedUserId.equals(user.optString("id")),
                () -> { catalogMemory.clear(); catalogTimes.clear(); browseMemory.clear(); rememberedFocus.clear(); });
    }

    private String viewContext() {
        // This key separates remembered focus by server, source, profile and screen. Browse also
        // includes every filter and the page, so each filtered list restores its own focus.
        return api.origin + "|" + sourceId + "|" + profileId + "|" + screen
                + (screen.equals("browse") ? "|" + seriesSourceId + "|" + kind + "|"
                + seriesId + "|" + query + "|" + category + "|" + browseLetter + "|"
                + browseSort + "|" + browseGroup + "|" + page : "");
    }

    private String itemIdentity(JSONObject item, String itemSourceId) {
        // Item identity includes the origin and profile, so cached metadata never crosses servers
        // or profiles.
        return api.origin + "|" + itemSourceId + "|" + profileId + "|" + item.optString("kind")
                + "|" + item.optString("seriesId") + "|" + item.optString("id");
    }

    private void rememberMetadata(JSONObject item, String itemSourceId) {
        String key = itemIdentity(item, itemSourceId);
        try { catalogMemory.put(key, new JSONObject(item.toString())); catalogTimes.put(key, SystemClock.elapsedRealtime()); }
        catch (Exception ignored) {}
        // LinkedHashMap keeps insertion order, so the first key is the oldest insertion. Putting
        // an existing key again does not move it, so a refreshed entry can still be evicted first.
        // The timestamp is removed with it to keep both maps in step.
        while (catalogMemory.size() > CATALOG_MEMORY_LIMIT) {
            String oldest = catalogMemory.keySet().iterator().next();
            catalogMemory.remove(oldest); catalogTimes.remove(oldest);
        }
    }
    private JSONObject mergeMetadata(JSONObject item, String itemSourceId) {
        if (item == null) return null; String key = itemIdentity(item, itemSourceId);
        JSONObject remembered = catalogMemory.get(key); Long stored = catalogTimes.get(key);
        // Entries older than CATALOG_FRESH_MS (180000 ms, three minutes) are ignored.
        // elapsedRealtime is monotonic, so wall-clock changes do not affect freshness.
        if (remembered == null || stored == null || SystemClock.elapsedRealtime() - stored > CATALOG_FRESH_MS) return item;
        try { JSONObject merged = new JSONObject(remembered.toString());
            // Fields from the incoming item overwrite the remembered ones. Remembered data only
            // fills in fields the new item lacks.
            Iterator<String> fields = item.keys(); while (fields.hasNext()) { String field = fields.next(); merged.put(field, item.get(field)); }
            return merged; } catch (Exception ignored) { return item; }
    }
    private void restoreFocus(LinearLayout layout) {
        String context = viewContext(); String tag = rememberedFocus.get(context);
        if (tag == null) return; View view = layout.findViewWithTag(tag); if (view == null) return;
        restoreFocusAfterLayout(view, generation, 3);
    }
    private void restoreFocusAfterLayout(View view, int scopedGeneration, int retries) {
        view.postOnAnimation(() -> {
            if (scopedGeneration != generation || !view.isAttachedToWindow()) return;
            // A view with zero size has not been laid out yet. It is retried on later animation
            // frames, so a first call with 3 retries makes at most 4 attempts before giving up.
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                if (retries > 0) restoreFocusAfterLayout(view, scopedGeneration, retries - 1);
                return;
            }
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            // Focus is requested one frame after the scroll request, so the scroll settles before
            // focus moves. Each step re-checks generation and attachment because the screen may
            // have been rebuilt meanwhile.
            view.postOnAnimation(() -> {
                if (scopedGeneration == generation && view.isAttachedToWindow()) view.requestFocus();
            });
        });
    }
    /** Adds a selectable remote-control card. */
    private PosterViews.Card addPoster(LinearLayout row, JSONObject raw, String sourceId, boolean live,
                                       int width, String focusPrefix) {
        PosterViews.Card card = new PosterViews.Card(this, raw, live, width, artwork, images);
        // The context is captured when the card is built. Focus is remembered for the screen state
        // that created the card, even if fields change before the card gains focus.
        String tag = focusPrefix + "|" + itemIdentity(raw, sourceId); String context = viewContext();
        card.setTag(tag); card.favourite(isFavourite(raw));
        if (screen.equals("continue")) card.resumeTreatment();
        LinearLayout.LayoutParams cardParameters = new LinearLayout.LayoutParams(Ui.dp(this, width + 6), -2);
        cardParameters.rightMargin = Ui.dp(this, 10.0F); cardParameters.bottomMargin = Ui.dp(this, 10.0F); row.addView(card, cardParameters);
        card.setOnFocusChangeListener((v, focused) -> { if (focused) { rememberedFocus.put(context, tag);
            // When the focus map passes FOCUS_MEMORY_LIMIT (80), it is cleared entirely rather
            // than trimmed. All remembered positions are lost at that point.
            focusItem = tag; v.setElevation(Ui.dp(this, 3.0F)); if (rememberedFocus.size() > FOCUS_MEMORY_LIMIT) rememberedFocus.clear();
            schedulePreview(raw, sourceId); } else v.setElevation(0.0F); });
        PosterViews.actions(card, () -> openDetails(mergeMetadata(raw, sourceId), sourceId),
                () -> toggleFavourite(raw, sourceId, null, null));
        return card;
    }
    /** Adds a grid of up to 60 poster cards, sized to the available width. */
    private void addGrid(LinearLayout holder, JSONArray items, String sourceId, boolean saved) {
        // Usable width subtracts side padding (78 dp wide, 38 dp otherwise) and 226 dp when the
        // category rail is shown. Live cards use a 206 dp cell and others use 144 dp.
        boolean live = !saved && kind.equals("live"); int available = getResources().getConfiguration().screenWidthDp
                - (wide ? 78 : 38) - (browseCategoryRail == null ? 0 : 226); int cell = live ? 206 : 144;
        int columns = Math.max(2, available / cell);
        // Example: screenWidthDp 1280, wide, no rail, live gives 1202 available and 5 columns.
        // Card width is then (1202 - 80) / 5 = 224 dp, never below 100 dp. At least 2 columns are
        // used even on narrow screens.
        int width = Math.max(100, (available - columns * 16) / columns);
        LinearLayout row = null;
        // Only the first 60 items are shown. Row breaks follow the raw index.
        for (int i = 0; i < Math.min(60, items.length()); i++) {
            JSONObject parsed = items.optJSONObject(i); JSONObject item = mergeMetadata(parsed, sourceId); if (item == null) continue;
            if (i % columns == 0) { row = Ui.row(this); row.setGravity(Gravity.TOP); row.setClipChildren(false); Ui.add(holder, row, 1); }
            addPoster(row, item, sourceId, live, width, "grid");
        }
        restoreFocus(holder); if (saved) enrichSavedCards(holder, items, sourceId, 12);
    }

}
