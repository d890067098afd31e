package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private ImageLoader images;
    private LinearLayout body;
    private ScrollView bodyScroll;
    private TvGuideView guideView;
    private PlaybackController playback;
    private GuidePlayback guidePlayback;
    private boolean openingPlayerGuide;
    private View screenRoot;
    private JSONObject playingItem;
    private JSONObject playingStream;
    private JSONObject user;
    private JSONArray profiles = new JSONArray();
    private JSONArray liveChannels = new JSONArray();
    private String liveChannelsSource = "";
    private String sourceId = "";
    private String profileId = "";
    private String screen = "home";
    private String kind = "live";
    private String seriesId = "";
    private final Set<String> favourites = new HashSet<>();
    private GlobalSearchView.State globalSearch = new GlobalSearchView.State();
    private final GuideMemory guideMemory = new GuideMemory();
    private int savedPage = 1;
    private volatile int generation = 0;
    private volatile boolean destroyed = false;
    private boolean foreground = false;

    private String playingSource = "";
    private String returnScreen = "browse";
    private long stoppedPosition = 0L;
    private final Runnable pairPoll = new Runnable() {
        @Override
        public void run() {
            pollPair();
        }
    };
    // Saves playback progress every 15 seconds while a player is active.
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playback != null) {
                playback.save();
                // The tick reschedules itself only while a player exists, so it stops on its own
                // once playback is cleared.
                main.postDelayed(this, 15000L);
            }
        }
    };

    private String formatEpg(JSONArray programmes) {
        // Only programmes that have not ended are shown, up to three, labelled NOW when already
        // started and NEXT otherwise.
        if (programmes == null || programmes.length() == 0) return "No programme information is available for this channel.";
        // Programme times are in epoch seconds, so the clock is converted to seconds for
        // comparison and back to milliseconds for display.
        long now = System.currentTimeMillis() / 1000L;
        StringBuilder out = new StringBuilder();
        java.text.DateFormat format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        int shown = 0;
        for (int i = 0; i < programmes.length() && shown < 3; i++) {
            JSONObject programme = programmes.optJSONObject(i);
            if (programme == null || programme.optLong("end") <= now) continue;
            String label = programme.optLong("start") <= now ? "NOW" : "NEXT";
            if (out.length() > 0) out.append("\n\n");
            out.append(label).append("  ").append(format.format(new java.util.Date(programme.optLong("start") * 1000L)))
                    .append(" – ").append(format.format(new java.util.Date(programme.optLong("end") * 1000L))).append("\n")
                    .append(programme.optString("title"));
            String description = programme.optString("description");
            // Long descriptions are cut to 200 characters with an ellipsis to keep the dialog
            // readable.
            if (!description.isEmpty()) out.append("\n").append(description.length() > 200 ? description.substring(0, 200) + "…" : description);
            shown++;
        }
        // When every programme has already ended, the list is not empty but nothing is shown, so a
        // separate message is used.
        return out.length() == 0 ? "No current programme information is available." : out.toString();
    }

    private void showGuide() {
        shell("guide", "", "", true);
        if (!requireSource() || user == null) return;
        int token = generation; ApiClient owner = api; String source = sourceId, profile = profileId, userId = user.optString("id");
        // Guide memory and preview state are keyed by server, user, source and profile, so
        // switching any one of them never reuses another tenant's data.
        String tenant = owner.origin + "|" + userId + "|" + source + "|" + profile;
        // The guide stays valid only while the same session, source and profile are on screen.
        TvGuideView.Current current = () -> {
            if (destroyed || !foreground || !screen.equals("guide") || generation != token || api != owner || !sourceId.equals(source) || !profileId.equals(profile) || user == null || !userId.equals(user.optString("id"))) return false;
            return true;
        };
        TvGuideView view = new TvGuideView(this, owner, images, io, main, source, profile, guideMemory, tenant, current, new TvGuideView.Listener() {
            @Override public void watch(JSONObject channel) { if (current.valid() && guidePlayback != null) guidePlayback.select(channel, false); }
            @Override public void favourite(JSONObject item, Runnable done) { if (current.valid()) toggleFavourite(item, source, null, done); }
            @Override public void hide(JSONObject item, AlertDialog parent) { if (current.valid()) confirmHide(source, "item", "live", item.optString("id"), item.optString("title"), parent); }
            @Override public void update() { if (current.valid()) updateContent(); }
            @Override public void error(TextView target, Exception failure) {
                if (!current.valid()) return;
                // Access errors on the guide's own requests also stop the preview, since the
                // stream it plays would fail for the same reason.
                if (guidePlayback != null && failure instanceof ApiClient.ApiException && Arrays.asList(401, 403, 404).contains(((ApiClient.ApiException) failure).status)) guidePlayback.failure(guidePlayback.state.revision(), "Preview access changed. Sign in or choose another source.");
                showError(target, failure);
            }
            @Override public void expandPreview() { if (guidePlayback != null) guidePlayback.expand(); }
            @Override public void stopPreview() { if (guidePlayback != null) guidePlayback.stop(); }
            @Override public void retryPreview() { if (guidePlayback != null) guidePlayback.retry(); }
            @Override public void previewInfo() { if (guidePlayback != null) guidePlayback.info(); }
        });
        guideView = view;
        // The guide replaces the scrolling body at the same index and takes all remaining height,
        // with weight 1 and height 0.
        LinearLayout parent = (LinearLayout) bodyScroll.getParent();
        int index = parent.indexOfChild(bodyScroll);
        parent.removeView(bodyScroll);
        parent.addView(view, index, new LinearLayout.LayoutParams(-1, 0, 1));
        guidePlayback = new GuidePlayback(view, screenRoot, tenant, token, owner, source, profile, userId);
    }

    private void closeGuidePlayback() {
        // The field is cleared before close, so callbacks fired during close see no guide
        // playback.
        GuidePlayback closing = guidePlayback; guidePlayback = null; if (closing != null) closing.close();
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    private void adoptIntoGuide(PlaybackController activePlayback, JSONObject item, JSONObject stream, String identity) {
        // The controller is detached from both owners before the guide is rebuilt, so neither the
        // guide preview nor the full-screen player releases it while it is being handed over.
        if (guidePlayback != null && guidePlayback.controller == activePlayback) guidePlayback.controller = null;
        if (playback == activePlayback) playback = null;
        detach(activePlayback.view());
        showGuide();
        // The running player is handed to the guide only if the source did not change; otherwise
        // it is released so its stream does not keep playing off screen.
        if (guidePlayback != null && sourceId.equals(identity)) guidePlayback.adopt(item, stream, activePlayback);
        else activePlayback.release();
    }

    private void showSaved(boolean progress) {
        shell(progress ? "continue" : "favourites", progress ? "Continue watching" : "Your favourites", currentSourceName() + " · " + profileName(), true);
        if (!requireSource()) return;
        TextView status = status("Loading your collection…");
        LinearLayout grid = Ui.column(this);
        Ui.add(body, grid, 12);
        String owningSource = sourceId;
        task(() -> api.get((progress ? "/api/progress?" : "/api/favourites?") + sourceQuery(owningSource)), data -> {
            status.setVisibility(View.GONE);
            JSONArray items = data.optJSONArray("items");
            if (!progress) setFavouriteItems(owningSource, items);
            if (items == null || items.length() == 0) {
                Ui.add(grid, Ui.text(this, progress ? "Your films and episodes will appear here after you start watching." : "Save a title from its details to keep it here.", 16, Ui.MUTED, false), 12);
            } else {
                // Ceiling division into pages of 60, for example 121 items give 3 pages; at least
                // one page is kept so the clamp below stays in range.
                int pages = Math.max(1, (items.length() + 59) / 60);
                // The clamp keeps a page number left over from a longer list valid, for example
                // page 3 after the list shrinks to 2 pages.
                savedPage = Math.min(Math.max(1, savedPage), pages);
                JSONArray visible = new JSONArray();
                // Page 2 shows indices 60 to 119, cut short at the end of the list.
                for (int i = (savedPage - 1) * 60; i < Math.min(savedPage * 60, items.length()); i++) visible.put(items.getJSONObject(i));
                addGrid(grid, visible, owningSource, true);
                if (pages > 1) {
                    LinearLayout nav = Ui.row(this);
                    if (savedPage > 1) Ui.addButton(nav, Ui.button(this, "‹ Previous", false, () -> { savedPage--; showSaved(progress); }));
                    Ui.addButton(nav, Ui.text(this, "Page " + savedPage + " / " + pages, 13, Ui.MUTED, false));
                    if (savedPage < pages) Ui.addButton(nav, Ui.button(this, "Next ›", true, () -> { savedPage++; showSaved(progress); }));
                    Ui.add(grid, nav, 8);
                }
            }
        }, status);
    }

    private void showAccount() {
        if (user == null) {
            showLogin();
            return;
        }
        shell("account", "Your account", "Sign-in and viewing preferences, inside the app.", true);
        LinearLayout card = Ui.column(this);
        Ui.pad(card, 24);
        card.setBackground(Ui.shape(this, Color.argb(216, 17, 32, 51), 0, 0, 8));
        Ui.add(card, Ui.text(this, "SIGNED IN", 11, Ui.CYAN, true), 10);
        Ui.add(card, Ui.text(this, user.optString("username", "TV account"), 28, Ui.TEXT, true), 18);
        Ui.add(card, Ui.text(this, "LumaDock TV secure service\nSource: " + currentSourceName() + "\nProfile: " + profileName(), 15, Ui.MUTED, false), 22);
        Ui.add(card, Ui.button(this, "Switch account / sign out", true, this::logout), 12);
        Ui.add(card, Ui.button(this, "Choose viewing profile", false, this::showProfiles), 12);
        Ui.add(card, Ui.button(this, "Choose source", false, this::chooseSource), 0);
        Ui.add(body, card, 18);
        Ui.add(body, Ui.text(this, "Your password is never saved in this app. Sign out ends this device's session. Your favourites and progress stay with your panel account.", 14, Ui.MUTED, false), 12);
    }

    private void showProfiles() {
        shell("profiles", "Make it yours", "Profiles keep each person's favourites and progress separate.", true);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            String id = profile.optString("id");
            Ui.add(body, Ui.button(this,
                    (id.equals(profileId) ? "✓  " : "") + profile.optString("name") + (profile.optBoolean("kids") ? " · Kids profile" : ""),
                    id.equals(profileId),
                    () -> {
                        profileId = id;
                        saveSelection();
                        // Favourites belong to a profile, so the cached set and the search state
                        // are cleared before the new profile's home screen loads.
                        favourites.clear();
                        globalSearch = new GlobalSearchView.State();
                        showHome();
                    }), 12);
        }
        Ui.add(body, Ui.button(this, "Create profile", false, this::createProfile), 15);
        Ui.add(body, Ui.text(this, "Kids profiles are labels. They do not automatically filter provider content.", 13, Ui.MUTED, false), 10);
    }

    private void createProfile() {
        LinearLayout form = Ui.column(this);
        Ui.pad(form, 20);
        EditText name = Ui.input(this, "Profile name", false);
        Ui.add(form, name, 14);
        CheckBox kids = new CheckBox(this);
        kids.setText("Kids profile label");
        kids.setTextColor(Ui.TEXT);
        Ui.add(form, kids, 14);
        TextView error = Ui.text(this, "", 13, Ui.MUTED, false);
        Ui.add(form, error, 8);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("New profile").setView(form).setNegativeButton("Cancel", null).setPositiveButton("Create", null).create();
        // The positive button is rewired so an empty name keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) {
                error.setText("Enter a profile name.");
                return;
            }
            task(() -> api.post("/api/profiles", ApiClient.json("name", value, "kids", kids.isChecked())), result -> {
                dialog.dismiss();
                loadSession();
            }, error);
        }));
        dialog.show();
    }

    private void startPlayback(JSONObject item, String identity) {
        startPlayback(item, identity, false);
    }

    private void startPlayback(JSONObject item, String identity, boolean live) {
        // The return target is only recorded when coming from a non-player screen, so switching
        // channels inside the player still returns to the original screen.
        if (!screen.equals("player")) {
            returnScreen = screen;
        }
        if (playback != null) {
            playback.release();
            playback = null;
        }
        // The old progress tick is stopped while the new stream opens, so no progress is saved
        // against the new item before it plays.
        main.removeCallbacks(progressTick);
        playingItem = item;
        playingSource = identity;
        long requestedPosition = item.optLong("positionMs");
        // The start position is set from the item's own position first and refined with the
        // server's resume point once the stream arrives.
        stoppedPosition = PlaybackStartPolicy.position(live, requestedPosition, 0L);
        playingStream = null;
        shell("opening", "Preparing playback", item.optString("title"), true);
        TextView status = status("Opening the validated source stream…");
        // Kind and series fall back to the current browse context when the item does not carry
        // them.
        task(() -> api.get("/api/play?" + sourceQuery(identity) + "&itemId=" + ApiClient.query(item.optString("id")) + "&kind=" + ApiClient.query(item.optString("kind", kind)) + "&seriesId=" + ApiClient.query(item.optString("seriesId", seriesId))), stream -> {
            playingStream = stream;
            stoppedPosition = PlaybackStartPolicy.position(live, requestedPosition, stream.optLong("resumeMs"));
            showPlayer();
        }, status);
        Ui.add(body, Ui.button(this, "‹ Back to browse", false, this::returnFromPlayer), 10);
    }

    private void showPlayer() throws Exception {
        // The screen is marked as the player before the foreground check so that, when the
        // activity is in the background, the player can be rebuilt from the stored item, stream
        // and position once it returns.
        screen = "player";
        if (!foreground) return;
        main.removeCallbacks(pairPoll);
        // Bumping the generation invalidates every earlier guide validity check and pending
        // guide-capability callback captured under the old token, so work started for a previous
        // screen drops its result.
        generation++;
        screen = "player";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playback = new PlaybackController(this, playingStream, stoppedPosition, images, new PlaybackController.Listener() {
            @Override public void progress(long position, long duration) { saveProgress(position, duration); }
            @Override public void error(String message) {
                if (!foreground || playback == null) return;
                if (guidePlayback != null && guidePlayback.controller == playback) {
                    guidePlayback.failure(guidePlayback.state.revision(), message);
                    return;
                }
                new AlertDialog.Builder(MainActivity.this).setTitle("Playback interrupted").setMessage(message)
                        .setPositiveButton("Try again", (dialog, which) -> {
                            // A retry resumes from where the failed player stopped instead of the
                            // original start position.
                            if (playback != null) { stoppedPosition = playback.position(); playback.release(); }
                            try { showPlayer(); } catch (Exception failure) { showError(null, failure); }
                        })
                        .setNegativeButton("Back", (dialog, which) -> returnFromPlayer()).show();
            }
            @Override public void back() { returnFromPlayer(); }

            @Override public void channel(int offset) {
                if (guidePlayback != null && guidePlayback.controller == playback) guidePlayback.change(offset);
                else changeChannel(offset);
            }
            @Override public void guide() { showPlayerGuide(); }
            @Override public void state(boolean active, boolean loading) {
                // Loading state is forwarded only while the guide owns this controller; a
                // full-screen player has no preview to update.
                if (guidePlayback != null && guidePlayback.controller == playback) guidePlayback.view.previewState(active, loading);
            }
        });
        setContentView(playback.view());
        applyImmersiveMode();
        playback.start();
        main.removeCallbacks(progressTick);
        main.postDelayed(progressTick, 15_000);
        // The channel list is fetched only when it is missing or belongs to another source, so
        // channel up/down works without reopening Live TV.
        if (playingStream.optBoolean("live") && (!playingSource.equals(liveChannelsSource) || liveChannels.length() == 0)) loadPlayerChannels(playingSource);
    }

    private void loadPlayerChannels(String source) {
        task(() -> api.get("/api/catalog?" + sourceQuery(source) + "&kind=live&page=1"), data -> {
            JSONArray items = data.optJSONArray("items");
            if (items != null) {
                liveChannels = items;
                liveChannelsSource = source;
            }
        }, null);
    }

    private void changeChannel(int direction) {
        // Channel changes need the current source's list with at least two channels; otherwise
        // there is nothing to step to.
        if (playingItem == null || !playingSource.equals(liveChannelsSource) || liveChannels.length() < 2) {
            Toast.makeText(this, "Open Live TV to choose another channel.", Toast.LENGTH_SHORT).show();
            return;
        }
        int current = -1;
        for (int i = 0; i < liveChannels.length(); i++) {
            if (liveChannels.optJSONObject(i).optString("id").equals(playingItem.optString("id"))) current = i;
        }
        // The modulo wraps in both directions, for example with 5 channels stepping back from
        // index 0 gives 4; an unknown current channel starts at 0.
        int next = current < 0 ? 0 : (current + direction + liveChannels.length()) % liveChannels.length();
        JSONObject item = liveChannels.optJSONObject(next);
        if (item != null) startPlayback(item, playingSource);
    }

    private void showPlayerGuide() {
        if (guidePlayback != null) { guidePlayback.collapse(); return; }
        if (playingItem == null || playback == null) return;
        // The timeline guide only takes over a live stream from the currently selected source with
        // a signed-in user; anything else gets the simple dialog.
        if (!playingItem.optString("kind").equals("live") || playingStream == null || !playingStream.optBoolean("live") || !playingSource.equals(sourceId) || user == null) {
            showPlayerGuideLegacy(); return;
        }
        // Guards against a second guide request while the capability probe is still running, so
        // one button press cannot open the guide twice.
        if (openingPlayerGuide) return; openingPlayerGuide = true;
        // These values are captured on the main thread; the background callback compares them
        // again so a result that arrives after the user changed screen, session or player is
        // discarded.
        PlaybackController expectedPlayback = playback; JSONObject expectedItem = playingItem, expectedStream = playingStream; String expectedSource = playingSource; int token = generation; ApiClient owner = api;
        // Servers without guide timeline support fall back to the simple now & next dialog.
        io.execute(() -> { try {
            JSONObject health = owner.get("/health");
            JSONObject capabilities = health.optJSONObject("capabilities");
            boolean supported = GuideTimeline.supported(health.optString("version"), health.optBoolean("guideTimeline") || capabilities != null && capabilities.optBoolean("guideTimeline"));
            main.post(() -> {
                // A stale result also leaves openingPlayerGuide set; only a callback that still
                // matches the captured state clears it.
                if (destroyed || !foreground || generation != token || api != owner || playback != expectedPlayback) return;
                openingPlayerGuide = false; if (supported) adoptIntoGuide(expectedPlayback, expectedItem, expectedStream, expectedSource); else showPlayerGuideLegacy();
            });
        } catch (Exception failure) { main.post(() -> {
            if (destroyed || !foreground || generation != token || api != owner || playback != expectedPlayback) return;
            openingPlayerGuide = false;
            // A 401 means the session itself is gone, so it is reported as an error; any other
            // failure still gives the viewer the simple now & next dialog.
            if (failure instanceof ApiClient.ApiException && ((ApiClient.ApiException) failure).status == 401) showError(null, failure); else showPlayerGuideLegacy();
        }); }});
    }

    private void showPlayerGuideLegacy() {
        JSONObject channel = playingItem; if (channel == null) return; String identity = playingSource; TextView epg = Ui.text(this, "Loading now & next…", 16, Ui.TEXT, false); Ui.pad(epg, 22);
        new AlertDialog.Builder(this).setTitle(channel.optString("title")).setView(Ui.scroll(this, epg)).setPositiveButton("Return to player", null).create().show();
        task(() -> api.get("/api/epg?" + sourceQuery(identity) + "&channelId=" + ApiClient.query(channel.optString("id"))), data -> epg.setText(formatEpg(data.optJSONArray("programmes"))), epg);
    }
}
