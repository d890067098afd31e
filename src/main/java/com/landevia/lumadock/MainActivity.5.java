package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());

    private ApiClient api;
    private ImageLoader images;
    private ArtAssets artwork;
    private LinearLayout body;
    private LinearLayout homePreview;
    private String browseGroup = "";
    private String seriesReturnGroup = "";
    private JSONObject previewItem;
    private Runnable pendingPreview;
    private AlertDialog detailDialog;
    private JSONObject detailItem;
    private String detailSource = "";
    private int favouriteRevision;

    private String sourceId = "";
    private String profileId = "";
    private String screen = "home";
    private String kind = "live";
    private String query = "";
    private String category = "";
    private String seriesId = "";
    private String seriesTitle = "";
    private final Set<String> favourites = new HashSet<>();
    private String browseLetter = "";
    private String browseSort = "default";
    private String seriesSourceId = "";
    private String seriesReturnLetter = "";
    private String seriesReturnSort = "default";
    private int seriesReturnPage = 1;
    private String seriesReturnScreen = "browse";
    private String seriesReturnQuery = "";
    private String seriesReturnCategory = "";
    private int page = 1;
    private volatile int generation;
    private volatile boolean destroyed;
    private boolean wide;

    interface Work { JSONObject run() throws Exception; }

    private void schedulePreview(JSONObject item, String itemSourceId) {
        if (homePreview == null) return;
        if (pendingPreview != null) main.removeCallbacks(pendingPreview);
        int current = generation;
        pendingPreview = () -> {
            if (current == generation && homePreview != null) {
                renderPreview(item, itemSourceId);
            }
        };
        main.postDelayed(pendingPreview, 950);
    }

    private void renderPreview(JSONObject item, String itemSourceId) {
        if (homePreview == null) return;
        homePreview.removeAllViews();
        previewItem = item;
        Ui.add(homePreview, Ui.text(this, item == null ? "WELCOME ABOARD" : "IN FOCUS", 11, Ui.CYAN, true), 13);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImageBitmap(item == null
                ? artwork.placeholder("movies", false)
                : artwork.placeholder(item.optString("kind"), true));
        Ui.add(homePreview, poster, 13);
        poster.getLayoutParams().height = Ui.dp(this, wide ? 156 : 150);
        if (item != null) images.load(PosterViews.artwork(item), poster);

        TextView title = Ui.text(this,
                item == null ? "Your streams.\nOne place." : PosterViews.heading(item),
                22, Ui.TEXT, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(homePreview, title, 10);

        if (item == null) {
            Ui.add(homePreview, Ui.text(this,
                    "Choose a poster to explore your connected library.",
                    14, Ui.MUTED, false), 15);
            Ui.add(homePreview, Ui.button(this, "Browse movies", true,
                    () -> openKind("movies")), 10);
            return;
        }

        String episode = PosterViews.episode(item);
        if (!episode.isEmpty()) {
            Ui.add(homePreview, Ui.text(this, episode, 14, Ui.TEXT, false), 10);
        }
        TextView meta = Ui.text(this, PosterViews.metadata(item), 12, Ui.CYAN, false);
        meta.setMaxLines(2);
        Ui.add(homePreview, meta, 12);
        String plot = item.optString("subtitle");
        if (!plot.isEmpty()) {
            TextView details = Ui.text(this, plot, 13, Ui.MUTED, false);
            details.setMaxLines(4);
            details.setEllipsize(TextUtils.TruncateAt.END);
            Ui.add(homePreview, details, 13);
        }
        long resume = item.optLong("positionMs");
        if (resume > 0) Ui.add(homePreview, Ui.text(this,
                "Continue at " + time(resume), 12, Ui.AMBER, false), 12);
        Ui.add(homePreview, Ui.button(this, "Open details", true,
                () -> openDetails(item, itemSourceId)), 10);
        Ui.add(homePreview, Ui.text(this,
                "OK opens details · Hold OK to save", 11, Ui.MUTED, false), 0);
    }

    // Looks up missing artwork for saved items, sending at most limit catalog requests.
    private void enrichSavedCards(LinearLayout root, JSONArray items, String itemSourceId,
            int limit) {
        int taskCount = 0;
        // Stops queuing once limit requests are sent. Items that already have a logo or have an
        // unsupported kind do not count toward it.
        for (int i = 0; i < items.length() && taskCount < limit; i++) {
            JSONObject item = items.optJSONObject(i);
            // The cached metadata is checked first, so titles enriched earlier cost no request.
            if (item == null || !mergeMetadata(item, itemSourceId).optString("logo").isEmpty()) continue;
            String savedKind = item.optString("kind");
            if (!Arrays.asList("live", "movies", "series", "episodes").contains(savedKind)) continue;
            taskCount++;
            String request = "/api/catalog?" + sourceQuery(itemSourceId) +
                    "&kind=" + ApiClient.query(savedKind) +
                    "&seriesId=" + ApiClient.query(item.optString("seriesId")) +
                    "&q=" + ApiClient.query(item.optString("title")) + "&page=1";
            task(() -> api.get(request), catalog -> {
                JSONArray results = catalog.optJSONArray("items");
                if (results == null) return;
                for (int r = 0; r < results.length(); r++) {
                    JSONObject loaded = results.optJSONObject(r);
                    // The search is by title, so only a result with the same id is merged, and
                    // only the first such result.
                    if (loaded == null || !loaded.optString("id").equals(item.optString("id"))) continue;
                    loaded.put("kind", savedKind);
                    if (!item.optString("seriesId").isEmpty()) {
                        loaded.put("seriesId", item.optString("seriesId"));
                    }
                    // Metadata is remembered even without a logo, but the card is updated only
                    // when a logo was found.
                    rememberMetadata(loaded, itemSourceId);
                    if (loaded.optString("logo").isEmpty()) return;
                    for (String name : new String[]{
                            "logo", "seriesTitle", "episodeTitle",
                            "seriesPoster", "seasonNumber", "episodeNumber"}) {
                        if (loaded.has(name)) item.put(name, loaded.get(name));
                    }
                    updateCardArtwork(root, item, itemSourceId);
                    return;
                }
            }, new TextView(this));
        }
    }

    private void updateCardArtwork(View view, JSONObject item, String itemSourceId) {
        if (view instanceof PosterViews.Card) {
            PosterViews.Card card = (PosterViews.Card) view;
            Object tag = card.getTag();
            // Cards are matched by a tag ending in "|" plus the item identity, so every card
            // showing this item across the tree gets the new artwork.
            if (tag instanceof String && ((String) tag).endsWith("|" + itemIdentity(item, itemSourceId))) {
                images.load(PosterViews.artwork(item), card.image);
                card.title.setText(PosterViews.heading(item));
                card.episode.setText(PosterViews.episode(item));
                // Hides the episode line when the refreshed text is empty, so it leaves no blank
                // gap.
                card.episode.setVisibility(card.episode.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateCardArtwork(group.getChildAt(i), item, itemSourceId);
            }
        }
    }

    private void refreshFavouriteBadges(View view) {
        if (view instanceof PosterViews.Card) {
            PosterViews.Card card = (PosterViews.Card) view;
            boolean saved = favourites.contains(favouriteKey(card.item));
            // Keeps the card's JSON in sync with the favourites set, so later detail views read
            // the current state.
            try { card.item.put("isFavourite", saved); } catch (JSONException ignored) {}
            card.favourite(saved);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshFavouriteBadges(group.getChildAt(i));
            }
        }
    }

    /**
     * Negative input is clamped to 0:00. An hour or more shows as H:MM:SS, for example 3 725 000
     * ms gives "1:02:05". Under an hour it shows as M:SS, for example 125 000 ms gives "2:05".
     */
    private String time(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    private void openDetails(JSONObject item, String itemSourceId) {
        if (item == null) return;
        // Stamps the source onto the item so later playback and favourite calls carry it.
        try { item.put("sourceId", itemSourceId); } catch (JSONException ignored) {}
        LinearLayout layout = Ui.column(this);
        Ui.pad(layout, 22);
        layout.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.row(this);
        header.setGravity(Gravity.TOP);
        Ui.pad(header, 16);
        header.setBackground(Ui.shape(this, Color.argb(216, 17, 32, 51), 0, 0, 8));
        ImageView poster = new ImageView(this);
        poster.setScaleType(item.optString("kind").equals("live")
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        poster.setImageBitmap(artwork.placeholder(item.optString("kind"), true));
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                Ui.dp(this, wide ? 124 : 88), Ui.dp(this, wide ? 184 : 132));
        posterParams.rightMargin = Ui.dp(this, wide ? 20 : 13);
        header.addView(poster, posterParams);
        images.load(PosterViews.artwork(item), poster);

        LinearLayout text = Ui.column(this);
        TextView heading = Ui.text(this, PosterViews.heading(item),
                wide ? 30 : 23, Ui.TEXT, true);
        heading.setMaxLines(3);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(text, heading, 13);
        String episode = PosterViews.episode(item);
        if (!episode.isEmpty()) {
            Ui.add(text, Ui.text(this, episode, wide ? 18 : 15, Ui.TEXT, false), 13);
        }
        Ui.add(text, Ui.text(this, PosterViews.metadata(item),
                12, Ui.CYAN, false), 14);
        TextView resume = Ui.text(this, item.optLong("positionMs") > 0
                ? "Continue at " + time(item.optLong("positionMs")) : "",
                14, Ui.TEAL, false);
        resume.setVisibility(item.optLong("positionMs") > 0 ? View.VISIBLE : View.GONE);
        Ui.add(text, resume, 10);
        Ui.add(text, Ui.text(this, item.optString("sourceName", sourceName(itemSourceId)) +
                " · " + profileName(), 12, Ui.MUTED, false), 0);
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.add(layout, header, 16);

        String description = item.optString("subtitle");
        if (!description.isEmpty()) {
            Ui.add(layout, Ui.text(this, "ABOUT THIS TITLE", 11, Ui.CYAN, true), 8);
            TextView plot = Ui.text(this, description, 15, Ui.MUTED, false);
            plot.setLineSpacing(Ui.dp(this, 4), 1);
            Ui.add(layout, plot, 18);
        }

        TextView status = Ui.text(this, "", 13, Ui.MUTED, false);
        // Single-element array so the favourite callback lambda can set a flag that the dismiss
        // listener reads later.
        boolean[] watchlistChanged = new boolean[]{false};
        AlertDialog dialog = new AlertDialog.Builder(this).setView(Ui.scroll(this, layout)).create();
        detailDialog = dialog;
        detailItem = item;
        detailSource = itemSourceId;
        JSONObject detailSourceRecord = sourceById(itemSourceId);
        boolean demoDetailSource = detailSourceRecord != null &&
                detailSourceRecord.optString("type").equals("demo");
        Button primary = Ui.button(this,
                item.optString("kind").equals("series") ? "Browse episodes ›"
                        : item.optString("kind").equals("live")
                        ? (demoDetailSource
                                ? "▶  Play sample"
                                : "▶  Watch live")
                        : (item.optLong("positionMs") > 0
                                ? "▶  Continue watching" : "▶  Play"), true, () -> {
                    dialog.dismiss();
                    if (item.optString("kind").equals("series")) openEpisodes(item);
                    else startPlayback(item, itemSourceId);
                });
        Ui.add(layout, primary, 10);
        Button playFromStart = Ui.button(this, "▶  Play from start", false, () -> {
            dialog.dismiss();
            startPlayback(item, itemSourceId, true);
        });
        // Only shown for resumable items. Series open an episode list and live streams have no
        // position to restart from.
        playFromStart.setVisibility(item.optLong("positionMs") > 0 &&
                !Arrays.asList("series", "live").contains(item.optString("kind"))
                ? View.VISIBLE : View.GONE);
        Ui.add(layout, playFromStart, 10);
        Button favouriteButton = Ui.button(this, isFavourite(item)
                ? "★  Remove favourite" : "☆  Add favourite", false, () -> { });
        favouriteButton.setOnClickListener(v -> toggleFavourite(item, itemSourceId, status, () -> {
            watchlistChanged[0] = true;
            favouriteButton.setText(isFavourite(item) ? "★  Remove favourite" : "☆  Add favourite");
        }));
        Ui.add(layout, favouriteButton, 10);
        if (Arrays.asList("live", "movies", "series").contains(item.optString("kind"))) {
            Ui.add(layout, Ui.button(this, item.optString("kind").equals("live")
                    ? "Hide channel" : item.optString("kind").equals("series")
                    ? "Hide series" : "Hide title", false,
                    () -> confirmHide(itemSourceId, "item", item.optString("kind"),
                            item.optString("id"), item.optString("title"), dialog)), 10);
        }
        if (item.optString("kind").equals("live")) {
            TextView epg = Ui.text(this, "Loading now & next…", 14, Ui.MUTED, false);
            Ui.add(layout, epg, 14);
            task(() -> api.get("/api/epg?" + sourceQuery(itemSourceId) +
                    "&channelId=" + ApiClient.query(item.optString("id"))), guide ->
                    epg.setText(formatEpg(guide.optJSONArray("programmes"))), epg);
        }
        Ui.add(layout, status, 8);
        Ui.add(layout, Ui.button(this, "‹ Back to library", false, dialog::dismiss), 0);
        // Clears the detail references only if no newer dialog has replaced this one. The saved or
        // home screen is reloaded after dismissal, and only when a favourite changed, so its lists
        // match the new state.
        dialog.setOnDismissListener(closed -> {
            if (detailDialog == dialog) {
                detailDialog = null;
                detailItem = null;
            }
            // Captured at dismiss time. The posted reload is skipped if another screen was built
            // in between or the activity is gone.
            int currentGeneration = generation;
            if (watchlistChanged[0]) main.post(() -> {
                if (currentGeneration != generation || destroyed) return;
                if (screen.equals("favourites")) showSaved(false);
                else if (screen.equals("home")) showHome();
            });
        });
        dialog.show();
        // Width is capped at 900 dp on wide screens and 520 dp otherwise, and kept 36 dp under the
        // screen width. For example, a 400 dp wide screen gets 364 dp.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(Ui.dp(this,
                Math.min(wide ? 900 : 520,
                        getResources().getConfiguration().screenWidthDp - 36)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        primary.requestFocus();

        if (Arrays.asList("movies", "episodes").contains(item.optString("kind"))) {
            String progressRequest = "/api/progress?" + sourceQuery(itemSourceId);
            task(() -> api.get(progressRequest), progress -> {
                // Late responses are ignored once this dialog is closed or replaced, so they
                // cannot touch buttons of a dialog that is no longer shown.
                if (detailDialog != dialog || !dialog.isShowing()) return;
                JSONArray records = progress.optJSONArray("items");
                if (records == null) return;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record == null || !record.optString("id").equals(item.optString("id")) ||
                            !record.optString("kind").equals(item.optString("kind"))) continue;
                    // The first record matching both id and kind wins. A duration of 0 or less is
                    // kept out, so a known duration is never overwritten with an empty one.
                    item.put("positionMs", record.optLong("positionMs"));
                    if (record.optLong("durationMs") > 0) {
                        item.put("durationMs", record.optLong("durationMs"));
                    }
                    resume.setText("Continue at " + time(item.optLong("positionMs")));
                    resume.setVisibility(View.VISIBLE);
                    playFromStart.setVisibility(View.VISIBLE);
                    primary.setText("▶  Continue watching");
                    return;
                }
            }, new TextView(this));
        }

        // Captured before the request. Any favourite toggle bumps favouriteRevision, so a list
        // fetched before that toggle is dropped instead of overwriting the newer local state.
        int currentFavouriteRevision = favouriteRevision;
        task(() -> api.get("/api/favourites?" + sourceQuery(itemSourceId)), favouritesResponse -> {
            if (detailDialog != dialog || !dialog.isShowing() ||
                    currentFavouriteRevision != favouriteRevision) return;
            setFavouriteItems(itemSourceId, favouritesResponse.optJSONArray("items"));
            item.put("isFavourite", favourites.contains(favouriteKey(item)));
            favouriteButton.setText(isFavourite(item)
                    ? "★  Remove favourite" : "☆  Add favourite");
            refreshFavouriteBadges(body);
        }, new TextView(this));
    }

    private void toggleFavourite(JSONObject item, String itemSourceId, TextView status,
            Runnable done) {
        boolean saving = !isFavourite(item);
        if (status != null) status.setText("Saving…");
        // Bumped once before the post and again when it completes, so a favourites fetch started
        // in either window sees a changed revision and is ignored.
        favouriteRevision++;
        // Profile and client are captured now, so the request goes to the account that was active
        // on tap even if they change before it runs.
        String account = profileId;
        ApiClient client = api;
        JSONObject payload = ApiClient.json("sourceId", itemSourceId,
                "itemId", item.optString("id"), "kind", item.optString("kind"),
                "title", item.optString("title"), "favourite", saving, "profileId", account,
                "seriesId", item.optString("seriesId"));
        task(() -> client.post("/api/favourites", payload), result -> {
            favouriteRevision++;
            Set<String> saved = favourites;
            String favouriteKey = favouriteKey(item);
            // Updates the shared set in place, so badge refresh and isFavourite see the change
            // right away.
            if (saving) saved.add(favouriteKey); else saved.remove(favouriteKey);
            item.put("isFavourite", saving);
            refreshFavouriteBadges(body);
            String message = saving ? "Saved to favourites" : "Removed from favourites";
            if (status != null) status.setText(message);
            else Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            // Callers with their own UI pass done. Without done, the current saved or home screen
            // is reloaded instead.
            if (done != null) done.run();
            else if (screen.equals("favourites")) showSaved(false);
            else if (screen.equals("home")) showHome();
        }, status);
    }

    private void openEpisodes(JSONObject series) {
        // Saves the whole browse state, so returnFromEpisodes can restore the screen, filters and
        // page the user came from.
        seriesReturnScreen = screen;
        seriesReturnQuery = query;
        seriesReturnCategory = category;
        seriesReturnPage = page;
        seriesReturnLetter = browseLetter;
        seriesReturnSort = browseSort;
        // The group is restored only when the user came from series browsing, because a group from
        // another kind would not apply there.
        seriesReturnGroup = screen.equals("browse") && kind.equals("series") ? browseGroup : "";
        seriesId = series.optString("id");
        seriesTitle = series.optString("title");
        seriesSourceId = series.optString("sourceId", sourceId);
        kind = "series";
        page = 1;
        // Clears the filters, so episode browsing starts unfiltered on page 1.
        query = category = "";
        browseGroup = "";
        browseLetter = "";
        showBrowse();
    }

    private void returnFromEpisodes() {
        // Read before the fields are reset below, which picks the screen to rebuild.
        boolean returningFromHome = seriesReturnScreen.equals("home");
        boolean returningFromContinue = seriesReturnScreen.equals("continue");
        boolean returningFromFavourites = seriesReturnScreen.equals("favourites");
        boolean returningFromSearch = seriesReturnScreen.equals("search");
        // Clears the series context first, so the restored screen lists series rather than
        // episodes.
        seriesId = seriesTitle = seriesSourceId = "";
        kind = "series";
        query = seriesReturnQuery;
        category = seriesReturnCategory;
        page = seriesReturnPage;
        browseLetter = seriesReturnLetter;
        browseSort = seriesReturnSort;
        browseGroup = seriesReturnGroup;
        if (returningFromHome) showHome();
        else if (returningFromContinue || returningFromFavourites) showSaved(returningFromContinue);
        else if (returningFromSearch) showSearch();
        else showBrowse();
    }

}
