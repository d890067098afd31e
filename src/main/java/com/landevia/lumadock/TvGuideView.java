/*
 * Fetches one page of channels from /api/guide on the io executor and renders the reply on the
 * main handler, where a revision counter drops any reply that a newer request or release has
 * overtaken. Filter, paging and time-shift controls change the shared GuideMemory.State, save it
 * and call load. render validates the reply, then rebuilds the time ruler, channel rows and paging
 * buttons. paint and a one-minute tick keep the now line and on-air highlighting current. Focus
 * changes record the channel and anchor time in the state, so focusSelection can put focus back in
 * the same place after each render.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Programme guide screen: a preview pane, filters and a page of channels, each row laid out as
 * GuideTimeline spans over a two-hour window. Playback is not run here; the listener plays the
 * selected channel and reports back through the preview methods. Replies and controls check
 * released and the caller's Current first, so a replaced screen is never drawn into.
 */
final class TvGuideView extends LinearLayout {
    /**
     * When valid() is false the screen is not the one in use: controls and replies do nothing, and
     * tick only reschedules itself.
     */
    interface Current { boolean valid(); }
    /**
     * Calls the guide makes outward; favourite must run done once the item has changed, and hide
     * receives the open menu dialog.
     */
    interface Listener {
        void watch(JSONObject channel);
        void favourite(JSONObject item, Runnable done);
        void hide(JSONObject item, AlertDialog parent);
        void update();
        void error(TextView target, Exception failure);
        void expandPreview();
        void stopPreview();
        void retryPreview();
        void previewInfo();
    }
    /**
     * HOURS is the requested window length and the end fallback; PAGE_SIZE is both the requested
     * page size and the divisor for the page count.
     */
    private static final int HOURS = 2, PAGE_SIZE = 12;
    /** One channel row: its spans in window order, and the programme view of each span (null for a gap). */
    private static final class Row {
        /**
         * views runs parallel to spans: views[i] belongs to spans.get(i), so paint and
         * focusSelection can index them by span position.
         */
        final JSONObject channel; final View cell; final TextView mark; final List<GuideTimeline.Span> spans; final View[] views;
        Row(JSONObject channel, View cell, TextView mark, List<GuideTimeline.Span> spans) { this.channel = channel; this.cell = cell; this.mark = mark; this.spans = spans; views = new View[spans.size()]; }
    }

    private final Activity activity; private final ApiClient api; private final ImageLoader images; private final ExecutorService io; private final Handler main;
    /**
     * state is the remembered state for this scope, read from memory; every change is followed by
     * save so it survives the view.
     */
    private final String sourceId, profileId, scope; private final GuideMemory memory; private final GuideMemory.State state;
    private final Current current; private final Listener listener; private final boolean wide;
    /**
     * The clock is synced from the panel's now in each reply; until then now() falls back to the
     * device clock.
     */
    private final GuideTimeline.Clock clock = new GuideTimeline.Clock(); private final GuideLabels labels = new GuideLabels();
    /**
     * Package-visible; it is also the target listener.error writes failures into.
     */
    final TextView status;
    private final TextView detail, previewTitle, previewLine;
    private final EditText query;
    private final Button groupButton, categoryButton, favouritesButton, fullButton, stopButton, retryButton, infoButton;
    private final FrameLayout previewHost, ruler;
    private final View nowMarker, grid;
    private final LinearLayout rows, paging;
    private final List<Row> shown = new ArrayList<>();
    /**
     * strip is the timeline width in pixels, onto which GuideTimeline.pixel maps window times.
     */
    private final int strip, rowHeight;
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending tick before another is
     * posted.
     */
    private final Runnable tick = this::tick;
    private JSONArray groups = new JSONArray(), categories = new JSONArray();
    private String previewId = "";
    private long windowStart, windowEnd;
    /**
     * revision and released are read on the io thread inside current(request); loading stays true
     * from a load request until a reply renders or fails.
     */
    private volatile int revision; private volatile boolean released; private boolean loading;
    /**
     * The chooser or menu currently open, so a new menu, fullscreen or release can dismiss it.
     */
    private AlertDialog dialog;

    TvGuideView(Activity activity, ApiClient api, ImageLoader images, ExecutorService io, Handler main, String sourceId, String profileId,
            GuideMemory memory, String scope, Current current, Listener listener) {
        super(activity);
        this.activity = activity; this.api = api; this.images = images; this.io = io; this.main = main; this.sourceId = sourceId; this.profileId = profileId;
        this.memory = memory; this.scope = scope; this.current = current; this.listener = listener; state = memory.get(scope);
        // Screens 760dp or wider get the side preview pane, logos and the wider channel column.
        int width = activity.getResources().getConfiguration().screenWidthDp; wide = width >= 760;
        int channelWidth = wide ? 170 : 96, paneWidth = wide ? 270 : 0;
        // The shell pads its root by 22dp (wide) or 14dp on each side; the strip takes what the
        // channel column and the side pane leave, with a floor of 160dp.
        strip = Ui.dp(activity, Math.max(160, width - (wide ? 44 + paneWidth + 14 : 28) - channelWidth - 6)); rowHeight = Ui.dp(activity, wide ? 50 : 48);

        // The preview pane, with its title, state and buttons, sits on the right when wide and
        // above the guide otherwise, so the channel rows keep the height.
        LinearLayout pane = wide ? Ui.column(activity) : Ui.row(activity);
        previewHost = new FrameLayout(activity); previewHost.setBackground(Ui.shape(activity, Color.BLACK, 1, Ui.SURFACE, 6));
        // The box is 270 by 151dp (16:9) when wide and 128 by 72dp otherwise.
        pane.addView(previewHost, new LayoutParams(Ui.dp(activity, wide ? paneWidth : 128), Ui.dp(activity, wide ? paneWidth * 9 / 16 : 72)));
        LinearLayout info = Ui.column(activity);
        if (wide) info.setPadding(0, Ui.dp(activity, 8), 0, 0); else info.setPadding(Ui.dp(activity, 12), 0, 0, 0);
        previewTitle = line(wide ? 17 : 14, Ui.TEXT, true); info.addView(previewTitle);
        previewLine = line(12, Ui.MUTED, false); previewLine.setMaxLines(wide ? 3 : 1); info.addView(previewLine);
        LinearLayout actions = Ui.row(activity);
        fullButton = Ui.button(activity, "Full screen", true, listener::expandPreview); Ui.addButton(actions, fullButton);
        stopButton = Ui.button(activity, "Stop", false, listener::stopPreview); Ui.addButton(actions, stopButton);
        retryButton = Ui.button(activity, "Retry", false, listener::retryPreview); Ui.addButton(actions, retryButton);
        infoButton = Ui.button(activity, "Playback info", false, listener::previewInfo); Ui.addButton(actions, infoButton);
        // Update content only reaches the listener while this screen is active.
        Ui.addButton(actions, Ui.button(activity, "Update content", false, () -> { if (active()) listener.update(); }));
        info.addView(scroller(actions));
        pane.addView(info, wide ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // guide holds the filters and rows: a column beside the pane when wide, this view itself
        // when narrow.
        LinearLayout guide = this;
        if (wide) {
            guide = Ui.column(activity); addView(guide, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            LayoutParams paneParams = new LayoutParams(Ui.dp(activity, paneWidth), LayoutParams.WRAP_CONTENT); paneParams.leftMargin = Ui.dp(activity, 14); addView(pane, paneParams);
        } else { setOrientation(VERTICAL); Ui.add(this, pane, 8); }

        LinearLayout filters = Ui.row(activity); filters.setGravity(Gravity.CENTER_VERTICAL);
        // The saved query is restored into the field, and input is capped at 200 characters.
        query = Ui.input(activity, "Search channels", false); query.setText(state.query); query.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH); query.setSingleLine(true);
        // Only the search action is handled here; other editor actions keep their default
        // behaviour.
        query.setOnEditorActionListener((field, actionId, event) -> { if (actionId != EditorInfo.IME_ACTION_SEARCH) return false; search(); return true; });
        LayoutParams queryParams = new LayoutParams(Ui.dp(activity, wide ? 220 : 160), Ui.dp(activity, 46)); queryParams.rightMargin = Ui.dp(activity, 8);
        filters.addView(query, queryParams);
        Ui.addButton(filters, Ui.button(activity, "Search", true, this::search));
        groupButton = Ui.button(activity, "", false, () -> choose(true)); Ui.addButton(filters, groupButton);
        categoryButton = Ui.button(activity, "", false, () -> choose(false)); Ui.addButton(filters, categoryButton);
        // Toggling favourites changes the result set, so paging restarts at page 1.
        favouritesButton = Ui.button(activity, "★ Favourites only", false, () -> { state.favourites = !state.favourites; state.page = 1; controls(); load(); }); Ui.addButton(filters, favouritesButton);
        // Each step moves the window by one hour; shift applies the bounds.
        Ui.addButton(filters, Ui.button(activity, "‹ Earlier", false, () -> shift(-3600)));
        // Now goes back to following the live window and drops the anchor, so focus lands on what
        // is on air.
        Ui.addButton(filters, Ui.button(activity, "Now", false, () -> { state.followNow = true; state.anchor = 0; load(); }));
        Ui.addButton(filters, Ui.button(activity, "Later ›", false, () -> shift(3600)));
        Ui.add(guide, scroller(filters), 6);
        LinearLayout lines = Ui.row(activity);
        status = line(12, Ui.MUTED, false); status.setText("Loading the guide…"); status.setMaxLines(2); lines.addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        detail = line(12, Ui.CYAN, false); detail.setText("Hold OK or Menu on a channel to favourite or hide it."); detail.setMaxLines(2);
        detail.setPadding(Ui.dp(activity, 12), 0, 0, 0); lines.addView(detail, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        Ui.add(guide, lines, 4);

        LinearLayout header = Ui.row(activity);
        header.addView(new View(activity), new LayoutParams(Ui.dp(activity, channelWidth), Ui.dp(activity, 22)));
        ruler = new FrameLayout(activity); header.addView(ruler, new LayoutParams(strip, Ui.dp(activity, 22)));
        nowMarker = new View(activity); nowMarker.setBackgroundColor(Ui.AMBER);
        Ui.add(guide, header, 2);
        rows = Ui.column(activity);
        LinearLayout list = Ui.column(activity); list.addView(rows); paging = Ui.row(activity); Ui.add(list, paging, 6);
        grid = Ui.scroll(activity, list); guide.addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Button labels and a save come first, the preview pane starts empty, and the first
        // request goes out last.
        controls(); previewCleared(); load();
    }

    private HorizontalScrollView scroller(View content) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false); scroll.addView(content);
        return scroll;
    }
    private TextView line(int size, int colour, boolean bold) {
        TextView text = Ui.text(activity, "", size, colour, bold); text.setMaxLines(1); text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }
    /**
     * Every control and reply passes this check before acting.
     */
    private boolean active() { return !released && current.valid(); }
    /** A reply counts only for the latest request while the view is still live. */
    private boolean current(int request) { return active() && request == revision; }
    /**
     * Seconds: the panel's time once synced, otherwise device time.
     */
    private long now() { return clock.ready() ? clock.now(SystemClock.elapsedRealtime()) : System.currentTimeMillis() / 1000L; }
    /** The window that follows now starts at the half hour at or before the panel's time; 0 lets the panel choose before the first sync. */
    private long liveStart() { return clock.ready() ? GuideTimeline.firstTick(now() - 1799) : 0; }
    /**
     * Writes the state back under this screen's scope.
     */
    private void save() { memory.save(scope, state); }

    private void controls() {
        // An empty group or category means no filter and reads as All.
        groupButton.setText((state.group.isEmpty() ? "All groups" : state.group) + " ▾");
        categoryButton.setText((state.category.isEmpty() ? "All categories" : state.category) + " ▾");
        favouritesButton.setBackground(Ui.navBackground(activity, state.favourites, false)); favouritesButton.setTextColor(state.favourites ? Ui.CYAN : Ui.TEXT);
        save();
    }
    private void search() { state.query = query.getText().toString().trim(); state.page = 1; save(); load(); }
    private void shift(long delta) {
        // Shifting starts from the live window when following now or when no start is saved.
        long base = state.followNow || state.start <= 0 ? liveStart() : state.start;
        // A base of 0 means the clock is not synced and there is no saved start, so there is
        // nothing to shift from.
        if (!active() || base <= 0) return;
        // The window may move a day back and a week ahead of the panel's time.
        long now = clock.ready() ? now() : base;
        // followNow is cleared, so the tick stops moving the window back to now.
        state.start = GuideTimeline.shifted(base, delta, now - 86400L, now + 7 * 86400L); state.followNow = false;
        // The anchor moves with the window, so focus keeps the same offset into it.
        if (state.anchor > 0) state.anchor = GuideTimeline.shifted(state.anchor, delta, 0, Long.MAX_VALUE);
        load();
    }
    private void choose(boolean group) {
        if (!active()) return;
        JSONArray values = group ? groups : categories; String selected = group ? state.group : state.category;
        // Entry 0 is the All choice; checked stays 0 when the current value is not among the
        // listed ones.
        List<String> names = new ArrayList<>(); names.add(group ? "All groups" : "All categories"); int checked = 0;
        for (int i = 0; i < values.length(); i++) {
            // Empty values are skipped, so they never appear as choices.
            String value = values.optString(i); if (value.isEmpty()) continue;
            names.add(value); if (value.equals(selected)) checked = names.size() - 1;
        }
        dialog = new AlertDialog.Builder(activity).setTitle(group ? "Channel group" : "Channel category").setSingleChoiceItems(names.toArray(new String[0]), checked, (d, which) -> {
            d.dismiss(); if (!active()) return;
            // Choosing entry 0 clears the filter back to "".
            String value = which == 0 ? "" : names.get(which);
            if (group) state.group = value; else state.category = value;
            state.page = 1; controls(); load();
        }).setNegativeButton("Close", null).show();
    }

    /**
     * Entry point for callers after the guide's data may have changed.
     */
    void refreshData() { load(); }
    /** A load asked for while the guide is hidden stays pending, and the next tick runs it. */
    private void load() {
        // loading is set before the active check, so a request made while hidden is remembered.
        loading = true;
        if (!active()) return;
        // Bumping revision invalidates every request still in flight; their replies fail
        // current(request).
        int request = ++revision; save();
        // A start of 0 is left out of the query so the panel picks the window.
        long start = state.followNow ? liveStart() : state.start;
        // Each user value goes through ApiClient.query before it joins the path.
        String path = "/api/guide?sourceId=" + ApiClient.query(sourceId) + "&profileId=" + ApiClient.query(profileId) + "&hours=" + HOURS
            + "&pageSize=" + PAGE_SIZE + "&page=" + state.page + (start > 0 ? "&start=" + start : "")
            + (state.query.isEmpty() ? "" : "&q=" + ApiClient.query(state.query)) + (state.group.isEmpty() ? "" : "&group=" + ApiClient.query(state.group))
            + (state.category.isEmpty() ? "" : "&category=" + ApiClient.query(state.category)) + (state.favourites ? "&favourites=1" : "");
        status.setText("Loading the guide…"); status.setTextColor(Ui.MUTED);
        io.execute(() -> {
            // A task that starts after a newer request or a release skips the network call.
            if (!current(request)) return;
            try {
                JSONObject body = api.get(path);
                // A render failure also clears loading, so the tick does not retry a reply that
                // cannot be drawn.
                main.post(() -> { if (current(request)) try { render(body); } catch (Exception e) { loading = false; listener.error(status, e); } });
            } catch (Exception e) { main.post(() -> { if (current(request)) { loading = false; listener.error(status, e); } }); }
        });
    }

    /** Everything is checked before the rows are cleared, so a bad reply leaves the last page on screen. */
    private void render(JSONObject body) throws Exception {
        JSONArray channels = body.optJSONArray("channels");
        // A missing end defaults to start plus two hours.
        long start = body.optLong("start"), end = body.optLong("end", start + HOURS * 3600L);
        if (channels == null || start <= 0 || end <= start) throw new IllegalArgumentException("The guide response has no channel list.");
        // getJSONObject is safe here because the null case was checked in the same condition.
        for (int i = 0; i < channels.length(); i++) if (channels.optJSONObject(i) == null || channels.getJSONObject(i).optString("id").isEmpty())
            throw new IllegalArgumentException("A guide channel has no identity.");
        // loading is cleared only after the reply has passed validation.
        loading = false;
        if (body.optLong("now") > 0) clock.sync(body.optLong("now"), SystemClock.elapsedRealtime());
        // The reply's start becomes the saved start, so a window the panel chose is remembered;
        // the page is kept at least 1.
        windowStart = start; windowEnd = end; state.start = start; state.page = Math.max(1, body.optInt("page", state.page));
        groups = body.optJSONArray("groups") == null ? new JSONArray() : body.getJSONArray("groups");
        categories = body.optJSONArray("categories") == null ? new JSONArray() : body.getJSONArray("categories");
        save();
        // Focus returns to the rows when it was in them (or nowhere here); filter buttons keep it.
        boolean refocus = !hasFocus() || grid.hasFocus();
        // Labels are placed every 1800 seconds from firstTick(start), stopping before end.
        ruler.removeAllViews();
        for (long tickTime = GuideTimeline.firstTick(start); tickTime < end; tickTime += 1800) {
            TextView label = Ui.text(activity, labels.time(tickTime, "HH:mm"), 11, Ui.MUTED, true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT); params.leftMargin = GuideTimeline.pixel(tickTime, start, end, strip);
            ruler.addView(label, params);
        }
        // The now marker is added after the labels so it draws over them; paint sets its position.
        ruler.addView(nowMarker, new FrameLayout.LayoutParams(Ui.dp(activity, 2), FrameLayout.LayoutParams.MATCH_PARENT));
        rows.removeAllViews(); shown.clear();
        for (int i = 0; i < channels.length(); i++) shown.add(row(channels.getJSONObject(i)));
        // Pages round up: 25 channels give (25 + 11) / 12 = 3; without total the channel count is
        // used.
        int total = Math.max(0, body.optInt("total", channels.length())), pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        status.setText(total + " channel" + (total == 1 ? "" : "s") + "  ·  " + labels.range(start, end, true) + (state.followNow ? "" : "  ·  Now returns to the current time"));
        status.setTextColor(Ui.MUTED);
        if (channels.length() == 0) Ui.add(rows, Ui.text(activity, state.query.isEmpty() && state.group.isEmpty() && state.category.isEmpty() && !state.favourites
            ? "No channels are listed for this source." : "No channels match these filters.", 16, Ui.MUTED, false), 12);
        paging.removeAllViews();
        if (state.page > 1) Ui.addButton(paging, Ui.button(activity, "‹ Previous", false, () -> { state.page--; load(); }));
        // The count shown is at least the current page, so page 4 with 25 channels reads "Page 4
        // of 4".
        if (state.page > 1 || body.optBoolean("hasMore")) Ui.addButton(paging, Ui.text(activity, "Page " + state.page + " of " + Math.max(pages, state.page), 13, Ui.MUTED, false));
        if (body.optBoolean("hasMore")) Ui.addButton(paging, Ui.button(activity, "Next ›", true, () -> { state.page++; load(); }));
        paint();
        if (refocus) focusSelection();
        // The minute tick restarts from this render.
        main.removeCallbacks(tick); main.postDelayed(tick, 60_000L);
    }

    private Row row(JSONObject channel) throws Exception {
        // The title falls back from title to name to "Channel".
        String id = channel.getString("id"), title = channel.optString("title", channel.optString("name", "Channel"));
        LinearLayout line = Ui.row(activity);
        LinearLayout cell = Ui.row(activity); cell.setGravity(Gravity.CENTER_VERTICAL); cell.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 4), 0);
        if (wide) {
            ImageView logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LayoutParams logoParams = new LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 32)); logoParams.rightMargin = Ui.dp(activity, 8); cell.addView(logo, logoParams);
            // A logo view is laid out for every wide row, but an image is loaded only when the
            // channel names one.
            if (!channel.optString("logo").isEmpty()) images.load(channel.optString("logo"), logo);
        }
        LinearLayout names = Ui.column(activity);
        TextView name = Ui.text(activity, title, wide ? 14 : 12, Ui.TEXT, true); name.setMaxLines(wide ? 1 : 2); name.setEllipsize(TextUtils.TruncateAt.END); names.addView(name);
        TextView mark = Ui.text(activity, "", 11, Ui.MUTED, false); mark.setMaxLines(1); names.addView(mark);
        cell.addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cell.setContentDescription(title + ". Select to preview, hold OK or Menu for channel options.");
        line.addView(cell, new LayoutParams(wide ? Ui.dp(activity, 170) : Ui.dp(activity, 96), rowHeight));
        JSONArray programmes = channel.optJSONArray("programmes"); if (programmes == null) programmes = new JSONArray();
        List<long[]> times = new ArrayList<>();
        // A non-object entry becomes null but keeps its index, so span.programme still points into
        // programmes.
        for (int i = 0; i < programmes.length(); i++) { JSONObject p = programmes.optJSONObject(i); times.add(p == null ? null : new long[] { p.optLong("start"), p.optLong("end") }); }
        // The spans cover the window in order, with gaps where no programme airs.
        Row row = new Row(channel, cell, mark, GuideTimeline.spans(times, windowStart, windowEnd));
        FrameLayout band = new FrameLayout(activity);
        for (int i = 0; i < row.spans.size(); i++) {
            GuideTimeline.Span span = row.spans.get(i);
            if (span.gap()) continue;
            // Only non-gap spans reach here, and each carries a programme index.
            JSONObject programme = programmes.getJSONObject(span.programme);
            long from = programme.optLong("start"), to = programme.optLong("end");
            TextView view = Ui.text(activity, programme.optString("title", "Programme") + "\n" + labels.range(from, to, true), wide ? 13 : 11, Ui.TEXT, false);
            view.setMaxLines(2); view.setEllipsize(TextUtils.TruncateAt.END); view.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 4), 0); view.setGravity(Gravity.CENTER_VERTICAL);
            // The tag keeps the programme's start and end for paint.
            view.setTag(new long[] { from, to });
            view.setContentDescription(title + ". " + programme.optString("title") + ", " + labels.range(from, to, false));
            view.setOnFocusChangeListener((v, focused) -> {
                if (!focused || released) return;
                // The anchor keeps the time the viewer is looking at, clamped into this programme,
                // so the next row and the next visit focus the programme at that time.
                state.anchor = GuideTimeline.within(span, state.anchor > 0 ? state.anchor : now()); state.channelId = id; save();
                String description = programme.optString("description");
                detail.setText(programme.optString("title") + "  ·  " + labels.range(from, to, false) + (description.isEmpty() ? "" : "  ·  " + description));
            });
            PosterViews.actions(view, () -> select(row), () -> menu(row));
            // Each block spans its pixels less a 2dp gap, and is never narrower than 1 pixel.
            int left = GuideTimeline.pixel(span.start, windowStart, windowEnd, strip), right = GuideTimeline.pixel(span.end, windowStart, windowEnd, strip);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, right - left - Ui.dp(activity, 2)), FrameLayout.LayoutParams.MATCH_PARENT); params.leftMargin = left;
            band.addView(view, params);
            row.views[i] = view;
        }
        // Focusing the name records the channel but leaves the anchor time alone.
        cell.setOnFocusChangeListener((v, focused) -> { if (focused && !released) { state.channelId = id; save(); detail.setText(title + (channel.optString("group").isEmpty() ? "" : "  ·  " + channel.optString("group"))); } });
        PosterViews.actions(cell, () -> select(row), () -> menu(row));
        line.addView(band, new LayoutParams(strip, rowHeight));
        Ui.add(rows, line, 4);
        mark(row);
        return row;
    }

    private void mark(Row row) {
        // The label shows a star, quality and group, each only when present.
        boolean favourite = row.channel.optBoolean("isFavourite");
        List<String> parts = new ArrayList<>(); if (favourite) parts.add("★");
        for (String key : new String[] { "quality", "group" }) if (!row.channel.optString(key).isEmpty()) parts.add(row.channel.optString(key));
        row.mark.setText(TextUtils.join(" · ", parts));
        row.mark.setTextColor(favourite ? Ui.AMBER : Ui.MUTED);
        // The row whose id matches previewId is drawn highlighted.
        row.cell.setBackground(Ui.navBackground(activity, row.channel.optString("id").equals(previewId), false));
    }
    /** Moves the now line and shows the programmes on air; runs after each render and every minute. */
    private void paint() {
        long now = now();
        // The marker shows only while now lies in [windowStart, windowEnd).
        nowMarker.setVisibility(now >= windowStart && now < windowEnd ? View.VISIBLE : View.GONE);
        ((FrameLayout.LayoutParams) nowMarker.getLayoutParams()).leftMargin = GuideTimeline.pixel(now, windowStart, windowEnd, strip); nowMarker.requestLayout();
        for (Row row : shown) for (View view : row.views) if (view != null) {
            long[] times = (long[]) view.getTag();
            // A programme is on air when start ≤ now < end, so one ending exactly now is not
            // highlighted.
            view.setBackground(Ui.surfaceStates(activity, times[0] <= now && now < times[1] ? Ui.DEEP_TEAL : Ui.SURFACE, 5));
        }
    }
    /** Every minute: reload when the window that follows now has moved, or when a load was dropped while hidden. */
    private void tick() {
        // Cancels any pending tick first, so a direct call from resumeFromFullscreen does not
        // leave two running.
        main.removeCallbacks(tick);
        if (released) return;
        // While hidden nothing is drawn; when active, a pending load or a moved live window
        // reloads, otherwise only paint runs.
        if (current.valid()) { if (loading || state.followNow && clock.ready() && liveStart() != windowStart) load(); else paint(); }
        // Rescheduled even while hidden, so a pending load runs once the screen is valid again.
        main.postDelayed(tick, 60_000L);
    }

    private void select(Row row) {
        if (!active()) return;
        // The chosen channel is remembered before the listener plays it.
        state.channelId = row.channel.optString("id"); save();
        listener.watch(row.channel);
    }
    private void menu(Row row) {
        if (!active()) return;
        // Only one dialog is kept open at a time.
        if (dialog != null) dialog.dismiss();
        LinearLayout body = Ui.column(activity); Ui.pad(body, 22);
        String title = row.channel.optString("title", "Channel");
        AlertDialog menu = new AlertDialog.Builder(activity).setTitle(title).setView(Ui.scroll(activity, body)).setNegativeButton("Close", null).create();
        Ui.add(body, Ui.button(activity, "▶  Preview channel", true, () -> { menu.dismiss(); select(row); }), 10);
        // A one-element array lets the click handler reach the button it belongs to.
        Button[] favourite = new Button[1];
        favourite[0] = Ui.button(activity, favouriteLabel(row.channel), false, () -> {
            if (!active()) return;
            // The favourite call sets the item's isFavourite flag before done runs.
            listener.favourite(row.channel, () -> {
                // The callback may arrive after release, when the rows are gone.
                if (released) return;
                mark(row); favourite[0].setText(favouriteLabel(row.channel));
                // In favourites-only mode a removed channel leaves the page, so the page reloads.
                if (state.favourites && !row.channel.optBoolean("isFavourite")) { menu.dismiss(); load(); }
            });
        });
        Ui.add(body, favourite[0], 10);
        // The listener gets the menu so it can work with or close it.
        Ui.add(body, Ui.button(activity, "Hide channel", false, () -> { if (active()) listener.hide(row.channel, menu); }), 0);
        // dialog is cleared only when it still refers to this menu, not one opened later.
        menu.setOnDismissListener(d -> { if (dialog == menu) dialog = null; });
        dialog = menu; menu.show();
    }
    private static String favouriteLabel(JSONObject channel) { return channel.optBoolean("isFavourite") ? "★  Remove favourite" : "☆  Add favourite"; }

    /**
     * Returns the channel step rows away on this page, or null past either end or for an id not on
     * the page.
     */
    JSONObject adjacentChannel(String id, int step) {
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).channel.optString("id").equals(id)) {
            int next = i + step;
            return next >= 0 && next < shown.size() ? shown.get(next).channel : null;
        }
        return null;
    }
    /** Focuses the remembered channel (else the first) on the programme at the anchor time, else its name. */
    void focusSelection() {
        if (released || shown.isEmpty()) return;
        Row row = shown.get(0);
        // The remembered channel wins; without a match the first row is used.
        for (Row candidate : shown) if (candidate.channel.optString("id").equals(state.channelId)) row = candidate;
        int index = GuideTimeline.at(row.spans, state.anchor > 0 ? state.anchor : now());
        // No span at that time, or a gap there, sends focus to the channel name instead.
        View target = index >= 0 && row.views[index] != null ? row.views[index] : row.cell;
        // Posted so focus is requested after layout, and skipped if the view has left the window.
        target.post(() -> { if (!released && target.isAttachedToWindow()) target.requestFocus(); });
    }
    /**
     * Fullscreen stops the minute tick and closes any open dialog.
     */
    void pauseForFullscreen() { main.removeCallbacks(tick); if (dialog != null) dialog.dismiss(); }
    /**
     * Runs a tick at once, catching up on a pending load or a moved window.
     */
    void resumeFromFullscreen() { if (!released) tick(); }
    void release() {
        // Setting released and bumping revision make every in-flight reply fail its checks.
        released = true; revision++; main.removeCallbacks(tick);
        // The dismiss listener is detached first and the field cleared here.
        if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); dialog = null; }
        // The state is saved one last time before the rows are dropped.
        save(); shown.clear();
    }

    private void preview(String title, String line, int colour, boolean ready, boolean stop, boolean retry) {
        previewTitle.setText(title); previewLine.setText(line); previewLine.setTextColor(colour);
        // ready enables full screen and playback info; stop and retry are set separately.
        fullButton.setEnabled(ready); infoButton.setEnabled(ready); stopButton.setEnabled(stop); retryButton.setEnabled(retry);
    }
    private void marks() { for (Row row : shown) mark(row); }
    void previewLoading(JSONObject channel) {
        if (released) return;
        // The previewed channel also becomes the remembered one.
        previewId = channel.optString("id"); state.channelId = previewId; save();
        // Redraws every row so only the new channel is highlighted.
        previewHost.removeAllViews(); marks();
        preview(channel.optString("title", "Channel"), "Loading preview…", Ui.MUTED, false, true, false);
    }
    void previewReady(View playerView) {
        if (released) return;
        previewHost.removeAllViews();
        // An Android view can have only one parent, so the player is detached from wherever it was
        // before.
        if (playerView.getParent() instanceof ViewGroup) ((ViewGroup) playerView.getParent()).removeView(playerView);
        previewHost.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        preview(previewTitle.getText().toString(), "Previewing. Select the channel again for full screen.", Ui.MUTED, true, true, false);
    }
    void previewState(boolean playing, boolean buffering) {
        // Playback updates also need the screen to be the valid one.
        if (released || !current.valid()) return;
        previewLine.setText(buffering ? "Buffering…" : playing ? "Previewing. Select the channel again for full screen." : "Paused");
    }
    void previewError(String message) {
        if (released) return;
        previewHost.removeAllViews();
        // After an error only Stop and Retry stay enabled.
        preview(previewTitle.getText().toString(), message, Ui.RED, false, true, true);
    }
    void previewCleared() {
        if (released) return;
        // Clearing previewId removes the row highlight when marks runs.
        previewId = ""; previewHost.removeAllViews(); marks();
        preview("Preview", "Select a channel to preview it here. Select it again for full screen.", Ui.MUTED, false, false, false);
    }
}
