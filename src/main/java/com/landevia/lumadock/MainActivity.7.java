package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final ExecutorService progressIo = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private NativeSettings nativeSettings;
    private ImageLoader images; private ApiClient api; private SecureVault vault;
    private JSONObject user;
    private LinearLayout body;
    private String sourceId = "", profileId = "", screen = "home";
    private final BrowseMemory browseMemory = new BrowseMemory();
    private GlobalSearchView.State globalSearch = new GlobalSearchView.State();
    private final java.util.Map<String, String> rememberedFocus = new java.util.HashMap<>();
    private final LinkedHashMap<String, JSONObject> catalogMemory = new LinkedHashMap<>();
    private final java.util.Map<String, Long> catalogTimes = new java.util.HashMap<>();
    private volatile int generation = 0; private volatile boolean destroyed = false;
    private boolean foreground = false;
    private JSONObject playingItem;
    private JSONObject playingStream;
    private String playingSource = "";
    private String returnScreen = "browse";
    private long stoppedPosition = 0L;
    private JSONArray liveChannels = new JSONArray();
    private String liveChannelsSource = "";
    private TvGuideView guideView;
    private PlaybackController playback; private String pairId = "", pairToken = "", pairCode = ""; private long pairExpires = 0; private TextView pairFeedback;
    private UpdateManager updateManager; private UpdateManager.Release stagedRelease; private File stagedApk;
    private ContentRefreshDialog contentRefresh;
    private GuidePlayback guidePlayback;

    private final Runnable pairPoll = new Runnable() { public void run() { pollPair(); } };
    /**
     * Saves progress every 15 seconds while a player exists; the tick stops rescheduling itself
     * once playback is null.
     */
    private final Runnable progressTick = new Runnable() { public void run() { if (playback != null) { playback.save(); main.postDelayed(this, 15000); } } };

    private void saveProgress(long position, long duration) {
        // Source, profile, item and client are captured now, because playback may end or switch
        // before the background post runs.
        if (playingItem == null || position < 0) return; String source = playingSource, profile = profileId; JSONObject item = playingItem; ApiClient client = api;
        // One single-thread executor sends progress saves in the order they were made, so an older
        // position cannot overwrite a newer one. Failures are dropped silently.
        progressIo.execute(() -> { try { client.post("/api/progress", ApiClient.json("sourceId", source, "itemId", item.optString("id"), "kind", item.optString("kind"), "title", item.optString("title"), "positionMs", position, "durationMs", duration, "profileId", profile, "seriesId", item.optString("seriesId"))); } catch (Exception ignored) {} });
    }
    private void returnFromPlayer() {
        // While the guide's embedded player is showing, Back only collapses it and leaves playback
        // running.
        if (guidePlayback != null && screen.equals("guide-player")) { guidePlayback.collapse(); return; }
        // The ticker is stopped and the position captured before the player is released, since
        // position is unreadable afterwards.
        main.removeCallbacks(progressTick); if (playback != null) { stoppedPosition = playback.position(); playback.release(); playback = null; } getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); playingStream = null;
        if (returnScreen.equals("home")) showHome();
        else if (returnScreen.equals("continue")) showSaved(true);
        else if (returnScreen.equals("favourites")) showSaved(false);
        else if (returnScreen.equals("guide")) showGuide();
        else if (returnScreen.equals("search")) showSearch();
        else if (returnScreen.equals("sports")) showSports();
        else showBrowse();
    }
    private void showSettings() {
        shell("settings", "Settings", "Your panel, app and playback essentials.", true);
        Ui.add(body, Ui.button(this, "Account · " + (user == null ? "Sign in" : user.optString("username", "Signed in")), true, this::showAccount), 18);
        Ui.add(body, Ui.button(this, "Update channels, movies, TV series & guide", false, this::updateContent), 18); Ui.add(body, Ui.button(this, "Hidden items & categories", false, this::showHidden), 18);
        // When settings change, browse memory, remembered focus and search state are reset, and
        // images are pointed at the current panel origin.
        nativeSettings = NativeSettings.install(this, body, api, source(), profileId, profileName(), () -> { browseMemory.clear(); rememberedFocus.clear(); globalSearch = new GlobalSearchView.State(); images.setPanelOrigin(api.origin); }); section("Connection", "LumaDock TV secure service"); Ui.add(body, Ui.button(this, "Reconnect / refresh account & sources", false, this::loadSession), 20);
        section("App updates", "Version 1.0.14 (15) · independently signed Android app."); LinearLayout update = Ui.row(this);
        Ui.addButton(update, Ui.button(this, "Check stable update", true, () -> checkUpdate("stable"))); Ui.addButton(update, Ui.button(this, "Check beta update", false, () -> checkUpdate("beta"))); Ui.add(body, update, 12);
        if (stagedApk != null && stagedRelease != null) Ui.add(body, Ui.button(this, "Install verified " + stagedRelease.name(), true, this::installStaged), 16);
        section("Playback", "Native Media3 player · adaptive HLS / DASH · audio and subtitle tracks · safe decoder fallback."); Ui.add(body, Ui.text(this, "Use the on-screen controls or remote media keys. Progress is saved every 15 seconds and when playback closes. Codec support follows this Android device.", 14, Ui.MUTED, false), 20);
        section("Privacy & security", "Sessions are encrypted with Android Keystore. Panel credentials stay separate from provider playback. No ads or third-party analytics."); Ui.add(body, Ui.text(this, "The selected panel manages your account, sources and watch history. Sign out to revoke this device's current session.", 14, Ui.MUTED, false), 15); Ui.add(body, Ui.button(this, "Sign out", false, this::logout), 15);
    }
    private void section(String title, String text) { Ui.add(body, Ui.text(this, title, 19, Ui.TEXT, true), 8); Ui.add(body, Ui.text(this, text, 14, Ui.MUTED, false), 14); }
    private void updateContent() {
        // An earlier refresh dialog is released first, so only one refresh is live at a time.
        if (!requireSource() || user == null) return; if (contentRefresh != null) contentRefresh.release();
        // The local user holds the id string and hides the field; this.user is the live value
        // compared later.
        ApiClient client = api; String id = sourceId, profile = profileId, user = this.user.optString("id"); int owner = generation;
        // The refresh dialog may only act while this exact session still stands: same generation,
        // client, source, profile and user id, with the activity in the foreground and not
        // destroyed. A change to any of them turns the result stale.
        contentRefresh = new ContentRefreshDialog(this, client, io, main, id, profile, currentSourceName(), () -> !destroyed && foreground && generation == owner && api == client && sourceId.equals(id) && profileId.equals(profile) && this.user != null && user.equals(this.user.optString("id")), () -> {
            // A finished refresh drops every cached catalog and the live channel list, then
            // redraws whichever screen is showing; on the guide screens it reloads the existing
            // guide view in place rather than rebuilding it.
            catalogMemory.clear(); catalogTimes.clear(); liveChannels = new JSONArray(); liveChannelsSource = ""; contentRefresh = null;
            switch (screen) { case "browse": showBrowse(); break; case "favourites": showSaved(false); break; case "continue": showSaved(true); break; case "guide": case "guide-player": if (guideView != null) guideView.refreshData(); else showGuide(); break; case "settings": showSettings(); break; default: showHome(); }
        });
    }
    private void checkUpdate(String channel) {
        TextView status = status("Checking the signed " + channel + " release…");
        // The worker packs the release into JSON with the payload and signature in Base64
        // (NO_WRAP, no line breaks), and the main thread decodes them back into a Release, because
        // task hands only a JSONObject to its callback.
        task(() -> { UpdateManager.Release release = updateManager.check(channel); return ApiClient.json("marker", "ok", "payload", release.data, "signedPayload", Base64.encodeToString(release.payload, Base64.NO_WRAP), "signature", Base64.encodeToString(release.signature, Base64.NO_WRAP)); }, data -> {
            stagedRelease = new UpdateManager.Release(data.getJSONObject("payload"), Base64.decode(data.getString("signedPayload"), Base64.DEFAULT), Base64.decode(data.getString("signature"), Base64.DEFAULT), channel);
            // Any release whose code is 15 or lower counts as current, so an equal or older build
            // is never offered; the threshold has to move with each new build number.
            if (stagedRelease.code() <= 15) { status.setText("You are up to date on " + channel + "."); return; }
            status.setText("Signature verified · " + stagedRelease.name());
            // The size is converted from bytes to MiB by dividing by 1048576 (2^20), for example
            // 20971520 gives 20.0.
            new AlertDialog.Builder(this).setTitle("Update " + stagedRelease.name()).setMessage(stagedRelease.notes() + "\n\n" + (stagedRelease.data.getLong("size") / 1048576f) + " MiB · Signed release").setPositiveButton("Download", (i, w) -> downloadUpdate(status)).setNegativeButton("Later", null).show();
        }, status);
    }
    private void downloadUpdate(TextView status) {
        UpdateManager.Release release = stagedRelease; UpdateManager manager = updateManager; int owner = generation; status.setText("Downloading and verifying…");
        // Progress text is only written while the generation that started the download is current.
        // The final result is dropped if the activity was destroyed or the update manager was
        // replaced while downloading.
        io.execute(() -> { try { File apk = manager.download(release, percent -> main.post(() -> { if (owner == generation) status.setText("Downloading " + percent + "%"); })); main.post(() -> { if (destroyed || manager != updateManager) return; stagedApk = apk; stagedRelease = release; new AlertDialog.Builder(this).setTitle("Update verified").setMessage("Size, SHA-256, package, version and Android signing identity all match. Android will ask you to approve installation.").setPositiveButton("Install", (i, w) -> installStaged()).setNegativeButton("Later", (i, w) -> { if (screen.equals("settings")) showSettings(); }).show(); }); } catch (Exception e) { main.post(() -> { if (!destroyed) showError(status, e); }); } });
    }
    private void installStaged() {
        if (stagedApk == null || stagedRelease == null) return;
        // Without install permission the user is sent to Android settings and must press Install
        // again once it is allowed.
        if (!updateManager.hasInstallerPermission()) { new AlertDialog.Builder(this).setTitle("Allow app updates").setMessage("Android needs your approval for LumaDock TV to open its installer. Return here and select Install once enabled.").setPositiveButton("Open Android settings", (i, w) -> updateManager.openPermission()).setNegativeButton("Cancel", null).show(); return; }
        TextView status = status("Rechecking the staged APK…"); File apk = stagedApk; UpdateManager.Release release = stagedRelease; UpdateManager manager = updateManager;
        // The staged APK is checked against the release code again on a worker just before
        // installing, because the file may have been sitting on disk since the download. The
        // installer itself is launched back on the main thread.
        io.execute(() -> { try { manager.verifyPackage(apk, release.code()); main.post(() -> { try { manager.install(apk, release); } catch (Exception e) { showError(status, e); } }); } catch (Exception e) { main.post(() -> showError(status, e)); } });
    }
    private void logout() {
        new AlertDialog.Builder(this).setTitle("Sign out this device?").setMessage("Your profile and source settings will remain available when you sign in again.").setPositiveButton("Sign out", (i, w) -> {
            // A separate client carries the current origin and bearer, so the logout request still
            // authenticates even though the callback clears api.bearer.
            ApiClient client = new ApiClient(api.origin, api.bearer); TextView status = status("Ending this device's session…");
            // Local credentials are wiped only after the logout call succeeds; on failure the
            // session stays stored and the error shows in the status line.
            task(() -> client.post("/api/auth/logout", new JSONObject()), o -> { vault.clear(api.origin); api.bearer = ""; user = null; clearNavigationMemory(); showLogin(); }, status);
        }).setNegativeButton("Cancel", null).show();
    }
    private void showPairing() { showPairing(false); }
    private void showPairing(boolean resume) {
        shell("pair", "Welcome aboard", "Approve a code in your LumaDock panel.", false);
        // A resumed pairing keeps its id, token and code so the same code can still be approved; a
        // fresh visit starts blank.
        if (!resume) { pairId = ""; pairToken = ""; pairCode = ""; }
        LinearLayout card = Ui.column(this); Ui.pad(card, 25); card.setBackground(Ui.shape(this, Color.argb(196, 17, 32, 51), 0, 0, 8)); Ui.add(card, Ui.text(this, "A simple connection.\nA secure start.", 28, Ui.TEXT, true), 15); Ui.add(card, Ui.text(this, "Approve this code in Devices in your LumaDock panel, or return to sign in with your TV account.", 16, Ui.MUTED, false), 20);
        TextView code = Ui.text(this, pairCode.isEmpty() ? "— — — —" : pairCode, 40, Ui.AMBER, true); code.setLetterSpacing(.12f); Ui.add(card, code, 12); TextView status = Ui.text(this, pairToken.isEmpty() ? "Create a pairing code to begin." : "Waiting for your approval…", 14, Ui.MUTED, false); Ui.add(card, status, 16); pairFeedback = status;
        Ui.add(card, Ui.button(this, "Create pairing code", true, () -> beginPair(code, status)), 12); Ui.add(body, card, 20); LinearLayout links = Ui.row(this); Ui.addButton(links, Ui.button(this, "Sign in with account", false, this::showLogin)); Ui.add(body, links, 14); Ui.add(body, Ui.text(this, "Only approve a code on your own trusted panel. Pairing codes expire in five minutes.", 13, Ui.MUTED, false), 10);
        // Polling restarts only when a token exists from an earlier request.
        if (resume && !pairToken.isEmpty()) main.postDelayed(pairPoll, 1000);
    }
    private void beginPair(TextView code, TextView status) {
        // Pending polls are cancelled and the old request is forgotten before a new one starts, so
        // a late poll cannot apply an approval to the wrong code.
        main.removeCallbacks(pairPoll); pairId = ""; pairToken = ""; pairCode = ""; code.setText("• • • •"); status.setText("Creating your secure pairing request…"); pairFeedback = status;
        task(() -> api.anonymous("/api/pair/start", ApiClient.json("deviceName", "LumaDock · " + Build.MANUFACTURER + " " + Build.MODEL)), o -> { pairId = o.getString("pairId"); pairToken = o.getString("pairingToken"); pairExpires = o.getLong("expiresAt"); pairCode = o.getString("code"); code.setText(pairCode); status.setText("Waiting for your approval…"); main.postDelayed(pairPoll, 2500); }, status);
    }
    private void pollPair() {
        // Polling stops on its own once the user leaves the pair screen or the request was reset.
        // Pending callbacks then exit here without being removed.
        if (!screen.equals("pair") || pairId.isEmpty() || pairToken.isEmpty()) return;
        // pairExpires is in seconds, so the clock is divided by 1000 before comparing. Clearing
        // the token stops any further polling.
        if (System.currentTimeMillis() / 1000 >= pairExpires) { pairFeedback.setText("This pairing code expired. Create a new code."); pairToken = ""; return; }
        String id = pairId, token = pairToken; int owner = generation; ApiClient client = api;
        io.execute(() -> { try {
            JSONObject response = client.anonymous("/api/pair/poll", ApiClient.json("pairId", id, "pairingToken", token));
            // A poll answer is ignored once the activity is gone, the generation moved on or the
            // client was swapped. An approval with no token is a dead end. Any status other than
            // approved or expired polls again after 2.5 seconds.
            main.post(() -> { if (destroyed || owner != generation || client != api) return; String status = response.optString("status"); if (status.equals("approved")) { String bearer = response.optString("token"); if (bearer.isEmpty()) { pairFeedback.setText("Approval could not be collected. Create a new code."); return; } try { vault.put(client.origin, bearer); api.bearer = bearer; pairToken = ""; pairId = ""; loadSession(); } catch (Exception e) { showError(pairFeedback, e); } } else if (status.equals("expired")) { pairFeedback.setText("This pairing code expired. Create a new code."); pairToken = ""; } else main.postDelayed(pairPoll, 2500); });
        } catch (Exception e) { main.post(() -> { if (!destroyed && owner == generation) { pairFeedback.setText("Panel unavailable. Retrying while the code is valid…"); main.postDelayed(pairPoll, 5000); } }); } });
    }

}
