/*
 * Builds every screen's views in code: a palette of colour constants, dp-to-pixel conversion,
 * factories for layouts, text, inputs and buttons, and state-list backgrounds. The factories
 * return unattached views, and add and addButton attach them with dp margins. All backgrounds are
 * made by shape. Each state list is built from most to least specific, since a StateListDrawable
 * uses the first entry whose states all match. That gives the order pressed, focused, selected or
 * checked, then the empty default that matches anything.
 */
package com.landevia.lumadock;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Colours, sizes, views and backgrounds that every screen is built from. */
final class Ui {
    /** The window colour, the same navy that ArtAssets lays over its backgrounds. */
    static final int BG = Color.rgb(8, 17, 31);
    /**
     * Fill of text inputs and focusable cards, and the default layer that surfaceStates draws for
     * them.
     */
    static final int SURFACE = Color.rgb(17, 32, 51);
    static final int TEXT = Color.rgb(242, 246, 250);
    static final int MUTED = Color.rgb(163, 179, 198);
    static final int CYAN = Color.rgb(61, 216, 247);
    static final int TEAL = Color.rgb(53, 208, 176);
    static final int DEEP_TEAL = Color.rgb(11, 63, 70);
    static final int AMBER = Color.rgb(255, 184, 77);
    static final int RED = Color.rgb(255, 111, 111);

    /**
     * Scales by screen density and rounds to whole pixels: 48 dp at density 1.5 gives 72 px, and
     * at density 2.0 it gives 96 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Unlike column, a row centres its children vertically, so buttons and text of different
     * heights line up.
     */
    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Converts once and applies the same pixel padding to all four sides.
     */
    static void pad(View view, int dp) {
        int pixels = dp(view.getContext(), dp);
        view.setPadding(pixels, pixels, pixels, pixels);
    }

    static ScrollView scroll(Context context, View child) {
        ScrollView scroll = new ScrollView(context);
        // Stretches the child to at least the scroll view's height, so short content still fills
        // the screen.
        scroll.setFillViewport(true);
        // Wrapped height lets the child grow past the viewport, which is what makes it scroll.
        scroll.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    static TextView text(Context context, String value, int sizeSp, int colour, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // This overload takes scaled pixels (sp), so text follows the user's font size setting.
        view.setTextSize(sizeSp);
        view.setTextColor(colour);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    static EditText input(Context context, String hint, boolean password) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setSingleLine(true);
        // The password variation only means something together with the text class; 0 leaves plain
        // single-line text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        input.setTextSize(16);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setMinHeight(dp(context, 48));
        input.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        // Gives inputs the same focus ring and pressed look as cards, with a smaller 6 dp corner.
        input.setBackground(surfaceStates(context, SURFACE, 6));
        return input;
    }

    /** Primary buttons are filled cyan with dark text; the others are dark with light text. */
    static Button button(Context context, String label, boolean primary, Runnable onClick) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Drops the platform's press elevation animation, so the background drawable alone shows
        // state.
        button.setStateListAnimator(null);
        // TextView's minimum and View's minimum are separate limits; both are set so neither
        // default keeps the button below 48 dp.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 10));
        if (primary) {
            // Pressed is listed before focused, so a focused button being pressed shows teal. The
            // empty state list comes last as the fallback.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, shape(context, TEAL, 3, TEXT, 8));
            states.addState(new int[] {android.R.attr.state_focused}, shape(context, Color.rgb(150, 234, 250), 3, TEXT, 8));
            states.addState(new int[0], shape(context, CYAN, 0, 0, 8));
            button.setBackground(states);
        } else {
            // Secondary buttons use the shared surface states on a navy slightly lighter than
            // SURFACE.
            button.setBackground(surfaceStates(context, Color.rgb(26, 45, 69), 8));
        }
        // A negative attribute matches when the state is absent, so the first colour is for
        // disabled buttons. A disabled primary gets dark teal text; an enabled primary gets BG
        // text on cyan.
        button.setTextColor(new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {primary ? Color.rgb(28, 70, 84) : MUTED, primary ? BG : TEXT}));
        // The clicked view is ignored; callers only supply what should happen.
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    /** Adds a child at full width and wrapped height, with a bottom margin. */
    static void add(LinearLayout parent, View child, int bottomMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(parent.getContext(), bottomMarginDp);
        parent.addView(child, params);
    }

    /** Adds a child at its wrapped size, with a right margin, for rows of buttons. */
    static void addButton(LinearLayout row, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every button gets the 10 dp gap, including the last one in a row.
        params.rightMargin = dp(row.getContext(), 10);
        row.addView(child, params);
    }

    /**
     * Radius and stroke width are in dp. A stroke is drawn only for a positive width, so
     * shape(ctx, CYAN, 0, 0, 8) ignores the stroke colour.
     */
    static GradientDrawable shape(Context context, int fill, int strokeWidthDp, int strokeColour, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        if (strokeWidthDp > 0) shape.setStroke(dp(context, strokeWidthDp), strokeColour);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /**
     * Navigation pills and chips. Focus gets a bright cyan ring over a lighter fill, so it reads
     * apart from the selected pill (tinted, thin ring); teal marks the continue-watching entry.
     */
    static StateListDrawable navBackground(Context context, boolean selected, boolean teal) {
        // The accent colours both the focus ring and the selected ring.
        int accent = teal ? TEAL : CYAN;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, shape(context, teal ? DEEP_TEAL : Color.rgb(20, 74, 96), 3, TEXT, 20));
        states.addState(new int[] {android.R.attr.state_focused}, shape(context, Color.rgb(36, 68, 102), 3, accent, 20));
        // Selection is fixed into the default layer when the drawable is built, not read from View
        // state, so showing a new selection needs a new background.
        states.addState(new int[0], selected
                ? shape(context, teal ? DEEP_TEAL : Color.argb(150, 14, 70, 92), 2, accent, 20)
                : shape(context, teal ? Color.argb(170, 11, 63, 70) : Color.argb(170, 17, 32, 51), 1, Color.argb(60, 255, 255, 255), 20));
        return states;
    }

    /** A ring for padded image cards: clear until focused (cyan) or pressed (white). */
    static StateListDrawable focusBackground(Context context, boolean selected) {
        StateListDrawable states = new StateListDrawable();
        // A pressed card gets a translucent white wash under a white ring, so it stands out from
        // the cyan focus look.
        states.addState(new int[] {android.R.attr.state_pressed}, shape(context, Color.argb(90, 255, 255, 255), 3, TEXT, 9));
        states.addState(new int[] {android.R.attr.state_focused}, shape(context, Color.argb(60, 61, 216, 247), 3, CYAN, 9));
        // This entry lets View.setSelected show the teal ring at run time, even on a drawable
        // built with selected false.
        states.addState(new int[] {android.R.attr.state_selected}, shape(context, Color.TRANSPARENT, 2, TEAL, 9));
        // When not selected, the card shows no ring at all: just a transparent layer.
        states.addState(new int[0], selected ? shape(context, Color.TRANSPARENT, 2, TEAL, 9) : new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /** A fill (0 for none) that shows focused, pressed and selected or checked apart. */
    static StateListDrawable surfaceStates(Context context, int fill, int radiusDp) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, shape(context, Color.rgb(20, 74, 96), 3, TEXT, radiusDp));
        states.addState(new int[] {android.R.attr.state_focused}, shape(context, Color.rgb(36, 68, 102), 3, CYAN, radiusDp));
        states.addState(new int[] {android.R.attr.state_selected}, shape(context, fill == 0 ? Color.argb(120, 11, 63, 70) : fill, 2, TEAL, radiusDp));
        states.addState(new int[] {android.R.attr.state_checked}, shape(context, fill == 0 ? Color.argb(120, 11, 63, 70) : fill, 2, TEAL, radiusDp));
        states.addState(new int[0], fill == 0 ? new ColorDrawable(Color.TRANSPARENT) : shape(context, fill, 0, 0, radiusDp));
        return states;
    }

    /**
     * Focusable and clickable let the D-pad land on the card, so the focused and pressed layers
     * apply. The radius is 8 dp.
     */
    static void focusableCard(View card) {
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackground(surfaceStates(card.getContext(), SURFACE, 8));
    }
}
