/*
 * Lets the user choose which live TV quality groups to hide for one source and profile, loading
 * saved rules and channel counts from the panel's channel-quality endpoint and saving edits back.
 * show builds the dialog and starts load. load and save run HTTP calls on a per-instance worker
 * thread, validate each response, and post the result to the main thread, where it is applied only
 * if the instance is still alive and its generation token is still current. The checkboxes hold
 * the draft, while loaded holds the last accepted server state; saved() and draft() are compared
 * to decide whether Apply is enabled. release runs when the dialog is dismissed: it invalidates
 * queued results, dismisses both dialogs and cancels network work on a shared cleanup thread.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelManagement {
    /**
     * Caller-supplied liveness check for the enclosing screen; alive() consults it before every UI
     * update and before each network call.
     */
    interface Scope { boolean alive(); }

    /**
     * KEYS and LABELS are parallel to choices: index i in all three refers to the same quality
     * group. KEYS values are the strings stored in hiddenQualities, and known() accepts no others.
     */
    private static final String[] KEYS = {"SD", "HD", "FHD", "UHD", "UNKNOWN"};
    private static final String[] LABELS = {"SD", "HD", "Full HD", "UHD / 4K", "Unclassified"};
    /**
     * Shared by all instances; its daemon thread does the blocking cancel and evict work from
     * release away from the main thread.
     */
    private static final ExecutorService CLEANUP = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LumaDock-channel-cleanup");
        thread.setDaemon(true); return thread;
    });

    private final Activity activity;
    private final Scope scopeAlive;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a load and a save never overlap and run in submit order; release shuts
     * it down with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LumaDock-channel-management");
        thread.setDaemon(true); return thread;
    });
    /**
     * Redirects are not followed, so a 3xx answer is not successful and call() treats it as a
     * failure. callTimeout caps a whole request at 45 seconds, including connect and read.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().dns(NetSecurity.PUBLIC_DNS)
            .followRedirects(false).followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS).build();
    private final CheckBox[] choices = new CheckBox[KEYS.length];
    private final String origin, bearer, sourceId, profileId, sourceName, profileName;
    private AlertDialog dialog, preview;
    private TextView summary, feedback;
    private Button previewButton, hideSd, showAll, resetDraft;
    /**
     * Last validated server response, or the post-save copy built in save; null until the first
     * load succeeds, and most actions return early while it is null.
     */
    private JSONObject loaded;
    private boolean busy;
    /**
     * Volatile because the worker reads these through alive() in call() and through the token
     * check; generation is raised by each load, save and release.
     */
    private volatile boolean closed;
    private volatile int generation;
    /**
     * Request in flight, kept so release can cancel it from another thread.
     */
    private volatile Call activeCall;
    private Future<?> pending;

    /**
     * Source and profile names pass through friendly, so a null, blank or URL-like name is shown
     * as the fallback text.
     */
    ChannelManagement(Activity activity, String panel, String bearer, String sourceId,
            String profileId, String sourceName, String profileName, Scope scopeAlive,
            Runnable changed) {
        this.activity = activity;
        this.origin = NetSecurity.panelOrigin(panel);
        this.bearer = bearer;
        this.sourceId = sourceId;
        this.profileId = profileId;
        this.sourceName = friendly(sourceName, "Selected source");
        this.profileName = friendly(profileName, "Default profile");
        this.scopeAlive = scopeAlive;
        this.changed = changed;
    }

    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed() && scopeAlive.alive();
    }

    /**
     * Does nothing if the instance is already closed or the activity is finishing. The checkboxes
     * start disabled and stay that way until a load succeeds.
     */
    void show() {
        if (!alive()) return;
        LinearLayout root = Ui.column(activity); Ui.pad(root, 18);
        Ui.add(root, Ui.text(activity, sourceName + "  /  " + profileName, 13, Ui.CYAN, true), 10);
        Ui.add(root, Ui.text(activity, "Checked means hidden. Each row shows its saved state and "
                + "any proposed change. Presets change the draft only; Apply changes saves it. "
                + "Counts use provider labels, not measured playback quality.", 13, Ui.MUTED, false), 12);
        summary = Ui.text(activity, "Loading saved rules and channel counts…", 14, Ui.TEXT, true);
        Ui.add(root, summary, 10);
        for (int i = 0; i < KEYS.length; i++) {
            CheckBox box = choices[i] = new CheckBox(activity); box.setText(LABELS[i]);
            box.setTextColor(Ui.TEXT); box.setTextSize(14);
            box.setButtonTintList(ColorStateList.valueOf(Ui.CYAN));
            box.setMinHeight(Ui.dp(activity, 44));
            box.setPadding(Ui.dp(activity, 7), Ui.dp(activity, 3), Ui.dp(activity, 7), Ui.dp(activity, 3));
            box.setBackground(Ui.surfaceStates(activity, 0, 5));
            box.setEnabled(false);
            // Every toggle, including the programmatic ones in applyLoaded and preset, recomputes
            // the summary and the Apply state.
            box.setOnCheckedChangeListener((ignored, checked) -> updateSummary());
            Ui.add(root, box, 4);
        }
        LinearLayout actions = Ui.row(activity);
        hideSd = Ui.button(activity, "Hide SD · draft", false, () -> preset(true));
        showAll = Ui.button(activity, "Show all · draft", false, () -> preset(false));
        // Discards the draft by reapplying the last loaded response.
        resetDraft = Ui.button(activity, "Reset draft", false, () -> { if (loaded != null) applyLoaded(loaded); });
        Ui.addButton(actions, hideSd); Ui.addButton(actions, showAll); Ui.addButton(actions, resetDraft);
        Ui.add(root, actions, 8);
        previewButton = Ui.button(activity, "Preview selected groups", false, this::showPreview);
        previewButton.setEnabled(false);
        Ui.add(root, previewButton, 10);
        Ui.add(root, Ui.text(activity, "Counts include all live channels before hidden-item/category "
                + "rules. Show all changes the quality draft only; individually hidden channels and "
                + "categories stay hidden. Movies and series are unchanged.", 12, Ui.MUTED, false), 10);
        feedback = Ui.text(activity, "", 13, Ui.MUTED, false); feedback.setVisibility(View.GONE);
        Ui.add(root, feedback, 0);
        ScrollView scrollView = Ui.scroll(activity, root);
        Configuration configuration = activity.getResources().getConfiguration();
        // The scroll height is screenHeightDp minus 180, clamped to 200–330 dp; for example 640
        // gives 460 and then 330, while 300 gives 120 and then 200.
        int capHeight = Math.max(200, Math.min(330, configuration.screenHeightDp - 180));
        LinearLayout body = Ui.column(activity);
        body.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, capHeight)));
        dialog = new AlertDialog.Builder(activity).setTitle("Live TV channel quality").setView(body)
                .setPositiveButton("Apply changes", null).setNegativeButton("Close", null).create();
        // Whatever dismisses the dialog also releases network work and queued results.
        dialog.setOnDismissListener(unused -> release()); dialog.show();
        // The listener is set after show() because the button exists only then; replacing it also
        // keeps a click from dismissing the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save(false));
        setBusy(true); load(false);
    }

    /**
     * The flag is stored even when no dialog is showing. Controls are enabled only when not busy
     * and a response is loaded, and Apply also needs a draft that differs from the saved rules.
     */
    private void setBusy(boolean value) {
        busy = value;
        if (dialog == null || !dialog.isShowing()) return;
        boolean ready = !value && loaded != null;
        for (CheckBox box : choices) if (box != null) box.setEnabled(ready);
        previewButton.setEnabled(ready); hideSd.setEnabled(ready); showAll.setEnabled(ready);
        resetDraft.setEnabled(ready);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                ready && LibraryFilterPolicy.dirty(saved(), draft()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(value ? "Please wait…" : "Apply changes");
        updateSummary();
    }

    /**
     * Snapshot of the checkbox states in KEYS order, later used as the save payload and as the
     * expected echo.
     */
    private boolean[] selection() {
        boolean[] values = new boolean[KEYS.length];
        for (int i = 0; i < values.length; i++) values[i] = choices[i].isChecked();
        return values;
    }

    /**
     * Empty text hides the feedback line instead of leaving a blank gap.
     */
    private void feedback(String text, boolean error) {
        if (!alive()) return;
        feedback.setText(text); feedback.setTextColor(error ? Ui.RED : Ui.TEAL);
        feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * hidden sums counts of the checked groups only. For example, with SD and UHD checked and
     * counts SD=120 and UHD=15, the line reads "2 quality groups hidden · 135 of N channels". Each
     * row then shows its saved state and an arrow when the draft would change it.
     */
    private void updateSummary() {
        if (loaded == null || summary == null) return;
        JSONObject counts = loaded.optJSONObject("counts");
        long hidden = 0; int selected = 0;
        for (int i = 0; i < choices.length; i++) {
            if (!choices[i].isChecked()) continue;
            selected++; if (counts != null) hidden += counts.optLong(KEYS[i], 0); }
        Set<String> saved = saved(), draft = draft();
        boolean unsaved = LibraryFilterPolicy.dirty(saved, draft);
        String state = (unsaved ? "UNSAVED DRAFT · " : "SAVED · ") + (selected == 0
                ? "All quality groups visible" : selected + " quality group"
                + (selected == 1 ? "" : "s") + " hidden");
        String countText = counts == null ? state + "\nChannel counts unavailable; your saved rules "
                + "can still be changed." : state + " · " + hidden + " of "
                + loaded.optLong("total") + " channels";
        if (counts != null)
            countText += "\nCurrently visible after all rules: " + loaded.optLong("visibleTotal");
        summary.setText(countText + "\n" + (unsaved
                ? "Apply changes to save. Closing discards this draft."
                : "Your saved rules are shown. No changes to apply."));
        for (int i = 0; i < KEYS.length; i++) {
            boolean wasHidden = saved.contains(KEYS[i]); boolean willBe = draft.contains(KEYS[i]);
            choices[i].setText(LABELS[i] + (counts == null ? " · count unavailable" : " · "
                    + counts.optLong(KEYS[i]) + " channels") + "\nSaved: "
                    + (wasHidden ? "Hidden" : "Visible")
                    + (wasHidden == willBe ? "" : "  →  Will " + (willBe ? "hide" : "show")));
        }
        // Recomputed here because toggles call this method without going through setBusy.
        if (dialog != null && dialog.isShowing())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!busy && unsaved);
    }

    /**
     * Saved rules from the loaded response as a set; empty when nothing is loaded yet.
     */
    private Set<String> saved() {
        Set<String> values = new HashSet<>();
        JSONArray stored = loaded == null ? null : loaded.optJSONArray("hiddenQualities");
        if (stored != null) for (int i = 0; i < stored.length(); i++) values.add(stored.optString(i));
        return values;
    }

    private Set<String> draft() {
        Set<String> values = new HashSet<>();
        for (int i = 0; i < KEYS.length; i++) if (choices[i].isChecked()) values.add(KEYS[i]);
        return values;
    }

    /**
     * Edits only the checkboxes and sends nothing. Hide SD passes the current draft to
     * LibraryFilterPolicy.hideSd, while Show all empties it.
     */
    private void preset(boolean hideSd) {
        if (!alive() || busy || loaded == null) return;
        Set<String> draft = hideSd ? LibraryFilterPolicy.hideSd(draft()) : new HashSet<>();
        for (int i = 0; i < KEYS.length; i++) choices[i].setChecked(draft.contains(KEYS[i]));
        updateSummary();
        feedback("Draft only. Apply changes to save for " + sourceName + " / " + profileName + ".", false);
    }

    /**
     * Sets loaded first so the summary refreshes triggered by setChecked see the new data. It
     * reads hiddenQualities without a null check, which validate and the post-save copy both
     * provide.
     */
    private void applyLoaded(JSONObject value) {
        loaded = value; Set<String> hidden = new HashSet<>();
        JSONArray values = value.optJSONArray("hiddenQualities");
        for (int i = 0; i < values.length(); i++) hidden.add(values.optString(i));
        JSONObject counts = value.optJSONObject("counts");
        for (int i = 0; i < choices.length; i++) {
            choices[i].setText(LABELS[i] + (counts == null ? " · count unavailable"
                    : " · " + counts.optLong(KEYS[i]) + " channels"));
            choices[i].setChecked(hidden.contains(KEYS[i]));
        }
        updateSummary();
    }

    /**
     * The token is captured at submit time, so a result is dropped if a newer load, a save or
     * release came after it. afterSave only changes the wording, because the save itself was
     * already confirmed.
     */
    private void load(boolean afterSave) {
        int token = ++generation;
        pending = worker.submit(() -> {
            try {
                JSONObject value = call(false, null); validate(value, true);
                main.post(() -> { if (!alive() || token != generation) return;
                    pending = null; applyLoaded(value); setBusy(false);
                    feedback(afterSave ? "Saved for this source and profile. Your next library refresh uses these rules."
                            : "unavailable".equals(value.optString("status"))
                            ? "The live catalogue is unavailable. Saved quality rules are shown; counts will return when it reconnects." : "", false);
                });
            } catch (Exception ignored) {
                // Any failure, including validation, lands here; busy is cleared, but loaded keeps
                // its previous value.
                main.post(() -> { if (!alive() || token != generation) return;
                    pending = null; setBusy(false);
                    if (afterSave) { updateSummary(); feedback("Your rule was saved. Channel counts could not refresh; close and reopen when the live catalogue is available.", false);
                    } else { summary.setText("Channel settings could not load.");
                        feedback("Check your connection, close this window and try again. No changes were made.", true); } });
            }
        });
    }

    /**
     * clear sends an empty list. Otherwise the checked boxes become the list of hidden keys in
     * KEYS order.
     */
    private void save(boolean clear) {
        if (!alive() || busy || loaded == null) return;
        boolean[] next = selection(); if (clear) for (int i = 0; i < next.length; i++) next[i] = false;
        JSONArray hidden = new JSONArray();
        for (int i = 0; i < KEYS.length; i++) if (next[i]) hidden.put(KEYS[i]);
        int token = ++generation; setBusy(true); feedback("Saving this profile's Live TV rules…", false);
        pending = worker.submit(() -> {
            try {
                // The server must echo exactly the requested set; for example, sending [SD] and
                // receiving [SD, HD] fails on HD and is reported as unconfirmed.
                JSONObject value = call(true, hidden); validate(value, false);
                Set<String> result = new HashSet<>(); JSONArray saved = value.getJSONArray("hiddenQualities");
                for (int i = 0; i < saved.length(); i++) result.add(saved.getString(i));
                for (int i = 0; i < KEYS.length; i++) if (result.contains(KEYS[i]) != next[i]) throw new IOException("Incomplete saved rule");
                main.post(() -> { if (!alive() || token != generation) return;
                    pending = null; try {
                        // Deep copy through toString with the new saved rules and counts marked
                        // unavailable, so the rows show the new saved state while counts are
                        // fetched again. busy stays true until load(true) finishes.
                        JSONObject update = new JSONObject(loaded.toString());
                        update.put("hiddenQualities", saved); update.put("status", "unavailable");
                        update.put("counts", JSONObject.NULL); update.put("total", JSONObject.NULL);
                        update.put("visibleTotal", JSONObject.NULL); update.put("examples", new JSONObject());
                        applyLoaded(update);
                    } catch (Exception ignored) { }
                    // Runs only after the server confirmed the exact rule set.
                    if (changed != null) changed.run();
                    feedback("Saved. Refreshing channel counts…", false); load(true); });
            } catch (Exception ignored) {
                main.post(() -> { if (!alive() || token != generation) return;
                    pending = null; setBusy(false);
                    feedback("Changes could not be confirmed. Close and reopen to check the saved rules before trying again.", true); });
            }
        });
    }

    /**
     * Lists up to three example titles, sanitized by friendly, for each checked group. After a
     * save the examples object is empty until the reload finishes.
     */
    private void showPreview() {
        if (!alive() || busy || loaded == null) return;
        JSONObject examples = loaded.optJSONObject("examples"); StringBuilder out = new StringBuilder();
        boolean selected = false;
        for (int i = 0; i < choices.length; i++) {
            if (!choices[i].isChecked()) continue; selected = true;
            if (out.length() > 0) out.append("\n\n"); out.append(LABELS[i]);
            JSONArray values = examples == null ? null : examples.optJSONArray(KEYS[i]);
            if (values == null || values.length() == 0) out.append("\nNo preview titles available.");
            else for (int index = 0; index < Math.min(3, values.length()); index++)
                out.append("\n• ").append(friendly(values.optString(index), "Channel"));
        }
        if (!selected) out.append("No quality groups selected. Saving these choices restores all quality groups.");
        out.append("\n\nPreview uses provider metadata and labels. It does not test or change the stream resolution.");
        showSecondary(new AlertDialog.Builder(activity).setTitle("Selected channel groups")
                .setMessage(out).setPositiveButton("Back to choices", null).create());
    }

    /**
     * Keeps at most one preview open. The listener clears the field only if it still points to
     * this dialog, so dismissing an older preview does not forget a newer one.
     */
    private void showSecondary(AlertDialog value) {
        if (preview != null) preview.dismiss(); preview = value;
        value.setOnDismissListener(ignored -> { if (preview == value) preview = null; });
        value.show();
    }

    /**
     * Runs on the worker thread. A GET carries the source and profile in the query, and a POST
     * carries them in the JSON body along with hiddenQualities.
     */
    private JSONObject call(boolean post, JSONArray hidden) throws Exception {
        if (!alive() || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
        String path = "/api/channel-quality" + (post ? "" : "?sourceId=" + ApiClient.query(sourceId)
                + "&profileId=" + ApiClient.query(profileId));
        HttpUrl url = NetSecurity.https(origin + path);
        // The built URL is checked against the panel origin so the query text cannot move the
        // request to another host.
        if (!NetSecurity.sameOrigin(url, NetSecurity.https(origin))) throw new IOException("Invalid origin");
        Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json")
                .header("X-LumaDock-Client", "android");
        if (bearer != null && !bearer.isEmpty()) builder.header("Authorization", "Bearer " + bearer);
        if (post) builder.post(RequestBody.create(ApiClient.json("sourceId", sourceId, "profileId",
                profileId, "hiddenQualities", hidden).toString(), MediaType.get("application/json; charset=utf-8")));
        // Stored before the second alive check, so a release that slips in between either sees
        // this call or makes the check cancel it.
        Call created = http.newCall(builder.build()); activeCall = created;
        try { if (!alive()) { created.cancel(); throw new IOException("Cancelled"); }
            try (Response response = created.execute()) {
                if (!response.isSuccessful() || response.body() == null) throw new IOException("Channel settings unavailable");
                // The body is read through ApiClient.readBounded with a limit of 262144 bytes, and
                // any non-2xx status or missing body becomes an IOException.
                return new JSONObject(ApiClient.readBounded(response.body().byteStream(), 256 * 1024));
            }
        } finally { if (activeCall == created) activeCall = null; }
    }

    /**
     * Both responses must echo the requested source and profile and carry classificationVersion 1;
     * a missing version defaults to -1 and fails. hiddenQualities must hold at most five distinct
     * known strings.
     */
    private void validate(JSONObject value, boolean loadResponse) throws Exception {
        if (!sourceId.equals(value.optString("sourceId")) || !profileId.equals(value.optString("profileId"))
                || value.optInt("classificationVersion", -1) != 1) throw new IOException("Incomplete channel scope");
        JSONArray hidden = value.optJSONArray("hiddenQualities");
        if (hidden == null || hidden.length() > KEYS.length) throw new IOException("Invalid channel rules");
        Set<String> unique = new HashSet<>();
        for (int i = 0; i < hidden.length(); i++) {
            Object item = hidden.get(i); if (!(item instanceof String)
                    || !known((String) item) || !unique.add((String) item)) throw new IOException("Invalid channel rule");
        }
        // Save responses skip the count checks but must report ok true.
        if (!loadResponse) { if (!value.optBoolean("ok")) throw new IOException("Channel rules not saved"); return; }
        String status = value.optString("status");
        if (!status.equals("ready") && !status.equals("unavailable")) throw new IOException("Invalid channel counts");
        // Counts must cover every key and sum exactly to total, with visibleTotal not above it.
        // For example SD 10, HD 20, FHD 5, UHD 0 and UNKNOWN 3 require total 38, and a missing key
        // throws from value.get.
        if (status.equals("ready")) {
            JSONObject counts = value.optJSONObject("counts");
            if (counts == null) throw new IOException("Missing channel counts");
            long total = 0;
            for (String key : KEYS) total += count(counts, key);
            long all = count(value, "total"), visible = count(value, "visibleTotal");
            if (total != all || visible > all) throw new IOException("Inconsistent channel counts");
        } else if (!value.isNull("counts") || !value.isNull("total") || !value.isNull("visibleTotal"))
            throw new IOException("Unconfirmed channel counts");
    }

    /**
     * Accepts only whole numbers from 0 to 1,000,000. For example 12.5 gives longValue 12, and the
     * mismatch with doubleValue rejects it; -1 also fails.
     */
    private static long count(JSONObject value, String key) throws Exception {
        Object raw = value.get(key); if (!(raw instanceof Number)) throw new IOException("Invalid count");
        Number number = (Number) raw; long bounded = number.longValue();
        if (bounded < 0 || bounded > 1_000_000L || number.doubleValue() != bounded)
            throw new IOException("Invalid count");
        return bounded;
    }

    private static boolean known(String value) {
        for (String key : KEYS) if (key.equals(value)) return true; return false;
    }

    private static String friendly(String value, String fallback) {
        if (value == null) return fallback;
        String clean = value.replaceAll("[\\p{Cntrl}]", "").trim();
        return clean.isEmpty() || clean.matches("(?is).*(?:[a-z][a-z0-9+.-]*://|www\\.).*")
                ? fallback : clean.substring(0, Math.min(140, clean.length()));
    }

    /**
     * Runs only once, because closed is set first; that also makes the re-entry from the dismiss
     * listener return at once. Raising generation and clearing this handler's queue drops results
     * that are still waiting to be applied.
     */
    void release() {
        if (closed) return; closed = true; generation++; main.removeCallbacksAndMessages(null);
        // Each field is cleared before dismiss, so the dismiss callbacks see it already empty.
        AlertDialog nestedPreview = preview; preview = null; if (nestedPreview != null) nestedPreview.dismiss();
        AlertDialog currentDialog = dialog; dialog = null; if (currentDialog != null) currentDialog.dismiss();
        // Call and task are copied locally because the fields are cleared here and used later on
        // the cleanup thread.
        Call call = activeCall; activeCall = null; Future<?> task = pending; pending = null;
        // Network cancellation runs off the main thread.
        CLEANUP.execute(() -> { try { if (call != null) call.cancel(); if (task != null) task.cancel(true);
            // Cancels the dispatcher's remaining calls and evicts pooled connections. The worker
            // is shut down in finally, so it stops even if a cancel throws.
            http.dispatcher().cancelAll(); http.connectionPool().evictAll(); } finally { worker.shutdownNow(); } });
    }
}
