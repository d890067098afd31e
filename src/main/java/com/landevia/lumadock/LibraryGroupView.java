/*
 * Builds a grid of focusable category cards from a JSON array of groups, one or two per row
 * depending on the width passed in. Each card shows the kind label with its count, the group name,
 * joined preview titles and an open prompt. Focus and click report a "group|id" key through Focus,
 * so the caller can restore focus later. A click also passes the group object to Open.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryGroupView {
    interface Open { void group(JSONObject group); }
    interface Focus { void remember(String key); }

    static void add(Activity activity, LinearLayout parent, JSONArray groups, int width,
                    String kind, Open open, Focus focus) {
        String label = kind.equals("movies") ? "MOVIES" : kind.equals("series") ? "TV SERIES" : "LIVE TV";
        String noun = kind.equals("movies") ? "films" : kind.equals("series") ? "shows" : "channels";
        int accent = kind.equals("movies") ? Ui.AMBER : kind.equals("series") ? Ui.TEAL : Ui.CYAN;
        // Two columns at width 540 or more, otherwise one.
        int columns = width >= 540 ? 2 : 1;
        LinearLayout row = null;
        // At most 200 groups are rendered.
        int limit = Math.min(200, groups.length());
        for (int i = 0; i < limit; i++) {
            JSONObject group = groups.optJSONObject(i);
            // A new row starts at each index divisible by columns, even when that group is null. A
            // null entry therefore leaves an empty slot instead of shifting later cards. Example:
            // with two columns and a null at index 0, row one holds only index 1.
            if (i % columns == 0) {
                row = Ui.row(activity);
                row.setGravity(Gravity.TOP);
                Ui.add(parent, row, 12);
            }
            if (group == null) continue;
            LinearLayout card = Ui.column(activity);
            Ui.pad(card, 20);
            Ui.focusableCard(card);
            card.setMinimumHeight(Ui.dp(activity, 176));
            // Built from the group id, so it stays the same when the grid is rebuilt and can be
            // used to find the card again.
            String key = "group|" + group.optString("id");
            card.setTag(key);
            // Width 0 with weight 1 splits the row evenly between its cards.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Only cards outside the last column get a right gap. With one column, 0 < 0 is false,
            // so no card gets one.
            if (i % columns < columns - 1) cardParams.rightMargin = Ui.dp(activity, 12);
            row.addView(card, cardParams);
            Ui.add(card, Ui.text(activity, label + "  /  " + group.optInt("count")
                + " " + noun.toUpperCase(Locale.ROOT), 11, accent, true), 14);
            TextView name = Ui.text(activity, group.optString("name", "Category"),
                24, Ui.TEXT, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            Ui.add(card, name, 12);
            JSONArray preview = group.optJSONArray("preview");
            StringBuilder text = new StringBuilder();
            // Preview items are joined with a dot separator. A missing array gives empty text.
            if (preview != null) for (int p = 0; p < preview.length(); p++) {
                if (p > 0) text.append("  ·  ");
                text.append(preview.optString(p));
            }
            TextView previewText = Ui.text(activity, text.toString(), 13, Ui.MUTED, false);
            previewText.setMaxLines(2);
            previewText.setEllipsize(TextUtils.TruncateAt.END);
            Ui.add(card, previewText, 18);
            Ui.add(card, Ui.text(activity, "Open " + noun + "  ›", 14, accent, true), 0);
            card.setContentDescription(group.optString("name") + ", "
                + group.optInt("count") + " " + noun + ". Open group.");
            card.setOnFocusChangeListener((v, focused) -> {
                if (focused) focus.remember(key);
            });
            card.setOnClickListener(v -> {
                // Recorded before opening, because a touch click may arrive without a prior focus
                // change.
                focus.remember(key);
                open.group(group);
            });
        }
    }
}
