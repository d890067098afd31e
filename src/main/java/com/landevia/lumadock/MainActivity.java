package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    interface Work { JSONObject run() throws Exception; }
    interface Done { void accept(JSONObject value) throws Exception; }

    private static final class LoginForm {
        ApiClient client;
        TextView feedback;
        int generation;
        TextView hint;
        boolean loadingProviders;
        Button pair;
        EditText password;
        Button provider;
        Button refresh;
        Button signIn;
        boolean submitting;
        EditText username;
    }

    private static final String LOCAL_LOGIN_PROVIDER = "@lumadock-account";

    private SharedPreferences preferences;
    private SecureVault vault;
    private ApiClient api;
    private UpdateManager updateManager;
    private ImageLoader images;
    private ArtAssets artwork;
    private PlaybackController playback;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final ExecutorService progressIo = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private ScrollView bodyScroll;
    private EditText loginPassword;
    private EditText loginUsername;
    private LoginForm loginForm;
    private TextView pairFeedback;

    private JSONObject user;
    private JSONArray sources = new JSONArray(), profiles = new JSONArray();
    private JSONArray categories = new JSONArray(), libraryGroups = new JSONArray();
    private String browseGroup = "";
    private String seriesReturnGroup = "";
    private JSONArray liveChannels = new JSONArray();
    private String liveChannelsSource = "";
    private String sourceId = "", profileId = "", screen = "home", kind = "live", query = "", category = "", seriesId = "", seriesTitle = "";
    private String focusItem = "";
    private int favouriteRevision;
    private final Set<String> favourites = new HashSet<>();
    private final BrowseMemory browseMemory = new BrowseMemory();
    private GlobalSearchView.State globalSearch = new GlobalSearchView.State();
    private SportsGuideView.State sportsState = new SportsGuideView.State();
    private TvGuideView guideView;
    private SportsGuideView sportsView;
    private JSONObject detailItem;
    private JSONObject previewItem;
    private String searchReturnScreen = "home";
    private String browseLetter = "";
    private String browseSort = "default";
    private String seriesSourceId = "";
    private String seriesReturnLetter = "", seriesReturnSort = "default";
    private String hiddenSourceId = "";
    private HiddenContentManagement hiddenManagement;
    private final GuideMemory guideMemory = new GuideMemory();
    private final Map<String, String> rememberedFocus = new HashMap<>();
    private final LinkedHashMap<String, JSONObject> catalogMemory = new LinkedHashMap<>();
    private final Map<String, Long> catalogTimes = new HashMap<>();
    private String detailSource = "";
    private View screenRoot;
    private LinearLayout homePreview;
    private LinearLayout browseCategoryRail;
    private Runnable pendingPreview;
    private JSONArray loginProviders = new JSONArray();
    private String loginProviderId = "";
    private String loginProviderOrigin = "";
    private int loginProviderFetchRevision = 0;
    private int loginAttemptRevision = 0;
    private AlertDialog loginProviderDialog, detailDialog;
    private int savedPage = 1;
    private int seriesReturnPage = 1;
    private String seriesReturnScreen = "browse";
    private String seriesReturnQuery = "";
    private String seriesReturnCategory = "";
    private int page = 1;
    private volatile int generation = 0;
    private volatile boolean destroyed = false;
    private boolean wide = false, foreground = false, openingPlayerGuide = false;
    private JSONObject playingItem, playingStream;
    private GuidePlayback guidePlayback;
    private UpdateManager.Release stagedRelease;
    private File stagedApk;
    private String playingSource = "";
    private String returnScreen = "browse";
    private NativeSettings nativeSettings;
    private ContentRefreshDialog contentRefresh;
    private long stoppedPosition = 0;

    private String pairId = "", pairToken = "", pairCode = "";
    private long pairExpires = 0;
    private final Runnable pairPoll = new Runnable() { public void run() { pollPair(); } };
    /**
     * The loop re-posts itself every 15000 ms while playback exists. It stops by itself once
     * playback is null, and shell() also removes it.
     */
    private final Runnable progressTick = new Runnable() {
        public void run() {
            if (playback != null) {
                playback.save();
                main.postDelayed(this, 15_000);
            }
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        applyImmersiveMode();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        vault = new SecureVault(this);
        images = new ImageLoader();
        artwork = new ArtAssets(this);
        String origin = preferences.getString("panel", "https://panel.example");
        // If reading the stored token fails, the app falls back to the default panel with an empty
        // bearer. That leads onCreate to show the login screen.
        try { api = new ApiClient(origin, vault.get(origin)); }
        catch (Exception ignored) { api = new ApiClient("https://panel.example", ""); }
        // Source and profile choices are stored per panel origin, so switching panels does not
        // carry selections across.
        sourceId = preferences.getString("source:" + api.origin, "");
        profileId = preferences.getString("profile:" + api.origin, "");
        updateManager = new UpdateManager(this, api);
        images.setPanelOrigin(api.origin);
        if (api.bearer.isEmpty()) showLogin(); else loadSession();
    }

    private void task(Work work, Done done, TextView status) {
        // These are captured on the main thread when the task is queued. Comparing them later is
        // how task() notices that a navigation or client change happened while the work was in
        // flight.
        final int loadToken = generation;
        final ApiClient client = api;
        io.execute(() -> {
            // Runs on an io thread. If a newer shell() has bumped generation, or the client was
            // swapped after sign-in changes, the work is dropped before any network call is made.
            if (destroyed || loadToken != generation || client != api) return;
            try {
                JSONObject value = work.run();
                main.post(() -> {
                    // The same check runs again on the main thread, because the screen or client
                    // may have changed while the work ran. A late result must never draw into a
                    // screen that has already been replaced.
                    if (destroyed || loadToken != generation || client != api) return;
                    try { done.accept(value); }
                    catch (Exception e) { showError(status, e); }
                });
            } catch (Exception e) { main.post(() -> {
                // Errors from stale work are also dropped, so a failure from an old screen cannot
                // show a dialog or status over the current one.
                if (!destroyed && loadToken == generation && client == api) {
                    showError(status, e);
                }
            }); }
        });
    }

    private void showError(TextView status, Exception e) {
        // A 401 is only treated as an expired session while a bearer is still held. Clearing the
        // bearer first means that several failing tasks in flight trigger only one sign-out and
        // one login screen.
        if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).status == 401 && !api.bearer.isEmpty()) {
            vault.clear(api.origin);
            api.bearer = "";
            user = null;
            clearNavigationMemory();
            showLogin();
            return;
        }
        // Both the full origin and its bare host are replaced, so error text never shows the panel
        // address. The origin is replaced first, because replacing the host first would break the
        // longer match.
        String message = ApiClient.safeMessage(e.getMessage())
                .replace(api.origin, "LumaDock service")
                .replace(NetSecurity.https(api.origin).host(), "LumaDock service");
        if (status != null) {
            status.setText(message);
            status.setTextColor(Ui.RED);
            status.setVisibility(View.VISIBLE);
        } else new AlertDialog.Builder(this).setTitle("Unable to complete").setMessage(message).setPositiveButton("OK", null).show();
    }

    private JSONObject source() { return sourceById(sourceId); }

    private JSONObject sourceById(String id) {
        for (int index = 0; index < sources.length(); index++) {
            JSONObject value = sources.optJSONObject(index);
            if (value != null && id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    private String sourceName(String id) {
        JSONObject value = sourceById(id);
        return value == null ? "Source" : value.optString("name", "Source");
    }

    private String stateQuery() { return "&profileId=" + ApiClient.query(profileId); }
    private String sourceQuery(String id) { return "sourceId=" + ApiClient.query(id) + stateQuery(); }
    /**
     * The key has the form sourceId:kind:id. Missing fields fall back to the current source and
     * kind, so an item without a sourceId is keyed under whichever source is active.
     */
    private String favouriteKey(JSONObject value) {
        return value.optString("sourceId", sourceId) + ":" + value.optString("kind", kind) + ":" + value.optString("id");
    }
    private boolean isFavourite(JSONObject value) {
        // A server-supplied isFavourite flag takes precedence over the local set.
        return value.has("isFavourite") ? value.optBoolean("isFavourite") : favourites.contains(favouriteKey(value));
    }

    private void setFavouriteItems(String source, JSONArray values) throws JSONException {
        // All keys for this source are removed before re-adding, so the set mirrors the supplied
        // list exactly. A null list just clears that source.
        Iterator<String> iterator = favourites.iterator();
        while (iterator.hasNext()) if (iterator.next().startsWith(source + ":")) iterator.remove();
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            // Each item is stamped with this source, so the key built from it matches the prefix
            // removed above.
            value.put("sourceId", source);
            favourites.add(favouriteKey(value));
        }
    }


    private void releaseHiddenManagement() {
        if (hiddenManagement != null) {
            hiddenManagement.release();
            hiddenManagement = null;
        }
    }

    /**
     * This is called on sign-out, so that nothing from one account's browsing survives into the
     * next session.
     */
    private void clearNavigationMemory() {
        closeGuidePlayback();
        releaseHiddenManagement();
        if (guideView != null) { guideView.release(); guideView = null; }
        guideMemory.clear();
        favourites.clear();
        catalogMemory.clear();
        catalogTimes.clear();
        rememberedFocus.clear();
        browseMemory.clear();
        globalSearch = new GlobalSearchView.State();
        sportsState = new SportsGuideView.State();
        searchReturnScreen = "home";
        hiddenSourceId = "";
    }

    private String currentSourceName() {
        JSONObject value = source();
        return value == null ? "Select source" : value.optString("name", "Source");
    }

    private TextView status(String value) {
        TextView view = Ui.text(this, value, 14, Ui.MUTED, false);
        Ui.add(body, view, 14);
        return view;
    }

    private void title(String value, String detail) {
        TextView title = Ui.text(this, value, wide ? 31 : 25, screen.equals("continue") ? Ui.TEAL : Ui.TEXT, true);
        if (screen.equals("continue")) {
            title.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            title.setBackground(Ui.shape(this, Ui.DEEP_TEAL, 0, 0, 6));
        }
        Ui.add(body, title, 8);
        if (!detail.isEmpty()) Ui.add(body, Ui.text(this, detail, 14, Ui.MUTED, false), 22);
    }

    private void shell(String nextScreen, String titleText, String detail, boolean navigation) {
        closeGuidePlayback();
        releaseHiddenManagement();
        openingPlayerGuide = false;
        // Stopping the 15-second save loop before releasing playback matters. Otherwise
        // progressTick could run once more with a player that has just been released.
        main.removeCallbacks(progressTick);
        if (playback != null) { playback.release(); playback = null; }
        if (nativeSettings != null) { nativeSettings.release(); nativeSettings = null; }
        if (contentRefresh != null) { contentRefresh.release(); contentRefresh = null; }
        if (guideView != null) { guideView.release(); guideView = null; }
        if (sportsView != null) { sportsView.release(); sportsView = null; }
        if (pendingPreview != null) main.removeCallbacks(pendingPreview);
        pendingPreview = null;
        homePreview = null;
        previewItem = null;
        browseCategoryRail = null;
        // The dismiss listener is removed before dismissing, so tearing down the dialog does not
        // run its dismiss handling against a screen that is being replaced.
        if (detailDialog != null) { detailDialog.setOnDismissListener(null); detailDialog.dismiss(); detailDialog = null; }
        detailItem = null;
        if (loginProviderDialog != null) { loginProviderDialog.dismiss(); loginProviderDialog = null; }
        // Login fields are kept only when staying on the login screen. Leaving it wipes the
        // password text, drops the references and bumps loginAttemptRevision, so any sign-in still
        // running is ignored.
        if (!nextScreen.equals("login")) {
            if (loginPassword != null) loginPassword.setText("");
            loginPassword = loginUsername = null;
            loginForm = null;
            loginAttemptRevision++;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playingStream = null;
        main.removeCallbacks(pairPoll);
        // Bumping generation cancels every task() queued under the previous screen. It is done
        // after all the views and controllers above are released and before the new layout is
        // built.
        generation++;
        screen = nextScreen;
        // 760dp is the cut-off between the wide (TV/tablet) layout and the compact one. Text
        // sizes, padding and which header buttons appear all depend on it.
        wide = getResources().getConfiguration().screenWidthDp >= 760;

        LinearLayout root = Ui.column(this); Ui.pad(root, wide ? 22 : 14);
        FrameLayout shell = new FrameLayout(this); shell.setBackgroundColor(Ui.BG);
        boolean portrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        shell.addView(artwork.background(nextScreen, portrait), new FrameLayout.LayoutParams(-1, -1));
        shell.addView(root, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout header = Ui.row(this);
        ImageView symbol = new ImageView(this);
        symbol.setImageBitmap(artwork.symbol());
        symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
        symbol.setContentDescription("LumaDock TV logo");
        LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 52), Ui.dp(this, 48));
        symbolParams.rightMargin = Ui.dp(this, 13);
        header.addView(symbol, symbolParams);
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.text(this, "LUMADOCK TV", wide ? 22 : 18, Ui.TEXT, true));
        titles.addView(Ui.text(this, navigation ? currentSourceName() + "  /  " + profileName() : "Your streams. One place.", 12, Ui.MUTED, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        if (navigation) {
            if (wide) {
                Ui.addButton(header, Ui.button(this, "Update content", false, this::updateContent));
                Ui.addButton(header, Ui.button(this, "Account", false, this::showAccount));
            }
            Ui.addButton(header, Ui.button(this, "Sources ▾", false, this::chooseSource));
        }
        root.addView(header, new LinearLayout.LayoutParams(-1, Ui.dp(this, 66)));

        LinearLayout stage = Ui.column(this); stage.setGravity(Gravity.TOP);
        if (navigation) {
            LinearLayout nav = Ui.row(this);
            HorizontalScrollView navigationScroll = new HorizontalScrollView(this);
            navigationScroll.setHorizontalScrollBarEnabled(false);
            navigationScroll.setClipToPadding(false);
            navigationScroll.addView(nav);
            stage.addView(navigationScroll, new LinearLayout.LayoutParams(-1, -2));
            navButton(nav, "Home", "home", this::showHome);
            navButton(nav, "Live TV", "live", () -> openKind("live"));
            navButton(nav, "Sports listings", "sports", this::showSports);
            navButton(nav, "Movies", "movies", () -> openKind("movies"));
            navButton(nav, "Series", "series", () -> openKind("series"));
            navButton(nav, "Search", "search", () -> {
                searchReturnScreen = "home";
                showSearch();
            });
            navButton(nav, "Favourites", "favourites", () -> showSaved(false));
            navButton(nav, "Continue watching", "continue", () -> showSaved(true));
            navButton(nav, "Programme guide", "guide", this::showGuide);
            navButton(nav, "Profiles", "profiles", this::showProfiles);
            navButton(nav, "Account", "account", this::showAccount);
            navButton(nav, "Settings", "settings", this::showSettings);
        }
        body = Ui.column(this); Ui.pad(body, wide ? 12 : 5);
        bodyScroll = Ui.scroll(this, body);
        stage.addView(bodyScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView footer = Ui.text(this, "Secure sign-in  ·  v1.0.14  ·  " + (wide ? "D-pad to browse · OK to select · Back to return" : "Touch or remote ready"), 11, Ui.MUTED, false);
        footer.setPadding(Ui.dp(this, 6), Ui.dp(this, 9), 0, 0);
        root.addView(footer);
        screenRoot = shell;
        setContentView(shell);
        // Reassert immersive mode after replacing the content view.
        applyImmersiveMode();
        if (!titleText.isEmpty()) title(titleText, detail);
        // The compact layout has no room for "Update content" in the header, so it is added to the
        // body instead, and only on home and browse.
        if (navigation && !wide && (nextScreen.equals("home") || nextScreen.equals("browse"))) {
            Ui.add(body, Ui.button(this, "Update content", false, this::updateContent), 14);
        }
    }
    private String profileName() {
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile != null && profileId.equals(profile.optString("id"))) return profile.optString("name", "Profile");
        }
        return "Default profile";
    }

    private void navButton(LinearLayout parent, String label, String target, Runnable action) {
        // Browse has no nav entry of its own, so it highlights the button whose target matches the
        // current kind, such as "movies".
        boolean selected = screen.equals(target) || screen.equals("browse") && kind.equals(target);
        Button button = Ui.button(this, label, selected, action);
        button.setBackground(Ui.navBackground(this, selected, target.equals("continue")));
        int selectedLabel = target.equals("continue") ? Ui.TEAL : selected ? Ui.CYAN : Ui.TEXT;
        // Focus always shows the normal text colour. The selected or teal colour only applies when
        // the button is not focused, so the D-pad focus stays readable.
        button.setTextColor(new ColorStateList(new int[][] {new int[] {android.R.attr.state_focused}, new int[0]}, new int[] {Ui.TEXT, selectedLabel}));
        if (wide) { button.setTextSize(12); button.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8)); }
        Ui.addButton(parent, button);
    }

    private void loadSession() {
        shell("loading", "Opening your dock", "Connecting securely to the selected panel.", false);
        TextView status = status("Loading account and sources…");
        ApiClient client = api;
        task(() -> {
            JSONObject result = new JSONObject();
            result.put("me", client.get("/api/me"));
            result.put("sources", client.get("/api/sources"));
            result.put("profiles", client.get("/api/profiles"));
            return result;
        }, value -> {
            user = value.getJSONObject("me").getJSONObject("user");
            sources = value.getJSONObject("sources").optJSONArray("sources");
            if (sources == null) sources = new JSONArray();
            profiles = value.getJSONObject("profiles").optJSONArray("profiles");
            if (profiles == null) profiles = new JSONArray();
            // The stored source is kept only while it still exists and is not disabled. A missing
            // "enabled" flag counts as enabled.
            if (source() == null || !source().optBoolean("enabled", true)) {
                sourceId = "";
                // Prefer the first enabled non-demo source, then fall back to
                // any enabled source.
                for (int pass = 0; pass < 2 && sourceId.isEmpty(); pass++) {
                    for (int index = 0; index < sources.length(); index++) {
                        JSONObject candidate = sources.optJSONObject(index);
                        if (candidate != null && candidate.optBoolean("enabled", true)
                                && (pass == 1 || !candidate.optString("type").equals("demo"))) {
                            sourceId = candidate.optString("id");
                            break;
                        }
                    }
                }
            }
            boolean found = false;
            // This assumes every profile entry is an object; a non-object entry would make
            // optJSONObject return null here.
            for (int index = 0; index < profiles.length(); index++) if (profileId.equals(profiles.optJSONObject(index).optString("id"))) found = true;
            // An unknown or empty profileId falls back to the first profile. With no profiles at
            // all, it is left unchanged.
            if (!found && profiles.length() > 0) profileId = profiles.optJSONObject(0).optString("id");
            saveSelection(); showHome();
        }, status);
        // These buttons are added right away, below the status line, so the user can retry or
        // leave while loading. They are discarded once showHome() rebuilds the screen.
        Ui.add(body, Ui.button(this, "Reconnect securely", false, this::loadSession), 12);
        Ui.add(body, Ui.button(this, "Sign out", false, this::logout), 12);
    }

    private void saveSelection() {
        preferences.edit().putString("source:" + api.origin, sourceId).putString("profile:" + api.origin, profileId).apply();
    }

    private void chooseSource() {
        List<JSONObject> active = new ArrayList<>(); List<String> labels = new ArrayList<>();
        for (int index = 0; index < sources.length(); index++) {
            JSONObject value = sources.optJSONObject(index);
            // Disabled sources are not offered. The label is the name followed by the type in
            // upper case, using the root locale so the result does not depend on device language.
            if (value != null && value.optBoolean("enabled", true)) { active.add(value); labels.add(value.optString("name") + "  ·  " + value.optString("type").toUpperCase(Locale.ROOT)); }
        }
        if (active.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("No sources yet").setMessage("Add a source in your LumaDock web panel, then refresh your account here.")
                    .setPositiveButton("Refresh", (dialog, which) -> loadSession()).setNegativeButton("Close", null).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Choose your source").setItems(labels.toArray(new String[0]), (dialog, selected) -> {
            // Changing source clears favourites, the search state and series context, and resets
            // paging to page 1, so nothing from the previous source leaks into home.
            sourceId = active.get(selected).optString("id"); saveSelection(); favourites.clear();
            globalSearch = new GlobalSearchView.State();
            seriesId = ""; seriesSourceId = ""; page = 1; showHome();
        }).setNegativeButton("Close", null).show();
    }
}
