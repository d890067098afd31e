/*
 * Builds the sports section of the screen and fills it from JSON payloads: a segment bar, filter
 * chips, a status line with a refresh button, and a results column that render fills with event
 * listings, news cards or a sport dashboard. Filter and page changes never edit the shown state;
 * they copy State, change the copy and pass it to Listener.filter. The view does edit the shared
 * State in place for focus and open-dialog tracking, so a later render can restore the focused
 * card and reopen its dialog. Opening a live channel is a handshake: openEvent shows a progress
 * dialog and calls Listener.resolve with a revision number, and the host answers through resolved
 * or resolutionFailed with that same number, which is ignored once stale. After release, callbacks
 * and renders become no-ops and any dialogs are closed.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct it with the root column to fill, then call render with each payload. The status line
 * and results column are reused across renders, but the segment and chip controls show the State
 * as it was at construction and render does not redraw them.
 */
final class SportsGuideView {
    /**
     * Caps how many entries of the events array render examines. A longer raw array also adds the
     * "narrow the filters" hint to the status line.
     */
    private static final int MAX_EVENTS = 120;

    /**
     * Filter, page and focus state shared with the host. focusId and detailsOpen are updated in
     * place as cards gain focus and dialogs open or close, so that a re-render can restore both.
     */
    static final class State {
        String segment = "listings";
        String day = "today";
        String sport = "all";
        String competition = "premier";
        /**
         * Id of the card or story last focused or opened. An empty value means there is no focus
         * to restore.
         */
        String focusId = "";
        int page = 1;
        /**
         * True while a details or story dialog is showing. render, renderNews and renderOverview
         * reopen the dialog for focusId when this is set.
         */
        boolean detailsOpen;

        /**
         * Field-by-field copy. Every field is a String or a primitive, so changing the copy never
         * changes the original.
         */
        State copy() {
            State state = new State();
            state.segment = segment;
            state.day = day;
            state.sport = sport;
            state.competition = competition;
            state.focusId = focusId;
            state.page = page;
            state.detailsOpen = detailsOpen;
            return state;
        }
    }

    interface Listener {
        void filter(State state);
        void retry();
        /**
         * Must be answered later by resolved or resolutionFailed with the same revision. Answers
         * carrying any other revision are dropped by isOpening.
         */
        void resolve(JSONObject event, int revision);
        void watch(JSONObject channel);
        void findChannel(String query);
        void readOriginal(String url);
    }

    private final Activity activity;
    private final State state;
    private final Listener listener;
    private final boolean wide;
    /**
     * Status line that each render rewrites with counts, page or data freshness.
     */
    final TextView status;
    private final LinearLayout results;
    /**
     * Maps each rendered event or story id to its card, in render order. It is used to restore
     * focus after a render or after a dialog closes, and its first entry is the default focus
     * target. It is emptied on every render and on release.
     */
    private final Map<String, View> cards = new LinkedHashMap<>();
    /**
     * Static, so every instance, including the home tile, shares one bitmap cache and one decoder
     * thread.
     */
    private static final SportsArtwork ARTWORK = new SportsArtwork();
    /**
     * The single open details, story or progress dialog. Dismiss listeners compare against this
     * field, so a dialog that has already been replaced never clears its successor.
     */
    private AlertDialog details;
    /**
     * The open chooser dialog, either a channel, competition or broadcaster list. release
     * dismisses it.
     */
    private AlertDialog picker;
    private boolean released;
    /**
     * True from openEvent until the answer arrives or the progress dialog is dismissed. It blocks
     * a second openEvent from starting.
     */
    private boolean opening;
    /**
     * Incremented on each open, on cancel and on release. Any earlier revision held by the host
     * therefore fails isOpening.
     */
    private int openingRevision;

    /**
     * Static home-screen tile. On wide layouts it adds a 230dp motorsport image pinned right over
     * the football artwork. A left-to-right scrim darkens the text side, and the same open
     * runnable is passed for both card actions.
     */
    static View homeEntry(Activity activity, boolean wide, Runnable open) {
        FrameLayout card = new FrameLayout(activity);
        card.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3));
        card.setBackground(Ui.focusBackground(activity, false));
        card.setFocusable(true); card.setClickable(true);
        card.setMinimumHeight(Ui.dp(activity, wide ? 176 : 156));
        ImageView artwork = new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ARTWORK.load(activity, artwork, "football");
        card.addView(artwork, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (wide) {
            ImageView motorsport = new ImageView(activity);
            motorsport.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ARTWORK.load(activity, motorsport, "motorsport");
            card.addView(motorsport, new FrameLayout.LayoutParams(Ui.dp(activity, 230),
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.argb(240, 6, 18, 31), Color.argb(210, 7, 22, 36), Color.argb(65, 7, 22, 36)}));
        card.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout content = Ui.column(activity);
        Ui.pad(content, wide ? 22 : 18);
        content.setGravity(Gravity.CENTER_VERTICAL);
        Ui.add(content, Ui.text(activity, "SPORTS LISTINGS", 11, Ui.CYAN, true), 10);
        Ui.add(content, Ui.text(activity, "Football, Formula 1 & more", wide ? 25 : 21, Ui.TEXT, true), 9);
        Ui.add(content, Ui.text(activity, "Big fixtures. Where to watch. Standings & news.", 12, Ui.MUTED, false), 13);
        Ui.add(content, Ui.text(activity, "OPEN THE SPORTS DOCK  ›", 11, Ui.AMBER, true), 0);
        card.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        card.setContentDescription("Sports listings. Major football, Formula 1, golf, cricket, boxing and more. Open the sports dock.");
        PosterViews.actions(card, open, open);
        return card;
    }

    /**
     * Appends to root in this order: the segment row (with day chips beside it on wide listings),
     * the day chips on narrow listings, the sport chips for the current segment, the status and
     * refresh row, the results column and a footer note. It only reads state.
     */
    SportsGuideView(Activity activity, LinearLayout root, State state, boolean wide, Listener listener) {
        this.activity = activity; this.state = state; this.wide = wide; this.listener = listener;

        LinearLayout segments = Ui.row(activity);
        for (String segment : new String[]{"listings", "overview", "news"}) {
            boolean active = state.segment.equals(segment);
            // Switching segment normalizes sport to one the target segment offers. For example,
            // sport "golf" going to overview becomes "football", and "combat" going to news
            // becomes "all". Listings accepts any sport. Focus, page and open details are reset
            // because they belonged to the old segment.
            Button button = Ui.button(activity, segment.equals("news") ? "News" : segment.equals("overview") ? "Overview" : "Listings", false, () -> {
                // The button can still be pressed after release, so the guard keeps a released
                // view from issuing filters.
                if (released) return;
                State updated = state.copy();
                updated.segment = segment;
                if (segment.equals("overview") && !Arrays.asList("football", "motorsport").contains(updated.sport))
                    updated.sport = "football";
                if (segment.equals("news") && !Arrays.asList("all", "football", "motorsport", "golf", "cricket").contains(updated.sport))
                    updated.sport = "all";
                updated.focusId = "";
                updated.page = 1;
                updated.detailsOpen = false;
                listener.filter(updated);
            });
            // The tag marks the button as a filter control. focusFirst will not pull focus away
            // from a view carrying this tag.
            button.setTag("sports-control");
            button.setBackground(Ui.navBackground(activity, active, false));
            button.setTextColor(active ? Ui.CYAN : Ui.TEXT);
            addControl(segments, button);
        }
        // Wide listings put the segments and the day chips side by side, each row taking half the
        // width.
        if (wide && state.segment.equals("listings")) {
            LinearLayout horizontal = Ui.row(activity);
            horizontal.addView(segments, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            horizontal.addView(chips(new String[]{"Today", "Tomorrow", "Next 7 days"},
                new String[]{"today", "tomorrow", "week"}, state.day, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Ui.add(root, horizontal, 7);
        } else Ui.add(root, segments, wide ? 7 : 12);
        if (!wide && state.segment.equals("listings"))
            Ui.add(root, chips(new String[]{"Today", "Tomorrow", "Next 7 days"},
                new String[]{"today", "tomorrow", "week"}, state.day, true), 9);
        // The chip values are the same sets the segment buttons normalize sport into, so the
        // chosen sport always has a matching chip.
        if (state.segment.equals("overview"))
            Ui.add(root, chips(new String[]{"Football", "Formula 1"}, new String[]{"football", "motorsport"}, state.sport, false), wide ? 7 : 12);
        else if (state.segment.equals("news"))
            Ui.add(root, chips(new String[]{"All headlines", "Football", "Formula 1", "Golf", "Cricket"},
                new String[]{"all", "football", "motorsport", "golf", "cricket"}, state.sport, false), wide ? 7 : 12);
        else
            Ui.add(root, chips(
                new String[]{"All major", "Football", "Formula 1", "Golf", "Cricket", "Boxing & MMA", "PPV"},
                new String[]{"all", "football", "motorsport", "golf", "cricket", "combat", "ppv"},
                state.sport, false), wide ? 7 : 12);

        LinearLayout refreshRow = Ui.row(activity);
        status = Ui.text(activity, "Loading the major-event schedule…", 13, Ui.MUTED, false);
        refreshRow.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Refresh calls retry straight away without changing State.
        Button refresh = Ui.button(activity, "Refresh", false, listener::retry);
        refresh.setTextSize(12);
        refresh.setTag("sports-control");
        compactControl(refresh);
        refreshRow.addView(refresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(activity, wide ? 36 : 44)));
        Ui.add(root, refreshRow, wide ? 8 : 16);

        results = Ui.column(activity);
        // Turning off clipping lets children draw beyond their bounds, such as cards given
        // elevation when focused.
        results.setClipChildren(false);
        Ui.add(root, results, 12);
        // The footer wording depends on the segment: news explains publication times and browser
        // links, while the others explain event times and provider availability.
        Ui.add(root, Ui.text(activity, state.segment.equals("news")
            ? "Headlines and short publisher summaries. Publication times use UK time. Read original opens the publisher in your browser; it does not share your app sign-in."
            : "Event times use UK time (GMT/BST), matching the day filters. Broadcaster availability follows your own provider subscription.", 11, Ui.MUTED, false), 10);
    }

    boolean active() { return !released; }
    /**
     * Marks the view released and bumps openingRevision, so a late resolved or resolutionFailed is
     * ignored.
     */
    void release() {
        released = true;
        opening = false;
        openingRevision++;
        if (picker != null) {
            picker.dismiss();
            picker = null;
        }
        // The dismiss listener is removed first so that closing the dialog here does not clear
        // state.detailsOpen or post a refocus. A later render with the same State can then reopen
        // the dialog.
        if (details != null) {
            details.setOnDismissListener(null);
            details.dismiss();
            details = null;
        }
        cards.clear();
    }

    /**
     * True only for the current, undismissed open on a live view.
     */
    boolean isOpening(int revision) { return !released && opening && openingRevision == revision; }

    /**
     * Starts the channel handshake for an event.
     */
    private void openEvent(JSONObject event) {
        // A pending open blocks new ones until it is answered or cancelled.
        if (released || opening) return;
        // Any details dialog is closed first. Its listener only acts while details still points at
        // it, so once details is replaced below it does nothing.
        if (details != null) details.dismiss();
        if (picker != null) picker.dismiss();
        state.focusId = event.optString("id");
        // The progress dialog is not a details view, so a re-render must not reopen details for
        // this event.
        state.detailsOpen = false;
        opening = true;
        // Pre-increment makes this revision differ from any earlier one given to the host.
        int revision = ++openingRevision;
        LinearLayout loading = Ui.column(activity);
        Ui.pad(loading, 22);
        ProgressBar progress = new ProgressBar(activity);
        loading.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 42)));
        Ui.add(loading, Ui.text(activity, "Finding the event broadcaster in your selected provider…", 16, Ui.TEXT, false), 14);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Opening live channel").setView(loading)
            .setNegativeButton("Cancel", null).create();
        details = dialog;
        // A user cancel or back press invalidates the revision and clears opening, so the host's
        // later answer is dropped.
        dialog.setOnDismissListener(dismissed -> {
            if (details == dialog) {
                details = null;
                opening = false;
                openingRevision++;
            }
        });
        dialog.show();
        // Called after the dialog shows. The host answers asynchronously through resolved or
        // resolutionFailed.
        listener.resolve(event, revision);
    }

    /**
     * Consumes the pending open. It returns false for a stale revision. The dismiss listener is
     * detached before closing the progress dialog so that this close is not handled as a user
     * cancel.
     */
    private boolean finishOpening(int revision) {
        if (!isOpening(revision)) return false;
        opening = false;
        if (details != null) {
            details.setOnDismissListener(null);
            details.dismiss();
            details = null;
        }
        return true;
    }

    /**
     * Shows the event details with a failure note instead of opening a channel.
     */
    void resolutionFailed(JSONObject event, int revision) {
        if (!finishOpening(revision)) return;
        resolutionFallback(event,
            "The live channel could not be confirmed. Try again or find a channel in your library.");
    }

    /**
     * Keeps channels from the first 16 entries that pass validChannel, share the resolution's
     * sourceId and have an id not yet seen. Status "ready" with exactly one kept channel plays it.
     * "choose" with at least one kept channel offers a list. Anything else falls back to details,
     * so "ready" with two kept channels also falls back.
     */
    void resolved(JSONObject event, JSONObject resolution, int revision) {
        if (!finishOpening(revision)) return;
        String resolutionStatus = resolution.optString("status");
        JSONArray resolutionMatches = resolution.optJSONArray("channels");
        List<JSONObject> verifiedChannels = new ArrayList<>();
        Set<String> verifiedIds = new HashSet<>();
        if (resolutionMatches != null) {
            for (int index = 0; index < Math.min(16, resolutionMatches.length()); index++) {
                JSONObject match = resolutionMatches.optJSONObject(index);
                // HashSet.add returns false for a repeated id, so each channel id is offered only
                // once.
                if (validChannel(match) && match.optString("sourceId").equals(resolution.optString("sourceId")) &&
                        verifiedIds.add(match.optString("id")))
                    verifiedChannels.add(match);
            }
        }
        if (resolutionStatus.equals("ready") && verifiedChannels.size() == 1) {
            listener.watch(verifiedChannels.get(0));
        } else if (resolutionStatus.equals("choose") && !verifiedChannels.isEmpty()) {
            // The "choose" case: the labels list matches verifiedChannels index for index, so the
            // tapped index selects the same channel.
            String[] labels = new String[verifiedChannels.size()];
            for (int index = 0; index < verifiedChannels.size(); index++)
                labels[index] = label(verifiedChannels.get(index).optString("title"), 160);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Choose the live channel")
                .setItems(labels, (dialogInterface, index) -> {
                    // The guard covers a tap that arrives after release.
                    if (!released) listener.watch(verifiedChannels.get(index));
                })
                .setNegativeButton("Cancel", null).create();
            picker = dialog;
            // The listener clears picker only if no newer chooser has taken its place.
            dialog.setOnDismissListener(dismissed -> { if (picker == dialog) picker = null; });
            dialog.show();
        } else {
            // The host's own message is used when one is present, limited to 220 characters.
            resolutionFallback(event, label(resolution.optString("message",
                "No exact channel match was found. Choose a broadcaster to search your library."), 220));
        }
    }

    /**
     * Works on a copy made by reparsing the event's JSON text, so the listed event is not changed.
     * Removing channelMatch makes showDetails offer library search instead of another open
     * attempt. The note is shown in the dialog's matchMessage line.
     */
    private void resolutionFallback(JSONObject event, String message) {
        try {
            JSONObject fallback = new JSONObject(event.toString());
            fallback.remove("channelMatch");
            fallback.put("matchMessage", message);
            showDetails(fallback);
        } catch (JSONException e) {
            failed();
        }
    }

    /**
     * Replaces the results with an error message and a retry button. The status line is left for
     * the caller to set.
     */
    void failed() {
        if (released) return;
        results.removeAllViews();
        Ui.add(results, Ui.text(activity, "The guide is unavailable right now. Check your connection, then refresh.", 16, Ui.TEXT, false), 14);
        Ui.add(results, Ui.button(activity, "Try again", true, listener::retry), 12);
    }

    /**
     * Builds a horizontally scrolling chip row. isDay decides whether a tap changes day or sport
     * in the copied State.
     */
    private View chips(String[] labels, String[] values, String selected, boolean isDay) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout row = Ui.row(activity);
        scroll.addView(row);
        for (int index = 0; index < values.length; index++) {
            final String value = values[index];
            boolean active = value.equals(selected);
            Button chip = Ui.button(activity, labels[index], false, () -> {
                if (released) return;
                State updated = state.copy();
                // A chip tap also resets focus, page and details, as the segment buttons do.
                if (isDay) updated.day = value; else updated.sport = value;
                updated.focusId = ""; updated.page = 1; updated.detailsOpen = false;
                listener.filter(updated);
            });
            chip.setTextSize(isDay ? 14 : 12);
            chip.setTag("sports-control");
            chip.setBackground(Ui.navBackground(activity, active, false));
            chip.setTextColor(active ? Ui.CYAN : Ui.TEXT);
            chip.setContentDescription(labels[index] + (active ? ", selected" : ""));
            addControl(row, chip);
            // Posted because the chip has no size until layout. After layout the selected chip is
            // scrolled into view.
            if (active) chip.post(() -> {
                if (!released) chip.requestRectangleOnScreen(new Rect(0, 0, chip.getWidth(), chip.getHeight()), true);
            });
        }
        return scroll;
    }

    /**
     * Applies only on wide layouts, shrinking controls to 36dp tall with smaller text and padding.
     */
    private void compactControl(Button button) {
        if (wide) {
            button.setMinHeight(Ui.dp(activity, 36));
            // Buttons hold a minimum height both as a TextView and as a View, so both are lowered.
            button.setMinimumHeight(Ui.dp(activity, 36));
            button.setTextSize(12);
            button.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 4));
        }
    }

    /**
     * Adds a button to a row with a right gap and a height of 36dp on wide layouts or 48dp
     * otherwise.
     */
    private void addControl(LinearLayout row, Button button) {
        compactControl(button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, wide ? 36 : 48));
        params.rightMargin = Ui.dp(activity, 8);
        params.bottomMargin = Ui.dp(activity, wide ? 2 : 6);
        row.addView(button, params);
    }

    /**
     * Entry point for every payload. News and overview are handed off before the release check
     * because both check it themselves. Listings throws JSONException when the events array is
     * missing, so the caller must handle failures.
     */
    void render(JSONObject payload) throws Exception {
        if (state.segment.equals("news")) { renderNews(payload); return; }
        if (state.segment.equals("overview")) { renderOverview(payload); return; }
        if (released) return;
        JSONArray rawEvents = payload.optJSONArray("events");
        // A missing list counts as an error, while an empty list is shown as "no events" below.
        if (rawEvents == null) throw new JSONException("The sports guide returned no event list.");
        results.removeAllViews(); cards.clear();
        List<JSONObject> events = new ArrayList<>();
        Set<String> eventIds = new HashSet<>();
        // Only the first MAX_EVENTS entries are examined. Null entries, entries with a blank id or
        // title, and repeated ids are skipped, so each card id is unique.
        for (int index = 0; index < Math.min(rawEvents.length(), MAX_EVENTS); index++) {
            JSONObject candidate = rawEvents.optJSONObject(index);
            if (candidate != null && !candidate.optString("id").isEmpty() &&
                    !candidate.optString("title").isEmpty() && eventIds.add(candidate.optString("id")))
                events.add(candidate);
        }
        // Builds the status line. For example, day "week" with 3 events and a stale payload gives
        // "Next 7 days · 3 major events · UK time · saved schedule".
        String dayLabel = state.day.equals("tomorrow") ? "Tomorrow" : state.day.equals("week") ? "Next 7 days" : "Today";
        String statusText = dayLabel + " · " + events.size() + " major event" + (events.size() == 1 ? "" : "s") + " · UK time";
        // Compares the raw length, which includes skipped entries, as well as the host's truncated
        // flag.
        if (rawEvents.length() > MAX_EVENTS || payload.optBoolean("truncated")) statusText += " · narrow the filters for more";
        if (payload.optBoolean("stale")) statusText += " · saved schedule";
        JSONArray failedSources = payload.optJSONArray("errors");
        if (failedSources != null && failedSources.length() > 0) statusText += " · some schedule information is unavailable";
        status.setText(statusText); status.setTextColor(Ui.MUTED);
        if (events.isEmpty()) {
            // With no events and an "unavailable" status, the error panel replaces the
            // empty-selection message.
            if (payload.optString("status").equals("unavailable")) {
                status.setText("Schedule unavailable"); failed(); return;
            }
            Ui.add(results, Ui.text(activity, "No major events listed for this selection.",
                20, Ui.TEXT, true), 10);
            Ui.add(results, Ui.text(activity, "Try another day or sport. A schedule without an event is not a claim that no sport is taking place.",
                14, Ui.MUTED, false), 18);
            return;
        }
        // The hero is the first live event, else the first featured one, else the first event. It
        // stays in its group as well.
        JSONObject hero = null;
        for (JSONObject event : events) if (event.optString("status").equals("live")) { hero = event; break; }
        if (hero == null) for (JSONObject event : events) if (event.optBoolean("featured")) { hero = event; break; }
        if (hero == null) hero = events.get(0);
        Ui.add(results, hero(hero), 24);

        // Groups keep the order in which their competitions first appear. A blank competition
        // falls back to the sport label, so unlabelled football events are grouped under
        // "Football".
        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject event : events) {
            String group = label(event.optString("competition"), 100);
            if (group.isEmpty()) group = sportLabel(event.optString("sport"));
            List<JSONObject> items = groups.get(group);
            if (items == null) { items = new ArrayList<>(); groups.put(group, items); }
            items.add(event);
        }
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            LinearLayout heading = Ui.row(activity);
            View rail = new View(activity);
            rail.setBackgroundColor(Ui.CYAN);
            LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(Ui.dp(activity, 3), Ui.dp(activity, 22));
            railParams.rightMargin = Ui.dp(activity, 10); heading.addView(rail, railParams);
            heading.addView(Ui.text(activity, group.getKey(), wide ? 19 : 17, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            heading.addView(Ui.text(activity, String.valueOf(group.getValue().size()), 12, Ui.MUTED, false));
            Ui.add(results, heading, 12);
            // Two columns are used only on wide layouts at 1000dp or more; otherwise one.
            int columns = wide && activity.getResources().getConfiguration().screenWidthDp >= 1000 ? 2 : 1;
            LinearLayout row = null; int column = 0;
            for (JSONObject event : group.getValue()) {
                // A new row starts at every multiple of columns. With 3 events in 2 columns the
                // rows are [a, b] and [c, spacer].
                if (column % columns == 0) {
                    row = Ui.row(activity); row.setGravity(Gravity.TOP); row.setClipChildren(false);
                    Ui.add(results, row, 12);
                }
                View card = eventCard(event);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // Only the left card of a two-column row gets the gap.
                if (column % columns == 0 && columns > 1) params.rightMargin = Ui.dp(activity, 12);
                row.addView(card, params); cards.put(event.optString("id"), card); column++;
            }
            // A blank weighted view fills the empty half, so an odd last card keeps half width
            // instead of stretching.
            if (columns > 1 && column % columns != 0) row.addView(new View(activity),
                new LinearLayout.LayoutParams(0, 1, 1));
            Ui.add(results, new View(activity), 10);
        }
        // After layout, the card for focusId is scrolled into view and focused. Otherwise the
        // first card gets focus through focusFirst.
        View focus = cards.get(state.focusId);
        if (focus != null) focus.post(() -> {
            if (released || !focus.isAttachedToWindow()) return;
            focus.requestRectangleOnScreen(new Rect(0, 0, focus.getWidth(), focus.getHeight()), true);
            focus.requestFocus();
        });
        else if (!cards.isEmpty()) focusFirst(cards.values().iterator().next());
        // Reopens the details dialog that was open before the re-render, if its event is still
        // listed.
        if (state.detailsOpen && !state.focusId.isEmpty()) for (JSONObject event : events)
            if (event.optString("id").equals(state.focusId)) { showDetails(event); break; }
    }

    /**
     * Renders the news segment. It throws when the articles array is missing.
     */
    private void renderNews(JSONObject payload) throws Exception {
        if (released) return;
        JSONArray items = payload.optJSONArray("articles");
        if (items == null) throw new JSONException("The news guide returned no story list.");
        results.removeAllViews(); cards.clear();
        // The page reported by the host is written into the shared State, never below 1.
        state.page = Math.max(1, payload.optInt("page", state.page));
        // The headline count is taken from the raw array length, capped at 40.
        String newsStatus = "Sports desk · " + Math.min(items.length(), 40) + " headline" +
            (items.length() == 1 ? "" : "s") + " · page " + state.page;
        if (payload.optBoolean("stale")) newsStatus += " · saved headlines";
        JSONArray failedSources = payload.optJSONArray("errors");
        if (failedSources != null && failedSources.length() > 0) newsStatus += " · some publishers are unavailable";
        status.setText(newsStatus); status.setTextColor(Ui.MUTED);
        if (items.length() == 0) {
            Ui.add(results, Ui.text(activity, payload.optString("status").equals("unavailable")
                ? "The sports desk is unavailable right now." : "No recent stories for this sport.", 20, Ui.TEXT, true), 12);
            Ui.add(results, Ui.text(activity, "Choose another sport or refresh the sports desk.", 14, Ui.MUTED, false), 18);
            return;
        }
        int columns = wide && activity.getResources().getConfiguration().screenWidthDp >= 1000 ? 2 : 1;
        LinearLayout row = null;
        int rendered = 0;
        // Up to 40 entries are shown. Entries without an id or title are skipped, and rendered
        // counts only the cards actually added, so the column layout stays dense.
        for (int index = 0; index < Math.min(40, items.length()); index++) {
            JSONObject story = items.optJSONObject(index);
            if (story == null || story.optString("id").isEmpty() || story.optString("title").isEmpty()) continue;
            if (rendered % columns == 0) {
                row = Ui.row(activity); row.setGravity(Gravity.TOP); row.setClipChildren(false);
                Ui.add(results, row, 13);
            }
            LinearLayout card = Ui.column(activity);
            Ui.pad(card, 20); card.setMinimumHeight(Ui.dp(activity, 205));
            // The entry at array position 0 gets its own background, which marks the lead story.
            card.setBackground(Ui.surfaceStates(activity,
                index == 0 ? Color.argb(238, 13, 51, 60) : Color.argb(224, 17, 32, 49), 8));
            card.setFocusable(true); card.setClickable(true);
            Ui.add(card, Ui.text(activity, label(story.optString("source"), 90) + "  /  " +
                sportLabel(story.optString("sport")), 11, Ui.CYAN, true), 12);
            TextView title = Ui.text(activity, label(story.optString("title"), 220), wide ? 21 : 19, Ui.TEXT, true);
            title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); Ui.add(card, title, 12);
            String summary = label(story.optString("summary"), 500);
            if (!summary.isEmpty()) {
                TextView body = Ui.text(activity, summary, 13, Ui.MUTED, false);
                body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END); Ui.add(card, body, 14);
            }
            Ui.add(card, Ui.text(activity, published(story) + "    READ STORY  ›", 11, Ui.AMBER, true), 0);
            card.setContentDescription(label(story.optString("title"), 220) + ". " +
                label(story.optString("source"), 90) + ". Open story preview.");
            // Focus records the story id in the shared State and raises the card by 3dp.
            card.setOnFocusChangeListener((view, focused) -> {
                if (focused) state.focusId = story.optString("id");
                view.setElevation(focused ? Ui.dp(activity, 3) : 0);
            });
            // Both card actions open the story preview.
            PosterViews.actions(card, () -> showStory(story), () -> showStory(story));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (rendered % columns == 0 && columns > 1) params.rightMargin = Ui.dp(activity, 12);
            row.addView(card, params); cards.put(story.optString("id"), card); rendered++;
        }
        // Pads an odd last row, as in the listings grid.
        if (columns > 1 && rendered % columns != 0 && row != null)
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Previous appears on page 2 and later. Next appears only when the host reports more. Both
        // go through newsPage.
        if (state.page > 1 || payload.optBoolean("hasMore")) {
            LinearLayout pagination = Ui.row(activity);
            if (state.page > 1)
                Ui.addButton(pagination, Ui.button(activity, "‹ Previous", false, () -> newsPage(state.page - 1)));
            if (payload.optBoolean("hasMore"))
                Ui.addButton(pagination, Ui.button(activity, "Next ›", true, () -> newsPage(state.page + 1)));
            Ui.add(results, pagination, 16);
        }
        // Restores focus in the same way as the listings render.
        View focus = cards.get(state.focusId);
        if (focus != null) focus.post(() -> {
            if (released || !focus.isAttachedToWindow()) return;
            focus.requestRectangleOnScreen(new Rect(0, 0, focus.getWidth(), focus.getHeight()), true);
            focus.requestFocus();
        });
        else if (!cards.isEmpty()) focusFirst(cards.values().iterator().next());
        // Reopens the story that was open before the re-render.
        if (state.detailsOpen) for (int index = 0; index < Math.min(40, items.length()); index++) {
            JSONObject story = items.optJSONObject(index);
            if (story != null && story.optString("id").equals(state.focusId)) { showStory(story); break; }
        }
    }

    /**
     * Renders the sport dashboard. Sections are added in this order: competition picker, title,
     * subtitle, next event, up to three standings tables, calendar, last result, then up to four
     * articles.
     */
    private void renderOverview(JSONObject payload) throws Exception {
        if (released) return;
        results.removeAllViews(); cards.clear();
        String title = label(payload.optString("title"), 150);
        // Falls back to a title based on the sport when the payload has none.
        if (title.isEmpty()) title = state.sport.equals("motorsport") ? "Formula 1 dashboard" : "Football dashboard";
        JSONArray leagues = payload.optJSONArray("competitions");
        // The competition picker appears only for football with more than one competition.
        if (state.sport.equals("football") && leagues != null && leagues.length() > 1) {
            List<String> ids = new ArrayList<>(); List<String> names = new ArrayList<>();
            for (int index = 0; index < Math.min(20, leagues.length()); index++) {
                JSONObject item = leagues.optJSONObject(index);
                // Ids must be 1 to 48 lowercase letters, digits or hyphens. The first 20 entries
                // are checked, and ids and names stay parallel by index.
                if (item == null || !item.optString("id").matches("[a-z0-9-]{1,48}")) continue;
                ids.add(item.optString("id")); names.add(label(item.optString("name"), 90));
            }
            if (ids.size() > 1) {
                // Shows the current competition's name. If state.competition is not among the ids,
                // the button reads "Choose competition".
                int current = ids.indexOf(state.competition);
                Ui.add(results, Ui.button(activity, (current < 0 ? "Choose competition" : names.get(current)) + "  ▾", false, () -> {
                    if (released) return;
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Football competition")
                        .setItems(names.toArray(new String[0]), (dialogInterface, selected) -> {
                            if (released) return;
                            State updated = state.copy();
                            updated.competition = ids.get(selected); updated.focusId = ""; updated.detailsOpen = false;
                            listener.filter(updated);
                        }).setNegativeButton("Cancel", null).create();
                    // The competition chooser shares the picker field, so release closes it.
                    picker = dialog;
                    dialog.setOnDismissListener(dismissed -> { if (picker == dialog) picker = null; });
                    dialog.show();
                }), 16);
            }
        }
        Ui.add(results, Ui.text(activity, title, wide ? 28 : 24, Ui.TEXT, true), 12);
        String subtitle = label(payload.optString("subtitle"), 200);
        if (!subtitle.isEmpty()) Ui.add(results, Ui.text(activity, subtitle, 14, Ui.MUTED, false), 18);
        // An unavailable dashboard stops after the title and offers a jump to listings.
        boolean unavailable = payload.optString("status").equals("unavailable");
        if (unavailable) {
            status.setText("Dashboard unavailable");
            Ui.add(results, Ui.text(activity, "This dashboard is unavailable right now. Refresh to try again, or open Listings for the major-event schedule.", 16, Ui.MUTED, false), 18);
            Ui.add(results, Ui.button(activity, "Open event listings  ›", true, () -> {
                State updated = state.copy();
                updated.segment = "listings"; updated.detailsOpen = false; updated.focusId = "";
                listener.filter(updated);
            }), 14);
            return;
        }
        // Status reads, for example, "Football overview · saved data" for a stale football
        // payload.
        status.setText(sportLabel(state.sport) + " overview" + (payload.optBoolean("stale") ? " · saved data" : ""));
        status.setTextColor(Ui.MUTED);
        JSONObject next = payload.optJSONObject("nextEvent");
        JSONObject hero = null;
        // The next event is shown as a hero built from a copy. Missing sport and competition
        // values are filled from state and the dashboard title.
        if (next != null && !next.optString("title").isEmpty()) {
            hero = new JSONObject(next.toString());
            if (hero.optString("sport").isEmpty()) hero.put("sport", state.sport);
            if (hero.optString("competition").isEmpty()) hero.put("competition", title);
            // A missing id is built from the filters and the start time. For example, football,
            // premier and a start of 0 give "overview:football:premier:0". This keeps the id
            // stable so focusId can reopen its details after a re-render.
            if (hero.optString("id").isEmpty())
                hero.put("id", "overview:" + state.sport + ":" + state.competition + ":" + hero.optLong("start"));
            Ui.add(results, Ui.text(activity, "NEXT HEADLINE EVENT", 11, Ui.CYAN, true), 10);
            Ui.add(results, hero(hero), 24);
        }
        JSONArray tables = payload.optJSONArray("standings");
        // Tables without columns or rows are skipped. Each table scrolls sideways in its own
        // focusable container.
        if (tables != null) for (int index = 0; index < Math.min(3, tables.length()); index++) {
            JSONObject table = tables.optJSONObject(index);
            if (table == null) continue;
            JSONArray columns = table.optJSONArray("columns"); JSONArray tableRows = table.optJSONArray("rows");
            if (columns == null || tableRows == null || columns.length() == 0 || tableRows.length() == 0) continue;
            Ui.add(results, Ui.text(activity, label(table.optString("title", "Standings"), 100), 20, Ui.TEXT, true), 12);
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(true); scroll.setFocusable(true);
            scroll.setBackground(Ui.surfaceStates(activity, Color.argb(220, 15, 30, 46), 8));
            LinearLayout box = Ui.column(activity); Ui.pad(box, 12); scroll.addView(box);
            // The header row passes columns as its values, so the cells show the column names.
            addTableRow(box, columns, columns, true, 0);
            // Up to 24 data rows are shown. Non-array rows are skipped, but the row index still
            // advances, so striping follows array positions.
            for (int rowIndex = 0; rowIndex < Math.min(24, tableRows.length()); rowIndex++) {
                JSONArray row = tableRows.optJSONArray(rowIndex); if (row != null) addTableRow(box, columns, row, false, rowIndex);
            }
            Ui.add(results, scroll, 23);
            Ui.add(results, Ui.text(activity, "Use left/right to scroll the table.", 11, Ui.MUTED, false), 16);
        }
        JSONArray calendar = payload.optJSONArray("calendar");
        if (calendar != null && calendar.length() > 0) {
            Ui.add(results, Ui.text(activity, "Calendar", 20, Ui.TEXT, true), 13);
            // Each calendar entry shows its title plus its schedule and, when present, a status
            // label.
            for (int index = 0; index < Math.min(24, calendar.length()); index++) {
                JSONObject item = calendar.optJSONObject(index); if (item == null) continue;
                LinearLayout row = Ui.column(activity); Ui.pad(row, 14);
                row.setBackground(Ui.shape(activity, Color.argb(220, 17, 32, 49), 0, 0, 6));
                Ui.add(row, Ui.text(activity, label(item.optString("title"), 160), 15, Ui.TEXT, true), 7);
                Ui.add(row, Ui.text(activity, schedule(item) + (item.optString("status").isEmpty()
                    ? "" : "  ·  " + statusLabel(item)), 12, Ui.MUTED, false), 0);
                Ui.add(results, row, 9);
            }
        }
        // Last-result lines that are blank after cleaning are skipped.
        JSONObject result = payload.optJSONObject("lastResult");
        if (result != null) {
            Ui.add(results, Ui.text(activity, label(result.optString("title", "Last result"), 140), 20, Ui.TEXT, true), 12);
            JSONArray lines = result.optJSONArray("lines");
            if (lines != null) for (int index = 0; index < Math.min(24, lines.length()); index++) {
                String line = label(lines.optString(index), 200); if (!line.isEmpty())
                    Ui.add(results, Ui.text(activity, line, 14, Ui.MUTED, false), 8);
            }
        }
        JSONArray articles = payload.optJSONArray("articles");
        if (articles != null && articles.length() > 0) {
            Ui.add(results, Ui.text(activity, "From the sports desk", 20, Ui.TEXT, true), 15);
            // Up to four article titles become buttons that open the story preview.
            for (int index = 0; index < Math.min(4, articles.length()); index++) {
                JSONObject article = articles.optJSONObject(index);
                if (article == null || article.optString("title").isEmpty()) continue;
                Ui.add(results, Ui.button(activity, label(article.optString("title"), 180) + "  ›", false, () -> showStory(article)), 10);
            }
        }
        // Reopens the next-event details only if that hero is still the focused item.
        if (state.detailsOpen && hero != null && state.focusId.equals(hero.optString("id"))) showDetails(hero);
    }

    /**
     * Adds one row of up to 12 cells. Column names containing team, driver, club or constructor
     * get 185dp; otherwise the first column gets 60dp and the rest 76dp. For example, ["Pos",
     * "Team", "P"] gives widths of 60, 185 and 76.
     */
    private void addTableRow(LinearLayout box, JSONArray columns, JSONArray values, boolean head, int row) {
        LinearLayout line = Ui.row(activity);
        // Data rows at even positions, starting with the first, get a darker stripe. The header
        // never does.
        if (!head && row % 2 == 0) line.setBackgroundColor(Color.argb(90, 26, 47, 66));
        for (int index = 0; index < Math.min(12, columns.length()); index++) {
            String column = columns.optString(index).toLowerCase(Locale.ROOT);
            int width = column.contains("team") || column.contains("driver") || column.contains("club") ||
                column.contains("constructor") ? 185 : index == 0 ? 60 : 76;
            TextView cell = Ui.text(activity, label(values.optString(index), 100), head ? 11 : 13,
                head ? Ui.CYAN : Ui.TEXT, head);
            cell.setMaxLines(2); cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(Ui.dp(activity, 9), Ui.dp(activity, 11), Ui.dp(activity, 9), Ui.dp(activity, 11));
            line.addView(cell, new LinearLayout.LayoutParams(Ui.dp(activity, width),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        box.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Requests another news page through filter, never below page 1, with focus and details reset.
     */
    private void newsPage(int page) {
        if (released) return;
        State updated = state.copy();
        updated.page = Math.max(1, page);
        updated.focusId = "";
        updated.detailsOpen = false;
        listener.filter(updated);
    }

    /**
     * Opens the story preview, replacing any details dialog. It records focus and detailsOpen so a
     * re-render reopens it.
     */
    private void showStory(JSONObject story) {
        if (released) return;
        if (details != null) details.dismiss();
        state.focusId = story.optString("id"); state.detailsOpen = true;
        LinearLayout body = Ui.column(activity); Ui.pad(body, 23);
        Ui.add(body, Ui.text(activity, label(story.optString("source"), 90) + "  ·  " + published(story),
            12, Ui.CYAN, true), 17);
        Ui.add(body, Ui.text(activity, label(story.optString("title"), 220), wide ? 27 : 23, Ui.TEXT, true), 19);
        String summary = label(story.optString("summary"), 500);
        Ui.add(body, Ui.text(activity, summary.isEmpty() ? "Open the original publisher for this story." : summary,
            16, Ui.TEXT, false), 22);
        Ui.add(body, Ui.text(activity, "Publisher summary. The full article may require the publisher's subscription. Your LumaDock sign-in is not shared with the browser.",
            12, Ui.MUTED, false), 18);
        // NetSecurity.https is treated as throwing for links it rejects. Only a link that passes
        // gets the read button.
        String readUrl = story.optString("readUrl");
        Button read = null;
        try {
            NetSecurity.https(readUrl);
            read = Ui.button(activity, "Read original article  ↗", true, () -> {
                if (!released) listener.readOriginal(readUrl);
            });
            Ui.add(body, read, 10);
        } catch (Exception invalidLink) {
            // Links that fail the HTTPS check get no browser action.
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Sports news").setView(Ui.scroll(activity, body))
            .setNegativeButton("Back to headlines", null).create();
        // This dialog becomes the tracked details dialog, so release and other dialogs can close
        // it.
        details = dialog;
        // Closing clears detailsOpen and refocuses the story's card. The identity check skips this
        // when another dialog has already replaced it.
        dialog.setOnDismissListener(dismissed -> {
            if (details == dialog) {
                details = null; state.detailsOpen = false;
                View card = cards.get(state.focusId);
                if (!released && card != null) card.post(card::requestFocus);
            }
        });
        dialog.show();
        // Width is the smaller of 800dp (wide) or 520dp and the screen width minus 30. For
        // example, a 540dp screen gives 510dp.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(Ui.dp(activity,
            Math.min(wide ? 800 : 520, activity.getResources().getConfiguration().screenWidthDp - 30)),
            WindowManager.LayoutParams.WRAP_CONTENT);
        // Focus goes to the read button when one exists.
        if (read != null) read.requestFocus();
    }

    /**
     * The publication time is in epoch seconds, multiplied by 1000 for Date, and is shown in UK
     * time with the device's date style.
     */
    private static String published(JSONObject story) {
        long published = story.optLong("published");
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        // Zero or a negative value, which also covers a missing field, gives the unavailable text.
        return published > 0 ? format.format(new Date(published * 1000L)) + " UK"
            : "Publication time unavailable";
    }

    /**
     * Builds the large feature card: artwork chosen by sport under a darkening scrim, text on the
     * left and, on wide layouts, a drawn sport mark on the right.
     */
    private View hero(JSONObject event) {
        FrameLayout card = new FrameLayout(activity);
        ImageView artwork = new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The sport string picks the artwork; sports without their own art share the general
        // background.
        ARTWORK.load(activity, artwork, event.optString("sport"));
        card.addView(artwork, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = Ui.row(activity); Ui.pad(content, wide ? 24 : 19);
        content.setMinimumHeight(Ui.dp(activity, wide ? 206 : 190));
        // The scrim runs from nearly opaque on the left to faint on the right, so the text stays
        // readable over the artwork.
        GradientDrawable scrim = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Color.argb(243, 7, 22, 36), Color.argb(222, 7, 24, 38),
                Color.argb(92, 7, 22, 36)});
        scrim.setCornerRadius(Ui.dp(activity, 10)); content.setBackground(scrim);

        LinearLayout copy = Ui.column(activity);
        Ui.add(copy, Ui.text(activity, event.optBoolean("featured")
            ? "IN THE SPOTLIGHT" : "ON THE MAJOR-EVENT GUIDE", 11, Ui.CYAN, true), 12);
        Ui.add(copy, Ui.text(activity, label(event.optString("competition"), 100), 12, Ui.AMBER, true), 8);
        TextView title = Ui.text(activity, label(event.optString("title"), 180), wide ? 29 : 23, Ui.TEXT, true);
        title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(copy, title, 12);
        Ui.add(copy, Ui.text(activity, schedule(event) + "  ·  " + statusLabel(event),
            13, statusColor(event), true), 14);
        // Up to two broadcasters are shown, joined with dots.
        List<String> broadcasters = broadcasters(event);
        if (!broadcasters.isEmpty()) Ui.add(copy, Ui.text(activity,
            TextUtils.join("  ·  ", broadcasters.subList(0, Math.min(2, broadcasters.size()))), 12, Ui.MUTED, false), 14);

        LinearLayout actions = Ui.row(activity);
        // The open button and a click on the card start the channel handshake; Details and a long
        // press show the event details.
        Button open = Ui.button(activity, "▶  Open live channel", true, () -> openEvent(event));
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0,
            Ui.dp(activity, 48), 1);
        openParams.rightMargin = Ui.dp(activity, 8); actions.addView(open, openParams);
        actions.addView(Ui.button(activity, "Details", false, () -> showDetails(event)),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 48)));
        Ui.add(copy, actions, 0);
        content.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The decorative mark appears only on wide layouts.
        if (wide) {
            SportMark mark = new SportMark(activity, event.optString("sport"));
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 160), Ui.dp(activity, 150)); markParams.leftMargin = Ui.dp(activity, 24);
            content.addView(mark, markParams);
        }
        card.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        card.setOnClickListener(view -> openEvent(event)); card.setOnLongClickListener(view -> {
            showDetails(event); return true;
        });
        return card;
    }

    /**
     * Builds a grid card with the schedule, status, title and up to two broadcasters. Its first
     * action opens the channel and its second shows details.
     */
    private View eventCard(JSONObject event) {
        LinearLayout card = Ui.column(activity);
        Ui.pad(card, 17); card.setMinimumHeight(Ui.dp(activity, 160));
        card.setBackground(Ui.surfaceStates(activity, Color.argb(222, 17, 32, 49), 8));
        card.setFocusable(true); card.setClickable(true); card.setClipChildren(false);
        LinearLayout header = Ui.row(activity);
        header.addView(Ui.text(activity, schedule(event), 12, Ui.MUTED, true),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(Ui.text(activity, statusLabel(event), 10, statusColor(event), true));
        Ui.add(card, header, 12);
        TextView title = Ui.text(activity, label(event.optString("title"), 180),
            wide ? 18 : 17, Ui.TEXT, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); Ui.add(card, title, 11);
        // With no broadcasters the subtitle points to the details, and the action hint says
        // channel options instead of open.
        List<String> broadcasters = broadcasters(event);
        String subtitle = broadcasters.isEmpty() ? "Broadcast details inside"
            : TextUtils.join("  ·  ", broadcasters.subList(0, Math.min(2, broadcasters.size())));
        TextView broadcaster = Ui.text(activity, subtitle, 12, Ui.MUTED, false);
        broadcaster.setMaxLines(1); broadcaster.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(card, broadcaster, 10);
        Ui.add(card, Ui.text(activity, broadcasters(event).isEmpty()
            ? "CHANNEL OPTIONS  ›" : "▶  OPEN LIVE CHANNEL  ›", 10, Ui.CYAN, true), 0);
        card.setContentDescription(label(event.optString("title"), 180) + ". " +
            schedule(event) + ". " + statusLabel(event) +
            ". Open live channel. Hold OK for event details.");
        // Focus stores the event id in the shared State without a filter call, so the next render
        // restores it, and raises the card by 3dp.
        card.setOnFocusChangeListener((view, focused) -> {
            if (focused) state.focusId = event.optString("id");
            view.setElevation(focused ? Ui.dp(activity, 3) : 0);
        });
        PosterViews.actions(card, () -> openEvent(event), () -> showDetails(event));
        return card;
    }

    /**
     * Opens the event details dialog, replacing any other, and marks it open in State so a
     * re-render reopens it.
     */
    private void showDetails(JSONObject event) {
        if (released) return;
        if (details != null) details.dismiss();
        state.focusId = event.optString("id");
        state.detailsOpen = true;

        LinearLayout body = Ui.column(activity); Ui.pad(body, 22);
        Ui.add(body, Ui.text(activity, sportLabel(event.optString("sport")) + "  /  " +
            label(event.optString("competition"), 100), 12, Ui.CYAN, true), 12);
        Ui.add(body, Ui.text(activity, label(event.optString("title"), 180),
            wide ? 27 : 23, Ui.TEXT, true), 12);
        Ui.add(body, Ui.text(activity, schedule(event) + "  ·  " + statusLabel(event),
            15, statusColor(event), true), 20);
        // Filled only on fallback copies made by resolutionFallback, to explain why no channel
        // opened.
        String matchMessage = label(event.optString("matchMessage"), 220);
        if (!matchMessage.isEmpty()) Ui.add(body, Ui.text(activity, matchMessage, 15, Ui.AMBER, false), 18);
        for (String field : new String[]{"venue", "round"}) {
            String value = label(event.optString(field), 140);
            if (!value.isEmpty()) Ui.add(body, Ui.text(activity, value, 14, Ui.MUTED, false), 10);
        }
        Ui.add(body, Ui.text(activity, "BROADCASTERS", 11, Ui.AMBER, true), 11);
        List<String> broadcasters = broadcasters(event);
        if (broadcasters.isEmpty()) {
            Ui.add(body, Ui.text(activity, "Broadcast details are not listed for this event.",
                14, Ui.MUTED, false), 16);
        } else {
            for (String broadcaster : broadcasters)
                Ui.add(body, Ui.text(activity, "•  " + broadcaster, 15, Ui.TEXT, false), 9);
        }
        Ui.add(body, Ui.text(activity, "Guide listings do not guarantee that a channel is included in your own provider package.",
            12, Ui.MUTED, false), 20);

        // With a verified channelMatch the main button opens the channel. Otherwise it searches
        // the library.
        JSONObject verifiedMatch = verifiedMatch(event);
        Button primary;
        if (verifiedMatch != null) {
            Ui.add(body, Ui.text(activity, "Matched in your library: " +
                label(verifiedMatch.optString("title"), 100), 13, Ui.CYAN, false), 12);
            primary = Ui.button(activity, "▶  Open live channel", true, () -> openEvent(event));
        } else {
            primary = Ui.button(activity, "Find channel in my library  ›", true, () -> {
                // With zero or one broadcaster the search uses searchQuery. With two or more, a
                // chooser lets the user pick which broadcaster to search for.
                if (broadcasters.size() < 2) {
                    findChannel(searchQuery(event));
                    return;
                }
                // The broadcaster chooser shares the picker field like the other choosers.
                AlertDialog chooser = new AlertDialog.Builder(activity)
                    .setTitle("Find a broadcaster in your library")
                    .setItems(broadcasters.toArray(new String[0]), (dialogInterface, index) ->
                        findChannel(broadcasters.get(index)))
                    .setNegativeButton("Cancel", null).create();
                picker = chooser;
                chooser.setOnDismissListener(dismissed -> { if (picker == chooser) picker = null; });
                chooser.show();
            });
        }
        Ui.add(body, primary, 8);

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Sports guide").setView(Ui.scroll(activity, body))
            .setNegativeButton("Back to guide", null).create();
        // The dismiss listener below follows the same identity rule as the story dialog.
        details = dialog;
        dialog.setOnDismissListener(dismissed -> {
            if (details == dialog) {
                details = null;
                state.detailsOpen = false;
                View card = cards.get(state.focusId);
                if (!released && card != null) card.post(card::requestFocus);
            }
        });
        dialog.show();
        // Width is capped at 760dp on wide layouts or 520dp otherwise, and at the screen width
        // minus 30.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(Ui.dp(activity,
            Math.min(wide ? 760 : 520, activity.getResources().getConfiguration().screenWidthDp - 30)),
            WindowManager.LayoutParams.WRAP_CONTENT);
        // Focus starts on the main action.
        primary.requestFocus();
    }

    /**
     * A channel counts only if verified is exactly Boolean true (so a string "true" fails), kind
     * is "live", and sourceId and id are non-empty. A null channel fails.
     */
    private static boolean validChannel(JSONObject channel) {
        return channel != null && Boolean.TRUE.equals(channel.opt("verified")) &&
            channel.optString("kind").equals("live") && !channel.optString("sourceId").isEmpty() &&
            !channel.optString("id").isEmpty();
    }

    /**
     * Returns the event's channelMatch only when it passes validChannel.
     */
    private static JSONObject verifiedMatch(JSONObject event) {
        JSONObject match = event.optJSONObject("channelMatch");
        return validChannel(match) ? match : null;
    }

    /**
     * Clears detailsOpen before closing the dialog, so a re-render does not reopen details once
     * the search has run.
     */
    private void findChannel(String query) {
        if (released) return;
        state.detailsOpen = false;
        if (details != null) details.dismiss();
        if (!released) listener.findChannel(query);
    }

    /**
     * Reads up to 16 broadcaster entries, each either an object with a name or a plain string.
     * Names are cleaned, blanks dropped and exact repeats kept once, in their original order.
     */
    private static List<String> broadcasters(JSONObject event) {
        List<String> result = new ArrayList<>();
        JSONArray values = event.optJSONArray("broadcasters");
        if (values != null) for (int index = 0; index < Math.min(16, values.length()); index++) {
            JSONObject item = values.optJSONObject(index);
            String name = label(item == null ? values.optString(index) : item.optString("name"), 90);
            if (!name.isEmpty() && !result.contains(name)) result.add(name);
        }
        return result;
    }

    /**
     * The query is chosen in order: the event's searchQuery, then the first broadcaster, then the
     * title, each cleaned to 100 characters.
     */
    private static String searchQuery(JSONObject event) {
        String query = label(event.optString("searchQuery"), 100);
        List<String> broadcasters = broadcasters(event);
        if (query.isEmpty() && !broadcasters.isEmpty()) query = broadcasters.get(0);
        if (query.isEmpty()) query = label(event.optString("title"), 100);
        return query;
    }

    /**
     * Turns untrusted text into display text. Null, blank or the literal "null" (what optString
     * gives for a JSON null on Android) become empty. Otherwise the value passes through
     * ApiClient.safeMessage, then links become "[link hidden]", control characters become spaces,
     * and the result is trimmed and cut to maximum characters.
     */
    private static String label(String value, int maximum) {
        String clean = ApiClient.safeMessage(value)
            .replaceAll("(?i)(?:https?://|www\\.)\\S+", "[link hidden]")
            .replaceAll("[\\p{Cntrl}]", " ").trim();
        // The emptiness test uses the raw value. A value that is only a link therefore still
        // yields "[link hidden]".
        return value == null || value.trim().isEmpty() || value.equals("null") ? "" : clean.substring(0, Math.min(maximum, clean.length()));
    }

    /**
     * Posted so it runs after layout. It only takes focus if the view is attached and current
     * focus is not on a filter control, so a chip-triggered re-render leaves focus on the chips.
     */
    private void focusFirst(View view) {
        view.post(() -> {
            View currentFocus = activity.getCurrentFocus();
            if (!released && view.isAttachedToWindow() &&
                    (currentFocus == null || !"sports-control".equals(currentFocus.getTag()))) {
                view.requestFocus();
            }
        });
    }

    /**
     * Start times are epoch seconds. Zero or missing gives "Time to be confirmed". dateOnly events
     * show the day alone. All times are shown in London time, using the device locale for names
     * and the time format.
     */
    private static String schedule(JSONObject event) {
        long seconds = event.optLong("start");
        if (seconds <= 0) return "Time to be confirmed";
        Date date = new Date(seconds * 1000L);
        TimeZone uk = TimeZone.getTimeZone("Europe/London");
        SimpleDateFormat day = new SimpleDateFormat("EEE d MMM", Locale.getDefault()); day.setTimeZone(uk);
        if (event.optBoolean("dateOnly")) return day.format(date) + " UK  ·  Time to be confirmed";
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        time.setTimeZone(uk);
        return day.format(date) + "  ·  " + time.format(date) + " UK";
    }

    /**
     * Maps the host's status to a badge. Any unknown or missing status reads "STATUS TBC".
     */
    private static String statusLabel(JSONObject event) {
        switch (event.optString("status")) {
            case "live": return "LIVE";
            case "finished": return "FINISHED";
            case "postponed": return "POSTPONED";
            case "cancelled": return "CANCELLED";
            case "upcoming": return "UPCOMING";
            case "scheduled": return "SCHEDULED";
            default: return "STATUS TBC";
        }
    }

    /**
     * Live is teal, finished is muted, postponed and cancelled are red, and everything else,
     * including unknown values, is amber.
     */
    private static int statusColor(JSONObject event) {
        switch (event.optString("status")) {
            case "live": return Ui.TEAL;
            case "finished": return Ui.MUTED;
            case "postponed":
            case "cancelled": return Ui.RED;
            default: return Ui.AMBER;
        }
    }

    /**
     * "f1" is treated as an alias of "motorsport". Unknown sports, including empty strings, read
     * "Major sport".
     */
    private static String sportLabel(String sport) {
        switch (sport) {
            case "football": return "Football";
            case "motorsport": case "f1": return "Formula 1 & motorsport";
            case "combat": return "Boxing & MMA";
            case "ppv": return "PPV";
            case "cricket": return "Cricket";
            case "golf": return "Golf";
            default: return "Major sport";
        }
    }

    /**
     * Loads the three sport artworks off the UI thread and caches the decoded bitmaps.
     */
    private static final class SportsArtwork {
        /**
         * The budget is 4 MiB, counted in bitmap bytes, keyed by drawable resource id.
         */
        private final LruCache<Integer, Bitmap> cache =
            new LruCache<Integer, Bitmap>(4 * 1024 * 1024) {
                @Override protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        /**
         * One daemon thread with a queue of two. When the queue is full, the oldest waiting decode
         * is dropped, so the most recent requests are kept.
         */
        private final ThreadPoolExecutor decoder =
            new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), runnable -> {
                    Thread thread = new Thread(runnable, "LumaDock-sports-art");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.DiscardOldestPolicy());

        /**
         * The order is: cache hit, else tag the view, wait until it is attached, decode in the
         * background, then apply on the UI thread only if the view still wants this resource.
         */
        void load(Activity activity, ImageView image, String sport) {
            // Only "football", "motorsport" and "f1" have their own artwork; any other sport uses
            // the home background.
            int resource = sport.equals("football") ? R.drawable.lumadock_sports_football
                : sport.equals("motorsport") || sport.equals("f1") ? R.drawable.lumadock_sports_racing
                : R.drawable.lumadock_bg_home;
            Bitmap cached = cache.get(resource);
            if (cached != null) {
                image.setImageBitmap(cached);
                return;
            }
            // The weak reference and the application context keep queued work from holding the
            // view or the Activity.
            WeakReference<ImageView> weak = new WeakReference<>(image);
            Context appContext = activity.getApplicationContext();
            // The tag records which resource this view expects. A slower decode for an earlier
            // request will not overwrite it.
            image.setTag(resource);
            image.post(() -> {
                ImageView target = weak.get();
                if (target == null || !target.isAttachedToWindow()) return;
                // Runs on the decoder thread. The cache is checked again because an earlier queued
                // task may have decoded the same resource.
                decoder.execute(() -> {
                    Bitmap decoded = cache.get(resource);
                    if (decoded == null) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true; bounds.inScaled = false;
                        BitmapFactory.decodeResource(appContext.getResources(), resource, bounds);
                        // Decoding bounds only reads the size. A zero size means the resource
                        // could not be read, and the load stops.
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                        BitmapFactory.Options decode = new BitmapFactory.Options();
                        decode.inScaled = false;
                        // Double the sample size until the decoded bitmap fits the size and pixel budget.
                        decode.inSampleSize = 1;
                        // For example, 3200×2000: at sample size 1 the width exceeds 1600, at 2 it
                        // is 1600×1000 but 1.6M pixels exceeds 1.2M, and at 4 it is 800×500 with
                        // 400k pixels, so the loop stops at 4.
                        while (bounds.outWidth / decode.inSampleSize > 1600 ||
                            bounds.outHeight / decode.inSampleSize > 1000 ||
                            (long) bounds.outWidth * bounds.outHeight /
                                (decode.inSampleSize * decode.inSampleSize) > 1_200_000L) {
                            decode.inSampleSize *= 2;
                        }
                        // RGB_565 uses 2 bytes per pixel, so that 800×500 bitmap takes 800,000
                        // bytes of the cache budget.
                        decode.inPreferredConfig = Bitmap.Config.RGB_565;
                        decoded = BitmapFactory.decodeResource(appContext.getResources(), resource, decode);
                        if (decoded == null) return;
                        cache.put(resource, decoded);
                    }
                    // The bitmap is applied on the view's thread, only if the view still exists,
                    // is attached and still carries this resource tag.
                    ImageView applyTarget = weak.get();
                    if (applyTarget != null) {
                        Bitmap result = decoded;
                        applyTarget.post(() -> {
                            ImageView ready = weak.get();
                            if (ready != null && ready.isAttachedToWindow() &&
                                Integer.valueOf(resource).equals(ready.getTag())) ready.setImageBitmap(result);
                        });
                    }
                });
            });
        }
    }

    /**
     * Decorative line drawing of the sport, hidden from accessibility services.
     */
    private static final class SportMark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String sport;
        SportMark(Activity activity, String sport) {
            super(activity); this.sport = sport;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Every shape is placed as a fraction of the view size, inside a frame inset 10% on each
         * side.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            paint.setColor(Color.argb(70, 94, 220, 230)); paint.setStrokeWidth(2);
            // The style is reset to stroke on every draw, because the motorsport branch switches
            // the shared paint to fill.
            paint.setStyle(Paint.Style.STROKE);
            RectF frame = new RectF(width * .10f, height * .10f, width * .90f, height * .90f);
            canvas.drawRoundRect(frame, 12, 12, paint);
            // Football draws a halfway line, a centre circle with a radius of 18% of the width,
            // and a box at each end.
            if (sport.equals("football")) {
                canvas.drawLine(width * .5f, frame.top, width * .5f, frame.bottom, paint);
                canvas.drawCircle(width * .5f, height * .5f, width * .18f, paint);
                canvas.drawRect(frame.left, height * .32f, width * .26f, height * .68f, paint);
                canvas.drawRect(width * .74f, height * .32f, frame.right, height * .68f, paint);
            } else if (sport.equals("motorsport")) {
                paint.setStyle(Paint.Style.FILL);
                // A 5×6 checkerboard fills the cells where row plus column is even, giving 15
                // squares. Cell size comes from the width in both directions, so the squares stay
                // square.
                for (int row = 0; row < 5; row++) for (int col = 0; col < 6; col++) {
                    if ((row + col) % 2 == 0) {
                        float left = width * .20f + col * width * .10f;
                        float top = height * .25f + row * width * .10f;
                        canvas.drawRect(left, top, left + width * .10f, top + width * .10f, paint);
                    }
                }
            } else if (sport.equals("golf")) {
                canvas.drawOval(new RectF(width * .20f, height * .70f, width * .80f, height * .83f), paint);
                canvas.drawLine(width * .5f, height * .20f, width * .5f, height * .75f, paint);
                Path flag = new Path(); flag.moveTo(width * .5f, height * .20f);
                flag.lineTo(width * .75f, height * .32f); flag.lineTo(width * .5f, height * .40f);
                canvas.drawPath(flag, paint);
                canvas.drawCircle(width * .30f, height * .68f, width * .035f, paint);
            } else if (sport.equals("cricket")) {
                // Three stumps at 35%, 49% and 63% of the width, with a bail across their tops and
                // a ball to the right.
                for (int index = 0; index < 3; index++) {
                    float x = width * (.35f + index * .14f);
                    canvas.drawLine(x, height * .30f, x, height * .80f, paint);
                }
                canvas.drawLine(width * .31f, height * .29f, width * .67f, height * .29f, paint);
                canvas.drawCircle(width * .78f, height * .58f, width * .065f, paint);
            } else {
                // Any other sport, including "f1", gets an inner rectangle joined to the frame
                // corners.
                canvas.drawRoundRect(new RectF(width * .22f, height * .22f,
                    width * .78f, height * .78f), 8, 8, paint);
                canvas.drawLine(frame.left, frame.top, width * .22f, height * .22f, paint);
                canvas.drawLine(frame.right, frame.top, width * .78f, height * .22f, paint);
                canvas.drawLine(frame.left, frame.bottom, width * .22f, height * .78f, paint);
                canvas.drawLine(frame.right, frame.bottom, width * .78f, height * .78f, paint);
            }
        }
    }
}
