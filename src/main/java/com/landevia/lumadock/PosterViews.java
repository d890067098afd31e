/*
 * Builds focusable catalogue cards and the text labels shown for an item, all read from the item's
 * JSON fields. A Card stacks an artwork frame, which holds a hidden saved badge, above a two-line
 * title and an optional one-line episode line. It sets a placeholder bitmap first and then hands
 * the image view to the image loader with the item's artwork address. The static label helpers
 * pass raw JSON fields to EpisodePresentation, and metadata joins whichever facts are present.
 * actions wires a click, a long press and the Menu key to two callbacks.
 */
package com.landevia.lumadock;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Poster cards and the labels shown for a catalogue item. */
final class PosterViews {
    /** A focusable card: artwork (landscape for live, poster otherwise), title and episode line. */
    static final class Card extends LinearLayout {
        /**
         * Kept so resumeTreatment can read positionMs and durationMs after construction.
         */
        final JSONObject item;
        final ImageView image;
        final TextView title, episode;
        private final TextView saved;

        Card(Context context, JSONObject item, boolean live, int widthDp, ArtAssets artwork, ImageLoader images) {
            super(context);
            this.item = item;
            setOrientation(VERTICAL);
            setFocusable(true); setClickable(true);
            Ui.pad(this, 3); setBackground(Ui.focusBackground(context, false));
            FrameLayout frame = new FrameLayout(context);
            frame.setBackground(Ui.shape(context, Ui.SURFACE, 0, 0, 6)); frame.setClipToOutline(true);
            image = new ImageView(context);
            // Live artwork is shown whole inside the frame; other artwork is cropped to fill it.
            image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            // The placeholder key is "live" for live cards and the item's kind otherwise; the flag
            // passed is true only for non-live cards.
            image.setImageBitmap(artwork.placeholder(live ? "live" : item.optString("kind"), !live));
            // The artwork is skipped by accessibility services, so the title and episode text
            // describe the card.
            image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            saved = Ui.text(context, "★ Saved", 11, Ui.AMBER, true);
            saved.setBackground(Ui.shape(context, Color.argb(220, 8, 17, 31), 0, 0, 4));
            saved.setPadding(Ui.dp(context, 6), Ui.dp(context, 2), Ui.dp(context, 6), Ui.dp(context, 2));
            // The badge starts hidden and takes no space until favourite(true) shows it.
            saved.setVisibility(GONE);
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            badge.topMargin = badge.rightMargin = Ui.dp(context, 5);
            frame.addView(saved, badge);
            // The frame height follows the card width: 16:9 for live, so 160dp wide gives 90dp,
            // and 2:3 for posters, so 160dp wide gives 240dp.
            addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(context, live ? widthDp * 9 / 16f : widthDp * 3 / 2f)));
            title = Ui.text(context, heading(item), 13, Ui.TEXT, true);
            title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(Ui.dp(context, 2), Ui.dp(context, 6), Ui.dp(context, 2), 0);
            addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            episode = Ui.text(context, episode(item), 11, Ui.MUTED, false);
            episode.setMaxLines(1); episode.setEllipsize(TextUtils.TruncateAt.END);
            episode.setPadding(Ui.dp(context, 2), Ui.dp(context, 2), Ui.dp(context, 2), 0);
            // An empty episode label collapses its line, leaving the title alone under the
            // artwork.
            episode.setVisibility(episode.length() > 0 ? VISIBLE : GONE);
            addView(episode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The load is requested only after the placeholder is in place.
            images.load(artwork(item), image);
        }

        /**
         * Shows or collapses the saved badge in the artwork's top corner.
         */
        void favourite(boolean value) {
            saved.setVisibility(value ? VISIBLE : GONE);
        }

        /** Continue-watching look: a teal title and a progress bar along the artwork's foot. */
        void resumeTreatment() {
            // The teal title is applied even when there is no progress to draw.
            title.setTextColor(Ui.TEAL);
            long position = item.optLong("positionMs"), duration = item.optLong("durationMs");
            // With either value missing or zero there is no bar, and no division by a zero
            // duration.
            if (position <= 0 || duration <= 0) return;
            // The watched fraction is capped at 1: 30 minutes into 60 gives 0.5, and a position
            // past the duration still gives 1.
            float done = Math.min(1f, position / (float) duration);
            LinearLayout bar = Ui.row(getContext()); bar.setBackgroundColor(Color.argb(200, 8, 17, 31));
            View progress = new View(getContext()); progress.setBackgroundColor(Ui.TEAL);
            // The two weights, done and 1 − done, split the bar's width: at 0.5 half is teal and
            // half stays dark.
            bar.addView(progress, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, done));
            bar.addView(new View(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f - done));
            ((FrameLayout) image.getParent()).addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 4), Gravity.BOTTOM));
        }
    }

    /**
     * A click or OK runs select; a long press (held OK) or the Menu key runs hold. Any click
     * handler the view had is replaced.
     */
    static void actions(View view, Runnable select, Runnable hold) {
        // Focusable so the D-pad can reach the view and its key events arrive here.
        view.setFocusable(true);
        view.setOnClickListener(v -> select.run());
        view.setOnLongClickListener(v -> { hold.run(); return true; });
        view.setOnKeyListener((v, code, event) -> {
            // Keys other than Menu return false, so OK still produces the normal click and long
            // press.
            if (code != KeyEvent.KEYCODE_MENU) return false;
            // Both the down and up events of Menu are consumed, but hold runs only on the up, so
            // once per press.
            if (event.getAction() == KeyEvent.ACTION_UP) hold.run();
            return true;
        });
    }

    /**
     * Chooses between the series poster and the item logo through EpisodePresentation.
     */
    static String artwork(JSONObject item) {
        return EpisodePresentation.artwork(item.optString("seriesPoster"), item.optString("logo"));
    }

    static String heading(JSONObject item) {
        // The card title, built from the series title and the item title.
        return EpisodePresentation.heading(item.optString("seriesTitle"), item.optString("title"));
    }

    static String episode(JSONObject item) {
        // Season and episode numbers default to -1 when the item has none.
        return EpisodePresentation.episode(item.optString("seriesTitle"), item.optString("episodeTitle"),
                item.optString("title"), item.optInt("seasonNumber", -1), item.optInt("episodeNumber", -1));
    }

    /** Kind, year, rating, quality, category and running time, joined with " · ". */
    static String metadata(JSONObject item) {
        // Unknown kinds map to an empty label, which the filter below drops.
        String kind = item.optString("kind");
        List<String> parts = new ArrayList<>();
        parts.add(kind.equals("live") ? "Live TV" : kind.equals("movies") ? "Film"
                : kind.equals("series") ? "Series" : kind.equals("episodes") ? "Episode" : "");
        // Fields are trimmed, so a value of only spaces is dropped too.
        for (String name : new String[] {"year", "rating", "quality", "category"}) parts.add(item.optString(name).trim());
        // Milliseconds become whole minutes, rounding down: 5,400,000 gives 90, and anything under
        // 60,000 gives 0 and is left out.
        long minutes = item.optLong("durationMs") / 60000;
        if (minutes > 0) parts.add(minutes + " min");
        // Blank parts and the text "null" are removed, so absent or null fields add nothing.
        parts.removeIf(part -> part.isEmpty() || part.equals("null"));
        // A film from 2021 rated 7.5 in Drama, 90 minutes, with no quality gives "Film · 2021 ·
        // 7.5 · Drama · 90 min".
        return TextUtils.join(" · ", parts);
    }
}
