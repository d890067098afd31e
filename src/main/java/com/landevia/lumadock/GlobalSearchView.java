/*
 * Builds a title search screen inside a supplied root layout: a query field, source and type
 * pickers, a letter strip, a status line and a results grid. Every control writes into the
 * caller's State object, which is kept by reference, and then calls submit. Submit either shows an
 * idle prompt or starts a search, and in both cases passes a copy of the state to Listener.search.
 * The caller answers by handing the response JSON to render, which checks every item, rebuilds the
 * grid and paging row, and moves focus to the remembered card or the first card. Page and focus
 * changes are also recorded in the same State, so a later render can restore them.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GlobalSearchView {
    /**
     * Search settings shared between the view and its caller; copy returns a separate snapshot, so
     * a value passed to the listener does not change when the view edits the state later.
     */
    static final class State {
        /**
         * An empty sourceId, kind or letter means no filter; focusId holds the key of the last
         * focused card, in the form built in render.
         */
        String query = "", sourceId = "", kind = "", letter = "", focusId = "";
        int page = 1;
        boolean submitted;
        State copy() {
            State s = new State();
            s.query = query; s.sourceId = sourceId; s.kind = kind; s.letter = letter; s.focusId = focusId;
            s.page = page; s.submitted = submitted;
            return s;
        }
    }
    interface Listener {
        void search(State state);
        void open(JSONObject item, String sourceId);
        void favourite(JSONObject item, String sourceId);
        boolean isFavourite(JSONObject item);
    }
    interface LetterListener { void accept(String letter); }
    private final Activity activity;
    private final JSONArray sources;
    private final State state;
    private final boolean wide;
    private final ArtAssets artwork;
    private final ImageLoader images;
    private final Listener listener;
    private final EditText query;
    private final Button sourceButton, kindButton;
    private final LinearLayout alphabetHost, results;
    /**
     * Package-visible, so other classes in the package can read or change the status line.
     */
    final TextView status;
    GlobalSearchView(Activity activity, LinearLayout root, JSONArray sources, State state, boolean wide, ArtAssets artwork, ImageLoader images, Listener listener) {
        // A null source list becomes empty, so sourceName and chooseSource can iterate without
        // null checks; state is stored, not copied, so the caller sees every change this view
        // makes.
        this.activity = activity; this.sources = sources == null ? new JSONArray() : sources; this.state = state; this.wide = wide; this.artwork = artwork; this.images = images; this.listener = listener;
        LinearLayout panel = Ui.column(activity); Ui.pad(panel, 14); panel.setBackground(Ui.shape(activity, Ui.SURFACE, 0, 0, 10));
        Ui.add(panel, Ui.text(activity, "Find a title across your connected sources.", 14, Ui.MUTED, false), 13);
        LinearLayout searchRow = Ui.row(activity);
        // The field starts from the saved query and accepts at most 200 characters.
        query = Ui.input(activity, "Search titles", false); query.setText(state.query); query.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(query, new LinearLayout.LayoutParams(0, Ui.dp(activity, 50), 1));
        Button search = Ui.button(activity, "Search", true, () -> submit(true));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 50)); searchParams.leftMargin = Ui.dp(activity, 8);
        searchRow.addView(search, searchParams); Ui.add(panel, searchRow, 12);
        // The keyboard's search action submits the same way as the Search button, resetting to
        // page one; other editor actions return false and are left to default handling.
        query.setOnEditorActionListener((field, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { submit(true); return true; }
            return false;
        });
        LinearLayout filters = Ui.row(activity);
        // Button labels are computed from the current state, so a restored State shows its filters
        // immediately.
        sourceButton = Ui.button(activity, sourceName() + " ▾", false, this::chooseSource);
        kindButton = Ui.button(activity, kindName() + " ▾", false, this::chooseKind);
        sourceButton.setMaxLines(1); sourceButton.setEllipsize(TextUtils.TruncateAt.END); kindButton.setMaxLines(1); kindButton.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams source = new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1); source.rightMargin = Ui.dp(activity, 8);
        filters.addView(sourceButton, source); filters.addView(kindButton, new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1));
        Ui.add(panel, filters, 13);
        // alphabetHost holds only the letter strip, so replaceAlphabet can swap the strip without
        // moving the panel's other views.
        alphabetHost = Ui.column(activity); replaceAlphabet(); Ui.add(panel, alphabetHost, 0);
        Ui.add(root, panel, 16);
        status = Ui.text(activity, "Type at least two characters, or choose a letter.", 14, Ui.MUTED, false); Ui.add(root, status, 12);
        results = Ui.column(activity); Ui.add(root, results, 0);
    }
    /**
     * Builds a horizontally scrolling strip of 28 buttons: All (the empty letter), # and A to Z; a
     * null selection is treated as All. Each button reports its letter to the listener, and the
     * method is static, so it works without a GlobalSearchView.
     */
    static View alphabet(Activity activity, String selected, LetterListener listener) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
        scroll.setPadding(0, Ui.dp(activity, 3), 0, Ui.dp(activity, 5));
        LinearLayout row = Ui.row(activity); scroll.addView(row);
        List<String> letters = new ArrayList<>(); letters.add(""); letters.add("#");
        for (char value = 'A'; value <= 'Z'; value++) letters.add(String.valueOf(value));
        for (String letter : letters) {
            boolean current = letter.equals(selected == null ? "" : selected);
            Button button = Ui.button(activity, letter.isEmpty() ? "All" : letter, false, () -> listener.accept(letter));
            button.setTextSize(12f); button.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
            button.setMinWidth(Ui.dp(activity, letter.isEmpty() ? 58 : 42)); button.setMinimumWidth(Ui.dp(activity, letter.isEmpty() ? 58 : 42));
            // The selected button is marked only by its background and cyan text, both fixed when
            // the button is created.
            button.setBackground(Ui.navBackground(activity, current, false)); button.setTextColor(current ? Ui.CYAN : Ui.TEXT);
            button.setContentDescription(letter.isEmpty() ? "All title initials" : letter.equals("#") ? "Titles beginning with numbers or symbols" : "Titles beginning with " + letter);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 44)); params.rightMargin = Ui.dp(activity, 5);
            row.addView(button, params);
            // Posted so the scroll runs after layout has given the button a size; the selected
            // letter is then brought into view immediately.
            if (current) button.post(() -> button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true));
        }
        return scroll;
    }
    /**
     * Rebuilds the whole strip because highlight colours are set at creation. Choosing a letter
     * stores it, redraws the strip to move the highlight, and searches from page one.
     */
    private void replaceAlphabet() {
        alphabetHost.removeAllViews();
        alphabetHost.addView(alphabet(activity, state.letter, letter -> { state.letter = letter; replaceAlphabet(); submit(true); }));
    }
    /**
     * Looks up the selected id among all listed sources, enabled or not; an id not in the list
     * gives Selected source, and a matching entry without a name gives Source.
     */
    private String sourceName() {
        if (state.sourceId.isEmpty()) return "All sources";
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            if (source != null && state.sourceId.equals(source.optString("id"))) return source.optString("name", "Source");
        }
        return "Selected source";
    }
    private String kindName() {
        return switch (state.kind) { case "movies" -> "Movies"; case "series" -> "Series"; case "live" -> "Live TV"; default -> "All types"; };
    }
    /**
     * Offers All sources plus each enabled source with a non-empty id, where enabled defaults to
     * true; ids and labels grow in step, so a dialog position indexes ids directly.
     */
    private void chooseSource() {
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        labels.add("All sources"); ids.add("");
        int checked = 0;
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            if (source == null || !source.optBoolean("enabled", true) || source.optString("id").isEmpty()) continue;
            ids.add(source.optString("id")); labels.add(source.optString("name", "Source"));
            // checked is the dialog position of the current source; if that source is disabled or
            // missing, it stays 0 and All sources is highlighted.
            if (state.sourceId.equals(source.optString("id"))) checked = ids.size() - 1;
        }
        // Picking an entry updates the button label and searches again from page one; Close leaves
        // the state unchanged.
        new AlertDialog.Builder(activity).setTitle("Search sources").setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
            state.sourceId = ids.get(which); sourceButton.setText(sourceName() + " ▾"); dialog.dismiss(); submit(true);
        }).setNegativeButton("Close", null).show();
    }
    private void chooseKind() {
        // labels and values are parallel arrays; an unknown saved kind leaves checked at 0, All
        // types, matching kindName's default.
        String[] labels = { "All types", "Live TV", "Movies", "Series" }; String[] values = { "", "live", "movies", "series" };
        int checked = 0; for (int index = 0; index < values.length; index++) if (values[index].equals(state.kind)) checked = index;
        new AlertDialog.Builder(activity).setTitle("Title type").setSingleChoiceItems(labels, checked, (dialog, which) -> {
            state.kind = values[which]; kindButton.setText(kindName() + " ▾"); dialog.dismiss(); submit(true);
        }).setNegativeButton("Close", null).show();
    }
    /**
     * resetPage is true for new searches from the field, filters or letters, and false for paging.
     * A new search reads the field text. Paging writes the stored query back into the field, so
     * unsubmitted typing is dropped and the next page matches the results on screen.
     */
    private void submit(boolean resetPage) {
        if (resetPage) { state.query = query.getText().toString().trim(); }
        else query.setText(state.query);
        // Browsing needs exactly one letter or #; the empty All value does not count.
        boolean browse = state.letter.matches("[A-Z#]");
        // Example: query "a" with letter "" takes the idle branch, but "a" with letter "B" runs a
        // search.
        if (state.query.length() < 2 && !browse) {
            state.submitted = false; state.page = 1; state.focusId = "";
            results.removeAllViews();
            status.setText("Type at least two characters, or choose a letter."); status.setTextColor(Ui.MUTED);
            // The listener still receives the state here, with submitted false, page 1 and no
            // focus.
            listener.search(state.copy());
            return;
        }
        // Only new searches reset page and focus; the paging buttons have already set the page and
        // cleared focusId themselves.
        if (resetPage) { state.page = 1; state.focusId = ""; }
        state.submitted = true; status.setText("Searching your sources…"); status.setTextColor(Ui.MUTED);
        listener.search(state.copy());
    }
    /**
     * Validates before touching the screen. If any item is not an object, lacks sourceId or id, or
     * has a kind outside the four listed, it throws and the previous results stay in place.
     */
    void render(JSONObject data) throws Exception {
        JSONArray items = data.optJSONArray("items");
        if (items == null) throw new IllegalArgumentException("The search response has no title list.");
        for (int index = 0; index < items.length(); index++) {
            JSONObject candidate = items.optJSONObject(index);
            if (candidate == null || candidate.optString("sourceId").isEmpty() || candidate.optString("id").isEmpty()
                || !Arrays.asList("live", "movies", "series", "episodes").contains(candidate.optString("kind")))
                throw new IllegalArgumentException("A search result has an incomplete content identity.");
        }
        results.removeAllViews();
        // The page from the response wins, falling back to the requested page, and is clamped to
        // at least 1; total falls back to the item count.
        state.page = Math.max(1, data.optInt("page", state.page));
        int total = Math.max(0, data.optInt("total", items.length())), sourceCount = Math.max(0, data.optInt("sourceCount", 0));
        // Example: total 1, sourceCount 3 and two errors give "1 title · 3 sources · 2 catalogue
        // sections unavailable".
        String summary = total + " title" + (total == 1 ? "" : "s") + " · " + sourceCount + " source" + (sourceCount == 1 ? "" : "s");
        JSONArray errors = data.optJSONArray("errors");
        if (errors != null && errors.length() > 0) summary += " · " + errors.length() + " catalogue section" + (errors.length() == 1 ? "" : "s") + " unavailable";
        status.setText(ApiClient.safeMessage(summary)); status.setTextColor(Ui.MUTED);
        if (items.length() == 0) {
            Ui.add(results, Ui.text(activity, "No matching titles. Try another search, letter or source.", 16, Ui.MUTED, false), 18);
        }
        // Columns and card width come from the screen width minus 78 when wide or 38 otherwise,
        // floored at 200, 2 columns and 84. Example: 960 wide gives content 882, 5 columns and
        // width (882 - 80) / 5 = 160; 360 narrow gives content 322, 2 columns and width 145.
        int content = Math.max(200, activity.getResources().getConfiguration().screenWidthDp - (wide ? 78 : 38));
        int columns = Math.max(2, content / 150), width = Math.max(84, (content - columns * 16) / columns);
        LinearLayout row = null;
        View firstCard = null, focusedCard = null;
        // At most 60 items are drawn, even if the response holds more.
        for (int index = 0; index < Math.min(60, items.length()); index++) {
            JSONObject item = items.getJSONObject(index); String sourceId = item.getString("sourceId");
            // A new row starts at every multiple of columns; index 0 always starts one, so row is
            // set before its first use.
            if (index % columns == 0) { row = Ui.row(activity); row.setGravity(Gravity.TOP); row.setClipChildren(false); Ui.add(results, row, 10); }
            LinearLayout column = Ui.column(activity);
            column.setClipChildren(false);
            PosterViews.Card poster = new PosterViews.Card(activity, item, false, width, artwork, images);
            // The key combines source, kind, series and id, so the same id from different sources
            // or series gets distinct keys.
            String focusKey = sourceId + "|" + item.optString("kind") + "|" + item.optString("seriesId") + "|" + item.optString("id");
            poster.setTag(focusKey); poster.favourite(listener.isFavourite(item));
            // Gaining focus records this key in the shared state, so the card can be found again
            // after the next render.
            poster.setOnFocusChangeListener((view, focused) -> {
                if (focused) state.focusId = focusKey;
                view.setElevation(focused ? Ui.dp(activity, 3) : 0);
            });
            PosterViews.actions(poster, () -> listener.open(item, sourceId), () -> listener.favourite(item, sourceId));
            column.addView(poster, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView source = Ui.text(activity, item.optString("sourceName", "Source"), 11, Ui.CYAN, false); source.setMaxLines(1); source.setEllipsize(TextUtils.TruncateAt.END); source.setPadding(Ui.dp(activity, 5), Ui.dp(activity, 6), Ui.dp(activity, 5), 0);
            column.addView(source, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 25)));
            poster.setContentDescription(item.optString("title", "Title") + ". " + PosterViews.metadata(item) + ". Source: " + item.optString("sourceName", "Source"));
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(Ui.dp(activity, width + 6), LinearLayout.LayoutParams.WRAP_CONTENT); cellParams.rightMargin = Ui.dp(activity, 10);
            row.addView(column, cellParams);
            if (firstCard == null) firstCard = poster;
            // A card whose key matches the saved focusId is preferred over the first card when
            // focus is restored below.
            if (focusKey.equals(state.focusId)) focusedCard = poster;
        }
        // Paging controls appear only when there is a previous page or the response reports
        // hasMore; each button changes the page, clears focus and submits without resetting the
        // page.
        if (state.page > 1 || data.optBoolean("hasMore")) {
            LinearLayout paging = Ui.row(activity);
            if (state.page > 1) Ui.addButton(paging, Ui.button(activity, "‹ Previous", false, () -> { state.page--; state.focusId = ""; submit(false); }));
            TextView page = Ui.text(activity, "Page " + state.page, 13, Ui.MUTED, false);
            LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); pageParams.rightMargin = Ui.dp(activity, 12); paging.addView(page, pageParams);
            if (data.optBoolean("hasMore")) Ui.addButton(paging, Ui.button(activity, "Next ›", true, () -> { state.page++; state.focusId = ""; submit(false); }));
            Ui.add(results, paging, 12);
        }
        if (focusedCard != null) firstCard = focusedCard;
        // Posted so the card is laid out before scrolling; the attached checks skip the work if a
        // later render removed the card, and focus is requested on the next animation frame after
        // the scroll request.
        if (firstCard != null) { View target = firstCard;
            target.post(() -> {
                if (!target.isAttachedToWindow()) return;
                target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
                target.postOnAnimation(() -> { if (target.isAttachedToWindow()) target.requestFocus(); });
            });
        }
    }
}
