/*
 * Runs the app's single activity, which signs in to a panel, loads the account's sources and
 * profiles, and rebuilds the whole view tree for each screen: home, browse, search, sports, guide,
 * saved lists, settings, login, pairing and the player. Each screen change goes through shell(),
 * which releases the previous screen's helpers and bumps generation. Work started through task()
 * or the io pool only delivers its result while generation, the ApiClient instance and the
 * destroyed flag still match what it captured. Selection, browse filters, the favourites set, a
 * metadata cache and remembered focus are kept in fields and cleared on sign-out or an expired
 * session. One PlaybackController plays at a time, either full screen or as a guide preview owned
 * by the inner GuidePlayback, and the two hand it back and forth.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Main screen controller. */
public final class MainActivity extends Activity {
    /**
     * Background unit of work for task(): it runs on the io pool and returns one JSONObject, so
     * several requests are packed into one object when a screen needs them together; a thrown
     * exception is sent to showError.
     */
    interface Work { JSONObject run() throws Exception; }
    /**
     * Main-thread consumer of a Work result; an exception thrown here is also sent to showError
     * with the same status view, so a parse failure in the callback shows up like a network
     * failure.
     */
    interface Done { void accept(JSONObject value) throws Exception; }

    /**
     * One rendering of the login screen. generation and client record the screen and ApiClient it
     * was built for, so currentLogin can reject callbacks that arrive after the screen was
     * rebuilt; submitting and loadingProviders gate which controls updateLoginProvider enables.
     */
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

    /**
     * Sentinel id for the built-in account entry that chooseLoginProvider appends after the listed
     * providers; when it is selected, sign-in goes to /api/auth/login and sends no providerId or
     * deviceName.
     */
    private static final String LOCAL_LOGIN_PROVIDER = "@lumadock-account";
    /**
     * Age limit for cached metadata: mergeMetadata only blends in an entry stored within the last
     * 180000 ms, three minutes on the elapsed-realtime clock; older entries stay stored until
     * evicted but are ignored.
     */
    private static final long CATALOG_FRESH_MS = 180000L;
    /**
     * Upper bound on catalogMemory; rememberMetadata evicts the earliest-inserted keys until the
     * map holds at most 240 entries.
     */
    private static final int CATALOG_MEMORY_LIMIT = 240;
    /**
     * Once rememberedFocus grows past 80 entries it is wiped completely rather than trimmed, so
     * remembered focus for every screen is lost at that point.
     */
    private static final int FOCUS_MEMORY_LIMIT = 80;

    private SharedPreferences preferences;
    private SecureVault vault;
    private ApiClient api;
    private UpdateManager updateManager;
    private ImageLoader images;
    private ArtAssets artwork;
    private PlaybackController playback;
    /**
     * Four threads serve API calls, so several shelves load in parallel; progress saves use their
     * own single thread so they are posted one at a time in submission order and are not starved
     * by catalog loads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final ExecutorService progressIo = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used for every UI update from background work and for the delayed pair
     * poll, progress tick and preview runnables; onDestroy removes everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Column that the screen builders append to. shell() creates it, but showHome replaces it with
     * the scrolling home column on wide screens, so code that adds views after shell() must read
     * this field rather than keep an older reference.
     */
    private LinearLayout body;
    /** Full-page screen scroller. */
    private ScrollView bodyScroll;
    private EditText loginPassword;
    private EditText loginUsername;
    private LoginForm loginForm;
    private TextView pairFeedback;

    /**
     * Account object from /api/me; null while signed out, and several guards (guide, hidden items,
     * content refresh) refuse to run or drop results when it is null or its id changed.
     */
    private JSONObject user;
    private JSONArray sources = new JSONArray(), profiles = new JSONArray();
    private JSONArray categories = new JSONArray(), libraryGroups = new JSONArray();
    private String browseGroup = "";
    private String seriesReturnGroup = "";
    private JSONArray liveChannels = new JSONArray();
    private String liveChannelsSource = "";
    /**
     * Navigation state shared by all screens. sourceId and profileId are persisted per panel
     * origin by saveSelection; kind is live, movies or series; seriesId is non-empty only while an
     * episode list is shown; screen names the current screen and drives Back, refresh and
     * lifecycle handling.
     */
    private String sourceId = "", profileId = "", screen = "home", kind = "live", query = "", category = "", seriesId = "", seriesTitle = "";
    private String focusItem = "";
    /**
     * Bumped when a favourite toggle starts and again when it finishes, so a favourites fetch
     * started earlier by openDetails can see that a toggle happened and skip overwriting the newer
     * state.
     */
    private int favouriteRevision;
    /**
     * Keys of the form source:kind:id built by favouriteKey; rebuilt per source by
     * setFavouriteItems and adjusted by toggles and search results.
     */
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
    /**
     * Maps a viewContext string to the tag of the last focused card, so returning to the same
     * screen, filters and page can focus that card again through restoreFocus.
     */
    private final Map<String, String> rememberedFocus = new HashMap<>();
    /**
     * Metadata cache keyed by itemIdentity. As a LinkedHashMap in insertion order, a put on an
     * existing key keeps its original position, so eviction removes the key first inserted, not
     * the least recently used one.
     */
    private final LinkedHashMap<String, JSONObject> catalogMemory = new LinkedHashMap<>();
    /**
     * Elapsed-realtime timestamps for catalogMemory entries, kept in step with it on insert and
     * eviction and read by mergeMetadata for the freshness check.
     */
    private final Map<String, Long> catalogTimes = new HashMap<>();
    private String detailSource = "";
    private View screenRoot;
    private LinearLayout homePreview;
    private LinearLayout browseCategoryRail;
    private Runnable pendingPreview;
    private JSONArray loginProviders = new JSONArray();
    private String loginProviderId = "";
    private String loginProviderOrigin = "";
    /**
     * Incremented per provider fetch; only the fetch whose number still matches when its result
     * arrives may apply it, so an older slow response cannot replace a newer list.
     */
    private int loginProviderFetchRevision = 0;
    /**
     * Incremented whenever the login fields are cleared, the provider changes, the login screen is
     * shown or left, and before each submission; a sign-in response carrying an older number is
     * dropped.
     */
    private int loginAttemptRevision = 0;
    private AlertDialog loginProviderDialog, detailDialog;
    private int savedPage = 1;
    private int seriesReturnPage = 1;
    private String seriesReturnScreen = "browse";
    private String seriesReturnQuery = "";
    private String seriesReturnCategory = "";
    private int page = 1;
    /**
     * Screen generation, read from io threads by task() and other checks; shell() and showPlayer()
     * increment it, which turns every pending result started on the previous screen into a no-op.
     */
    private volatile int generation = 0;
    private volatile boolean destroyed = false;
    /**
     * wide is recomputed by shell() from the configuration (at least 760dp wide); foreground
     * tracks onStart/onStop; openingPlayerGuide blocks a second health check while one is pending.
     */
    private boolean wide = false, foreground = false, openingPlayerGuide = false;
    private JSONObject playingItem, playingStream;
    private GuidePlayback guidePlayback;
    private UpdateManager.Release stagedRelease;
    private File stagedApk;
    private String playingSource = "";
    private String returnScreen = "browse";
    private NativeSettings nativeSettings;
    private ContentRefreshDialog contentRefresh;
    /**
     * Position the next PlaybackController starts from; set by startPlayback and updated from the
     * live controller when playback stops, is retried, or the activity stops, so onStart can
     * resume at the same point.
     */
    private long stoppedPosition = 0;

    /**
     * Current pairing request. pairExpires is in epoch seconds, compared with currentTimeMillis
     * divided by 1000; an empty pairToken means there is nothing to poll.
     */
    private String pairId = "", pairToken = "", pairCode = "";
    private long pairExpires = 0;
    private final Runnable pairPoll = new Runnable() { public void run() { pollPair(); } };
    /**
     * Saves progress every 15 seconds while a player exists, rescheduling itself only while
     * playback is non-null, so it stops by itself once the player is released; shell, onStop and
     * new playback also remove it.
     */
    private final Runnable progressTick = new Runnable() {
        public void run() {
            if (playback != null) {
                playback.save();
                main.postDelayed(this, 15_000);
            }
        }
    };

    /**
     * Startup order matters: preferences and vault come first because the panel origin is read
     * from preferences and its bearer from the vault. The saved source and profile are then looked
     * up under keys scoped to that origin.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        applyImmersiveMode();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        vault = new SecureVault(this);
        images = new ImageLoader();
        artwork = new ArtAssets(this);
        String origin = preferences.getString("panel", ApiClient.DEFAULT_ORIGIN);
        // If the vault cannot be read, the app falls back to the default origin with an empty
        // bearer, which sends the user to the login screen below.
        try { api = new ApiClient(origin, vault.get(origin)); }
        catch (Exception ignored) { api = new ApiClient(ApiClient.DEFAULT_ORIGIN, ""); }
        sourceId = preferences.getString("source:" + api.origin, "");
        profileId = preferences.getString("profile:" + api.origin, "");
        updateManager = new UpdateManager(this, api);
        // Keeps the image loader on the same panel origin as the API client; the settings callback
        // repeats this after settings change.
        images.setPanelOrigin(api.origin);
        // A stored bearer is not trusted as is: loadSession fetches the account, and a 401 there
        // clears the session through showError and returns to login.
        if (api.bearer.isEmpty()) showLogin(); else loadSession();
    }

    /**
     * Captures generation and the ApiClient now and checks them three times: before the work
     * starts (so queued work is skipped after navigation), before delivering a result, and before
     * reporting an error. A stale result or error is silently discarded. With a null status,
     * errors appear in a dialog.
     */
    private void task(Work work, Done done, TextView status) {
        final int loadToken = generation;
        final ApiClient client = api;
        io.execute(() -> {
            if (destroyed || loadToken != generation || client != api) return;
            try {
                JSONObject value = work.run();
                main.post(() -> {
                    if (destroyed || loadToken != generation || client != api) return;
                    try { done.accept(value); }
                    catch (Exception e) { showError(status, e); }
                });
            } catch (Exception e) { main.post(() -> {
                if (!destroyed && loadToken == generation && client == api) {
                    showError(status, e);
                }
            }); }
        });
    }

    private void showError(TextView status, Exception e) {
        // A 401 while a bearer is held is treated as an ended session: the stored token is
        // removed, the user and account-scoped caches are cleared and the login screen is shown
        // instead of an error message.
        if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).status == 401 && !api.bearer.isEmpty()) {
            vault.clear(api.origin);
            api.bearer = "";
            user = null;
            clearNavigationMemory();
            showLogin();
            return;
        }
        // The message is passed through safeMessage and then has the panel origin and its host
        // name replaced with a generic label, so error text does not show the panel address.
        String message = ApiClient.safeMessage(e.getMessage())
                .replace(api.origin, "LumaDock service")
                .replace(NetSecurity.https(api.origin).host(), "LumaDock service");
        // An inline status view is made visible and recoloured; without one a modal dialog is
        // shown instead.
        if (status != null) {
            status.setText(message);
            status.setTextColor(Ui.RED);
            status.setVisibility(View.VISIBLE);
        } else new AlertDialog.Builder(this).setTitle("Unable to complete").setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Returns null when sourceId is empty or no longer in the loaded list; requireSource and
     * several screens use that null to show the no-source message.
     */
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

    /**
     * Every per-user request carries the profile id so favourites, progress and visibility are
     * read for the selected profile; sourceQuery puts sourceId first.
     */
    private String stateQuery() { return "&profileId=" + ApiClient.query(profileId); }
    private String sourceQuery(String id) { return "sourceId=" + ApiClient.query(id) + stateQuery(); }
    /**
     * Falls back to the current sourceId and kind when the item lacks them. For example
     * {"id":"42"} while sourceId is s1 and kind is movies yields s1:movies:42, the same key a
     * saved record for that title produces once setFavouriteItems stamps its source.
     */
    private String favouriteKey(JSONObject value) {
        return value.optString("sourceId", sourceId) + ":" + value.optString("kind", kind) + ":" + value.optString("id");
    }
    /**
     * A server-supplied isFavourite flag on the item wins over the local set;
     * refreshFavouriteBadges and toggleFavourite keep that flag in step with the set.
     */
    private boolean isFavourite(JSONObject value) {
        return value.has("isFavourite") ? value.optBoolean("isFavourite") : favourites.contains(favouriteKey(value));
    }

    /**
     * Replaces every favourite key of one source: keys starting with source: are removed first,
     * then each saved item is stamped with the source and added. A null list leaves the source
     * with no favourites; null entries are skipped.
     */
    private void setFavouriteItems(String source, JSONArray values) throws JSONException {
        Iterator<String> iterator = favourites.iterator();
        while (iterator.hasNext()) if (iterator.next().startsWith(source + ":")) iterator.remove();
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            // Stamping sourceId here means favouriteKey uses this source even when the server
            // record omitted it.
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
     * Clears everything tied to an account or session: guide playback, hidden-items UI, guide view
     * and memory, favourites, metadata cache, focus, browse filters and search and sports state.
     * Used on sign-out, on a 401 and before a new sign-in.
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

    /**
     * Appends a muted status line to the current body and returns it so task() can write an error
     * into it later.
     */
    private TextView status(String value) {
        TextView view = Ui.text(this, value, 14, Ui.MUTED, false);
        Ui.add(body, view, 14);
        return view;
    }

    /**
     * The continue-watching screen gets a padded, tinted title box; every other screen gets plain
     * text. An empty detail string adds no second line.
     */
    private void title(String value, String detail) {
        TextView title = Ui.text(this, value, wide ? 31 : 25, screen.equals("continue") ? Ui.TEAL : Ui.TEXT, true);
        if (screen.equals("continue")) {
            title.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            title.setBackground(Ui.shape(this, Ui.DEEP_TEAL, 0, 0, 6));
        }
        Ui.add(body, title, 8);
        if (!detail.isEmpty()) Ui.add(body, Ui.text(this, detail, 14, Ui.MUTED, false), 22);
    }

    /**
     * Shared screen switch. It first tears down everything the previous screen owned, then bumps
     * generation and builds a fresh layout whose body column the caller fills. navigation controls
     * the header buttons and tab row; an empty titleText leaves the title out.
     */
    private void shell(String nextScreen, String titleText, String detail, boolean navigation) {
        // Guide playback is closed before the general player release below, so a preview
        // controller is released by its owner and playback already points away from it.
        closeGuidePlayback();
        releaseHiddenManagement();
        openingPlayerGuide = false;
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
        // The dismiss listener is removed before dismissing so the detail dialog's favourite
        // refresh does not fire for a screen that is being replaced.
        if (detailDialog != null) { detailDialog.setOnDismissListener(null); detailDialog.dismiss(); detailDialog = null; }
        detailItem = null;
        if (loginProviderDialog != null) { loginProviderDialog.dismiss(); loginProviderDialog = null; }
        // Leaving the login screen wipes the typed password and forgets the form; the attempt
        // revision bump makes any sign-in response still in flight be ignored.
        if (!nextScreen.equals("login")) {
            if (loginPassword != null) loginPassword.setText("");
            loginPassword = loginUsername = null;
            loginForm = null;
            loginAttemptRevision++;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playingStream = null;
        main.removeCallbacks(pairPoll);
        // Incremented after teardown and before building, so any task started by the old screen
        // fails its generation check from here on.
        generation++;
        screen = nextScreen;
        // Layout width class is fixed per screen build; onConfigurationChanged rebuilds the screen
        // so this is recomputed after rotation or resizing.
        wide = getResources().getConfiguration().screenWidthDp >= 760;

        LinearLayout root = Ui.column(this); Ui.pad(root, wide ? 22 : 14);
        FrameLayout shell = new FrameLayout(this); shell.setBackgroundColor(Ui.BG);
        boolean portrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // The background art depends on the screen name and orientation, and is placed under the
        // root column in the frame.
        shell.addView(artwork.background(nextScreen, portrait), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        shell.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
        // Signed-in screens show the current source and profile under the app name; login, pairing
        // and loading show a fixed tagline.
        titles.addView(Ui.text(this, navigation ? currentSourceName() + "  /  " + profileName() : "Your streams. One place.", 12, Ui.MUTED, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (navigation) {
            if (wide) {
                // On wide screens the header carries the update and account shortcuts; narrow
                // screens get an update button inside home and browse instead, added at the end of
                // this method.
                Ui.addButton(header, Ui.button(this, "Update content", false, this::updateContent));
                Ui.addButton(header, Ui.button(this, "Account", false, this::showAccount));
            }
            Ui.addButton(header, Ui.button(this, "Sources ▾", false, this::chooseSource));
        }
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 66)));

        LinearLayout stage = Ui.column(this); stage.setGravity(Gravity.TOP);
        if (navigation) {
            LinearLayout nav = Ui.row(this);
            HorizontalScrollView navigationScroll = new HorizontalScrollView(this);
            navigationScroll.setHorizontalScrollBarEnabled(false);
            navigationScroll.setClipToPadding(false);
            navigationScroll.addView(nav);
            stage.addView(navigationScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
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
        // A new body and scroller are created per screen; showHome, showBrowse and showGuide later
        // lift bodyScroll out of its parent to insert split layouts, so it must stay a direct
        // child of stage.
        body = Ui.column(this); Ui.pad(body, wide ? 12 : 5);
        bodyScroll = Ui.scroll(this, body);
        stage.addView(bodyScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView footer = Ui.text(this, "Secure sign-in  ·  v1.0.14  ·  " + (wide ? "D-pad to browse · OK to select · Back to return" : "Touch or remote ready"), 11, Ui.MUTED, false);
        footer.setPadding(Ui.dp(this, 6), Ui.dp(this, 9), 0, 0);
        root.addView(footer);
        // Kept so GuidePlayback can restore this exact view tree after a full-screen preview.
        screenRoot = shell;
        setContentView(shell);
        // Reassert immersive mode after replacing the content view.
        applyImmersiveMode();
        if (!titleText.isEmpty()) title(titleText, detail);
        // Added after the title so it sits at the top of the body on narrow home and browse
        // screens.
        if (navigation && !wide && (nextScreen.equals("home") || nextScreen.equals("browse"))) {
            Ui.add(body, Ui.button(this, "Update content", false, this::updateContent), 14);
        }
    }
    /**
     * Returns the selected profile's name, or Default profile when profileId matches none, for
     * example before profiles have loaded.
     */
    private String profileName() {
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile != null && profileId.equals(profile.optString("id"))) return profile.optString("name", "Profile");
        }
        return "Default profile";
    }

    private void navButton(LinearLayout parent, String label, String target, Runnable action) {
        // A tab is highlighted when its target is the current screen, or when browsing a kind of
        // the same name; browsing with kind movies, for example, highlights Movies.
        boolean selected = screen.equals(target) || screen.equals("browse") && kind.equals(target);
        Button button = Ui.button(this, label, selected, action);
        button.setBackground(Ui.navBackground(this, selected, target.equals("continue")));
        int unfocusedColor = target.equals("continue") ? Ui.TEAL : selected ? Ui.CYAN : Ui.TEXT;
        // The two-entry state list gives focused buttons one colour and all other states the
        // chosen unfocused colour, with continue-watching always teal when unfocused.
        button.setTextColor(new ColorStateList(new int[][] {new int[] {android.R.attr.state_focused}, new int[0]}, new int[] {Ui.TEXT, unfocusedColor}));
        if (wide) { button.setTextSize(12); button.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8)); }
        Ui.addButton(parent, button);
    }

    /**
     * Opens the session: one task fetches the account, sources and profiles in turn, so any
     * failure aborts all three and leaves the reconnect and sign-out buttons below the status
     * line. On success it reconciles the saved source and profile with what the panel returned and
     * opens home.
     */
    private void loadSession() {
        shell("loading", "Opening your dock", "Connecting securely to the selected panel.", false);
        TextView status = status("Loading account and sources…");
        ApiClient client = api;
        // The client is captured so the three requests go to one panel even if api is replaced
        // while they run.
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
            // A saved source that vanished or was disabled is replaced; if no source is enabled at
            // all, sourceId stays empty and home shows the no-source message.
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
            // A saved profile id that no longer exists falls back to the first profile; with no
            // profiles at all the id is kept as is.
            boolean found = false;
            for (int index = 0; index < profiles.length(); index++) if (profileId.equals(profiles.optJSONObject(index).optString("id"))) found = true;
            if (!found && profiles.length() > 0) profileId = profiles.optJSONObject(0).optString("id");
            saveSelection(); showHome();
        }, status);
        // Added straight after the status line, so the buttons are there during loading and after
        // a failure alike.
        Ui.add(body, Ui.button(this, "Reconnect securely", false, this::loadSession), 12);
        Ui.add(body, Ui.button(this, "Sign out", false, this::logout), 12);
    }

    /**
     * Source and profile are stored under keys that include the panel origin, so each panel keeps
     * its own selection.
     */
    private void saveSelection() {
        preferences.edit().putString("source:" + api.origin, sourceId).putString("profile:" + api.origin, profileId).apply();
    }

    /**
     * Offers only enabled sources, labelled with name and upper-case type. With none, the dialog
     * offers a refresh that reloads the whole session.
     */
    private void chooseSource() {
        List<JSONObject> active = new ArrayList<>(); List<String> labels = new ArrayList<>();
        for (int index = 0; index < sources.length(); index++) {
            JSONObject value = sources.optJSONObject(index);
            if (value != null && value.optBoolean("enabled", true)) { active.add(value); labels.add(value.optString("name") + "  ·  " + value.optString("type").toUpperCase(Locale.ROOT)); }
        }
        if (active.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("No sources yet").setMessage("Add a source in your LumaDock web panel, then refresh your account here.")
                    .setPositiveButton("Refresh", (dialog, which) -> loadSession()).setNegativeButton("Close", null).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Choose your source").setItems(labels.toArray(new String[0]), (dialog, selected) -> {
            // A new source invalidates the favourites set, the search state and any open series,
            // so they are reset before home reloads.
            sourceId = active.get(selected).optString("id"); saveSelection(); favourites.clear();
            globalSearch = new GlobalSearchView.State();
            seriesId = ""; seriesSourceId = ""; page = 1; showHome();
        }).setNegativeButton("Close", null).show();
    }


  /**
   * Returns true when a source is selected; otherwise appends the explanation and a refresh button
   * to the current body and returns false so the caller stops building.
   */
  private boolean requireSource() {
    if (source() != null) return true;
    status("No enabled source is available. Add an Xtream, M3U or Plex source in your panel.");
    Ui.add(body, Ui.button(this, "Refresh sources", true, this::loadSession), 12);
    return false;
  }

  /**
   * Builds home: search box, sports entry, category launchers and five shelves. The shelf
   * containers are added in a fixed order before anything loads, so the three catalog loads and
   * the combined progress and favourites load can finish in any order without reordering the page.
   */
  private void showHome() {
    searchReturnScreen = "home"; shell("home", "", "", true);
    // Without a source only the sports entry and the no-source message are shown; everything below
    // assumes source() is non-null.
    if (source() == null) { Ui.add(body, SportsGuideView.homeEntry(this, wide, this::showSports), 20); requireSource(); return; }
    LinearLayout homeContent = Ui.column(this);
    if (wide) {
      // Replace the single body scroll with a split of scrolling content and a preview pane.
      LinearLayout center = (LinearLayout) bodyScroll.getParent(); int idx = center.indexOfChild(bodyScroll);
      center.removeView(bodyScroll); LinearLayout split = Ui.row(this);
      split.setGravity(Gravity.TOP); ScrollView mainScroll = Ui.scroll(this, homeContent); split.addView(mainScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
      Ui.pad(homePreview = Ui.column(this), 18); homePreview.setBackground(Ui.shape(this, Color.argb(200, 11, 24, 40), 0, 0, 8));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 280), LinearLayout.LayoutParams.MATCH_PARENT); p.leftMargin = Ui.dp(this, 20); split.addView(Ui.scroll(this, homePreview), p);
      center.addView(split, idx, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      // From here on body and bodyScroll point at the home content, so shelves, restoreFocus and
      // badge refreshes work inside the left pane.
      body = homeContent; bodyScroll = mainScroll;
      renderPreview(null, sourceId);
    } else Ui.add(body, homeContent, 0);
    Ui.add(homeContent, Ui.text(this, "YOUR DOCK", 12, Ui.CYAN, true), 5); Ui.add(homeContent, Ui.text(this, "Find your next watch", wide ? 28 : 25, Ui.TEXT, true), 15);
    LinearLayout search = Ui.row(this); EditText q = Ui.input(this, "Search live TV, films and series", false); q.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)}); q.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.addView(q, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
    TextView searchStatus = Ui.text(this, "", 12, Ui.MUTED, false); searchStatus.setVisibility(View.GONE);
    Runnable submitSearch = () -> {
      String value = q.getText().toString().trim();
      // Fewer than two characters after trimming shows a hint instead of searching; the Search
      // screen's letter picker covers single letters.
      if (value.length() < 2) {
        searchStatus.setText("Enter at least two characters, or open Search to choose a letter.");
        searchStatus.setVisibility(View.VISIBLE); q.requestFocus(); return;
      }
      // A fresh search state with submitted set makes showSearch run the query immediately instead
      // of just showing the empty form.
      globalSearch = new GlobalSearchView.State(); globalSearch.query = value; globalSearch.submitted = true; globalSearch.page = 1; showSearch();
    };
    Button searchBtn = Ui.button(this, "Search", true, submitSearch); LinearLayout.LayoutParams searchBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 48)); searchBtnLp.leftMargin = Ui.dp(this, 8); search.addView(searchBtn, searchBtnLp); Ui.add(homeContent, search, 10); Ui.add(homeContent, searchStatus, 8);
    q.setOnEditorActionListener((v, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_SEARCH) { submitSearch.run(); return true; } return false; });
    Ui.add(homeContent, SportsGuideView.homeEntry(this, wide, this::showSports), 20);
    LinearLayout launchers = Ui.row(this); launchers.setGravity(Gravity.TOP); addLauncher(launchers, "Movie categories", "Explore your film library", "movies", () -> openCategories("movies")); addLauncher(launchers, "Series categories", "Find your next series", "series", () -> openCategories("series")); Ui.add(homeContent, launchers, 18);
    if (source().optString("type").equals("demo")) Ui.add(homeContent, Ui.text(this, "DEMO \u00b7 Recorded sample videos. Connect a provider for live broadcasts and your full library.", 12, Ui.CYAN, false), 16);
    // loadingSource pins every request and callback below to the source selected now, so cached
    // metadata and favourite keys stay on that source even if the selection changes.
    LinearLayout resume = Ui.column(this), favouritesShelf = Ui.column(this), popularMovies = Ui.column(this), popularSeries = Ui.column(this), liveShelf = Ui.column(this); Ui.add(homeContent, resume, 10); Ui.add(homeContent, popularMovies, 10); Ui.add(homeContent, popularSeries, 10); Ui.add(homeContent, favouritesShelf, 10); Ui.add(homeContent, liveShelf, 10); String loadingSource = sourceId;
    loadHomeShelf(popularMovies, "Movies", "movies", loadingSource); loadHomeShelf(popularSeries, "TV series", "series", loadingSource); loadHomeShelf(liveShelf, "Live channels", "live", loadingSource);
    final TextView loading = Ui.text(this, "Loading your saved titles\u2026", 12, Ui.MUTED, false); Ui.add(resume, loading, 8);
    task(() -> {
      JSONObject combined = new JSONObject(); combined.put("progress", api.get("/api/progress?" + sourceQuery(loadingSource))); combined.put("saved", api.get("/api/favourites?" + sourceQuery(loadingSource))); return combined;
    }, data -> {
      resume.removeAllViews(); JSONArray items = data.getJSONObject("progress").optJSONArray("items"), favItems = data.getJSONObject("saved").optJSONArray("items");
      // Updating the set and then refreshing badges corrects cards that other shelves already drew
      // before the favourites arrived.
      setFavouriteItems(loadingSource, favItems); refreshFavouriteBadges(body);
      populateShelf(resume, "Continue watching", items, loadingSource, true, "continue", () -> showSaved(true));
      populateShelf(favouritesShelf, "Favourites", favItems, loadingSource, false, "favourites", () -> showSaved(false));
    }, loading);
  }

  /**
   * Builds one 96dp launcher card sharing the row width equally; the whole card is focusable and
   * clickable, and its content description combines label and subtitle.
   */
  private void addLauncher(LinearLayout row, String label, String subtitle, String artKind, Runnable action) {
    FrameLayout card = new FrameLayout(this); card.setBackground(Ui.focusBackground(this, false)); card.setFocusable(true); card.setClickable(true); card.setPadding(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
    ImageView img = new ImageView(this); img.setImageBitmap(artwork.placeholder(artKind, false)); img.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(img, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.argb(238, 8, 17, 31), Color.argb(70, 8, 17, 31)})); card.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    LinearLayout copy = Ui.column(this); Ui.pad(copy, 16); copy.setGravity(Gravity.CENTER_VERTICAL); copy.addView(Ui.text(this, label, wide ? 20 : 17, Ui.TEXT, true)); TextView sub = Ui.text(this, subtitle, 12, Ui.MUTED, false); sub.setPadding(0, Ui.dp(this, 6), 0, 0); copy.addView(sub); card.addView(copy, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); card.setOnClickListener(v -> action.run()); card.setContentDescription(label + ". " + subtitle);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 96), 1); lp.rightMargin = Ui.dp(this, 10); row.addView(card, lp);
  }

  /**
   * Loads page 1 of one kind for a home shelf. Items missing a kind get the shelf's kind so
   * itemIdentity and favourite keys work, and each item is cached for later merging.
   */
  private void loadHomeShelf(LinearLayout shelf, String title, String selectedKind, String loadingSource) {
    final TextView loading = Ui.text(this, "Loading " + title.toLowerCase(Locale.ROOT) + "\u2026", 13, Ui.MUTED, false); Ui.add(shelf, loading, 8);
    task(() -> api.get("/api/catalog?" + sourceQuery(loadingSource) + "&kind=" + selectedKind + "&page=1"), data -> {
      final JSONArray items = data.optJSONArray("items");
      shelf.removeAllViews();
      if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (item.optString("kind").isEmpty()) item.put("kind", selectedKind); rememberMetadata(item, loadingSource); }
      // The live shelf also becomes the channel list that changeChannel steps through in the
      // player.
      if (selectedKind.equals("live") && items != null) { liveChannels = items; liveChannelsSource = loadingSource; }
      populateShelf(shelf, title, items, loadingSource, selectedKind.equals("live"), selectedKind, () -> openKind(selectedKind));
    }, loading);
  }

  /**
   * Hides the shelf when there is nothing to show. Live items use 190dp landscape cards and others
   * 106dp; at most 12 cards are drawn, each merged with fresh cached metadata first.
   */
  private void populateShelf(LinearLayout shelf, String title, JSONArray items, String loadingSource, boolean landscape, String browseKind, Runnable browse) {
    if (items == null || items.length() == 0) { shelf.setVisibility(View.GONE); return; }
    shelf.setVisibility(View.VISIBLE); boolean resume = browseKind.equals("continue");
    if (resume) { Ui.pad(shelf, 12); shelf.setBackground(Ui.shape(this, Color.argb(216, 10, 39, 43), 0, 0, 8)); }
    LinearLayout header = Ui.row(this);
    if (resume) { View rail = new View(this); rail.setBackgroundColor(Ui.TEAL); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(Ui.dp(this, 3), Ui.dp(this, 24)); rp.rightMargin = Ui.dp(this, 10); header.addView(rail, rp); }
    TextView heading = Ui.text(this, title, 18, resume ? Ui.TEAL : Ui.TEXT, true); header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button viewAll = Ui.button(this, Arrays.asList("live", "movies", "series").contains(browseKind) ? "Browse \u203a" : "View all \u203a", false, browse);
    viewAll.setTextSize(11); header.addView(viewAll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 42))); Ui.add(shelf, header, 8);
    HorizontalScrollView railScroll = new HorizontalScrollView(this); railScroll.setHorizontalScrollBarEnabled(false); railScroll.setClipToPadding(false); railScroll.setPadding(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 7));
    LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP); railScroll.addView(row); Ui.add(shelf, railScroll, 9);
    // A null entry in the list is skipped without taking a slot from the 12.
    for (int i = 0; i < Math.min(12, items.length()); i++) {
      JSONObject item = mergeMetadata(items.optJSONObject(i), loadingSource); if (item == null) continue; PosterViews.Card poster = addPoster(row, item, loadingSource, landscape, landscape ? 190 : 106, browseKind);
      if (resume) poster.resumeTreatment();
      // On wide screens the first card drawn on the page fills the preview pane until the user
      // focuses a card.
      if (previewItem == null && wide) renderPreview(item, loadingSource);
    }
    restoreFocus(shelf);
    // Saved shelves may lack artwork, so up to 6 catalog lookups are started to fill it in.
    if (browseKind.equals("continue") || browseKind.equals("favourites")) enrichSavedCards(shelf, items, loadingSource, 6);
  }

  /**
   * Browse filters are remembered per panel, user, source, profile and kind, so switching any of
   * these starts from its own saved filters; without a user the user part is empty.
   */
  private String browseMemoryKey(String selectedKind) {
    return api.origin + "|" + (user == null ? "" : user.optString("id", user.optString("username"))) + "|" + sourceId + "|" + profileId + "|" + selectedKind;
  }

  /**
   * Restores the filters last used for this kind from browseMemory; a kind never visited gets
   * whatever defaults BrowseMemory returns. The series fields are cleared so the library, not an
   * episode list, is shown.
   */
  private void openKind(String selectedKind) {
    kind = selectedKind; seriesId = ""; seriesTitle = ""; seriesSourceId = "";
    BrowseMemory.State remembered = browseMemory.get(browseMemoryKey(selectedKind));
    query = remembered.query; category = remembered.category; page = remembered.page; browseLetter = remembered.letter; browseSort = remembered.sort; browseGroup = remembered.group; focusItem = ""; showBrowse();
  }

  /**
   * Opens the category-box overview: unlike openKind, every filter is cleared and page is reset to
   * 1.
   */
  private void openCategories(String selectedKind) {
    kind = selectedKind; seriesId = ""; seriesTitle = ""; seriesSourceId = ""; query = ""; category = ""; browseGroup = ""; browseLetter = ""; page = 1; showBrowse();
  }

    /**
     * Builds either a library view (seriesId empty) or one series' episode list. The library view
     * is either the category-box overview, when no group, category, search or letter is set, or a
     * paged grid. Filters are saved first, then the catalog and favourites are fetched together
     * and the results are validated before anything is drawn.
     */
    private void showBrowse() {
        String heading = !seriesId.isEmpty() ? seriesTitle : kind.equals("live") ? "Live TV" : kind.equals("movies") ? "Movies" : "Series";
        boolean browsing = seriesId.isEmpty();
        // library marks the overview, where the search box is shown but the filter row and
        // alphabet are hidden.
        boolean library = seriesId.isEmpty() && browseGroup.isEmpty() && category.isEmpty() && query.isEmpty() && browseLetter.isEmpty();
        // Saving before the screen builds means Back from a title or series returns to these exact
        // filters and page.
        if (seriesId.isEmpty()) {
            browseMemory.save(
                    browseMemoryKey(kind),
                    new BrowseMemory.State(query, category, page, browseLetter, browseSort, browseGroup));
        }
        shell("browse", seriesId.isEmpty() ? "" : heading, !seriesId.isEmpty() ? "Choose an episode" : currentSourceName() + " \u00b7 browse, search and filter", true);
        if (!requireSource()) return;
        // On wide screens the library gets a category rail placed beside the existing scroller.
        if (wide && seriesId.isEmpty()) {
            // On wide library views the scroller is moved into a row after a 210dp category rail,
            // which populateCategoryRail fills once the categories arrive.
            LinearLayout parent = (LinearLayout) bodyScroll.getParent();
            int scrollerIndex = parent.indexOfChild(bodyScroll);
            parent.removeView(bodyScroll);
            LinearLayout split = Ui.row(this);
            split.setGravity(Gravity.TOP);
            browseCategoryRail = Ui.column(this); Ui.pad(browseCategoryRail, 12);
            browseCategoryRail.setBackground(Ui.shape(this, Color.argb(196, 12, 25, 40), 0, 0, 8));
            LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(Ui.dp(this, 210), LinearLayout.LayoutParams.MATCH_PARENT); railParams.rightMargin = Ui.dp(this, 16);
            split.addView(Ui.scroll(this, browseCategoryRail), railParams);
            split.addView(bodyScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            parent.addView(split, scrollerIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            Ui.add(browseCategoryRail, Ui.text(this, "Loading categories\u2026", 13, Ui.MUTED, false), 8);
        }
        // Episode lists use the series title from shell() instead of this heading; in the library
        // the heading is refreshed in the callback when group names are known.
        TextView screenTitle = browsing ? Ui.text(this, library ? libraryOverviewTitle() : browseGroup.isEmpty() ? libraryTitle() : libraryGroupName(), 24, Ui.TEXT, true) : null;
        if (screenTitle != null) Ui.add(body, screenTitle, 12);
        if (!seriesId.isEmpty()) Ui.add(body, Ui.button(this, "‹ Back to series", false, this::returnFromEpisodes), 12);

        LinearLayout filters = Ui.row(this);
        EditText search = Ui.input(this, "Search this source", false);
        search.setText(query);
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        filters.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        // A new search always starts again at page 1, keeping the category and group.
        Button searchButton = Ui.button(this, "Search", true, () -> { query = search.getText().toString().trim(); page = 1; showBrowse(); });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 50)); searchParams.leftMargin = Ui.dp(this, 8);
        filters.addView(searchButton, searchParams);
        Ui.add(body, filters, 13);
        search.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) { searchButton.performClick(); return true; }
            return false;
        });

        LinearLayout actionRow = Ui.row(this);
        Button categoryOptions = Ui.button(this, "Category options", false, () -> {
            String selected = singleCategorySelection();
            if (!selected.isEmpty()) categoryActions(selected, categoryLabel(selected), kind, sourceId);
        });
        Button categoryFilter = Ui.button(this, category.isEmpty() ? "All categories ▾" : categoryName() + " ▾", false, this::chooseCategory);
        // On wide library views the rail replaces this button, so it only appears on narrow
        // screens or in episode lists.
        if (!wide || !seriesId.isEmpty()) Ui.addButton(actionRow, categoryFilter);
        if (seriesId.isEmpty()) {
            Ui.addButton(actionRow, Ui.button(this, browseSort.equals("title") ? "Sort: A–Z ▾" : "Sort: Provider order ▾", false, () -> {
                new AlertDialog.Builder(this).setTitle("Sort library")
                        .setItems(new String[]{"Provider order", "Title A–Z"}, (dialog, choice) -> {
                            browseSort = choice == 0 ? "default" : "title";
                            page = 1;
                            showBrowse();
                        }).setNegativeButton("Cancel", null).show();
            }));
            // Visibility is set here from the groups of the previous load and corrected in the load
            // callback once the new groups arrive.
            categoryOptions.setVisibility(singleCategorySelection().isEmpty() ? View.GONE : View.VISIBLE);
            Ui.addButton(actionRow, categoryOptions);
        }
        Ui.addButton(actionRow, Ui.button(this, "Clear filters", false, () -> { query = ""; category = ""; browseLetter = ""; browseGroup = ""; page = 1; showBrowse(); }));
        HorizontalScrollView filterScroll = new HorizontalScrollView(this);
        filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.addView(actionRow);
        if (!library) Ui.add(body, filterScroll, 10);
        if (seriesId.isEmpty() && !library) Ui.add(body, GlobalSearchView.alphabet(this, browseLetter, letter -> {
            browseLetter = letter;
            // Picking a letter switches to title sort since letters only make sense in A–Z order;
            // clearing the letter keeps whatever sort was active.
            if (!letter.isEmpty()) browseSort = "title";
            page = 1;
            showBrowse();
        }), 12);

        TextView loading = status("Loading titles…");
        LinearLayout results = Ui.column(this);
        Ui.add(body, results, 10);
        // An episode list uses the series' own source when it is known, which may differ from the
        // selected source when the series came from search.
        String requestSourceId = seriesId.isEmpty() || seriesSourceId.isEmpty() ? sourceId : seriesSourceId;
        String requestKind = seriesId.isEmpty() ? kind : "episodes";
        // Episode requests send kind episodes and no sort, letter or group. A library request for
        // page 2 of movies matching abc ends like
        // kind=movies&seriesId=&q=abc&category=&page=2&sort=default&group=.
        String requestPath = "/api/catalog?" + sourceQuery(requestSourceId) + "&kind=" + requestKind
                + "&seriesId=" + ApiClient.query(seriesId)
                + "&q=" + ApiClient.query(query) + "&category=" + ApiClient.query(category)
                + "&page=" + page + (seriesId.isEmpty()
                ? "&sort=" + ApiClient.query(browseSort)
                + (browseLetter.isEmpty() ? "" : "&letter=" + ApiClient.query(browseLetter)) : "")
                + (seriesId.isEmpty() ? "&group=" + ApiClient.query(browseGroup) : "");
        // The favourites list is fetched in the same background task; if it fails the catalog
        // still renders, just without the _favourites field.
        task(() -> {
            JSONObject data = api.get(requestPath);
            try {
                data.put("_favourites",
                        api.get("/api/favourites?" + sourceQuery(requestSourceId))
                                .optJSONArray("items"));
            } catch (Exception ignored) {
            }
            return data;
        }, data -> {
            loading.setVisibility(View.GONE); categories = data.optJSONArray("categories"); if (categories == null) categories = new JSONArray();
            libraryGroups = data.optJSONArray("groups"); if (libraryGroups == null) libraryGroups = new JSONArray();
            // A saved category that the source no longer has is dropped and the screen reloads
            // once without it; the return stops this stale response from rendering.
            if (browsing && !category.isEmpty() && !hasCategory(category)) { category = ""; page = 1; showBrowse(); return; }
            if (browsing && !browseGroup.isEmpty() && !hasLibraryGroup(browseGroup)) {
                browseGroup = "";
                category = "";
                page = 1;
                showBrowse();
                return;
            }
            if (screenTitle != null) screenTitle.setText(library ? libraryOverviewTitle() : browseGroup.isEmpty() ? libraryTitle() : libraryGroupName());
            // Visibility is corrected now that the new groups are known; it applies only in the
            // library view.
            categoryOptions.setVisibility(browsing && !singleCategorySelection().isEmpty() ? View.VISIBLE : View.GONE);
            categoryFilter.setText(category.isEmpty() ? "All categories ▾" : categoryName() + " ▾");
            if (browseCategoryRail != null) populateCategoryRail(requestSourceId, requestKind);
            JSONArray favouriteItems = data.optJSONArray("_favourites");
            if (favouriteItems != null) setFavouriteItems(requestSourceId, favouriteItems);
            JSONArray items = data.optJSONArray("items");
            if (requestKind.equals("live") && items != null) {
                liveChannels = items;
                liveChannelsSource = requestSourceId;
            }
            // The overview branch draws category boxes instead of a grid and returns before
            // paging, since boxes are not paged.
            if (browsing && browseGroup.isEmpty() && category.isEmpty() && query.isEmpty() && browseLetter.isEmpty()
                    && libraryGroups.length() > 0) {
                // Width available to the boxes in dp: screen width minus padding, minus the rail
                // and its margin. A 960dp wide screen with a rail gives 960 − 78 − 226 = 656.
                int width = getResources().getConfiguration().screenWidthDp - (wide ? 78 : 38) - (browseCategoryRail == null ? 0 : 226);
                String backContext = viewContext();
                LibraryGroupView.add(this, results, libraryGroups, width, requestKind, this::openLibraryGroup, value -> {
                    if (rememberedFocus.size() > FOCUS_MEMORY_LIMIT) rememberedFocus.clear();
                    rememberedFocus.put(backContext, value);
                });
                // More than 200 groups adds a picker button for the full list.
                if (libraryGroups.length() > 200) Ui.add(results, Ui.button(this, "Find more category boxes…", false, this::chooseLibraryGroup), 10);
                restoreFocus(results);
                return;
            }
            if (browsing && !browseGroup.isEmpty()) {
                Ui.add(results, Ui.text(this, (category.isEmpty() ? "All " + libraryNoun() : categoryName()) + "  ·  " + data.optInt("total") + " " + libraryNoun(), 13, Ui.MUTED, false), 10);
            }
            if (items == null || items.length() == 0) {
                Ui.add(results, Ui.text(this, "No titles match these filters. Try a different category or source.", 16, Ui.MUTED, false), 18);
            } else {
                // Only the first 60 items are stamped with source, kind and series id and cached,
                // matching the 60 cards addGrid draws.
                for (int i = 0; i < Math.min(items.length(), 60); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("sourceId", requestSourceId);
                    if (item.optString("kind").isEmpty()) item.put("kind", requestKind);
                    if (requestKind.equals("episodes") && item.optString("seriesId").isEmpty()) item.put("seriesId", seriesId);
                    rememberMetadata(item, requestSourceId);
                }
                addGrid(results, items, requestSourceId, false);
            }
            LinearLayout pageRow = Ui.row(this);
            if (page > 1) Ui.addButton(pageRow, Ui.button(this, "‹ Previous", false, () -> { page--; focusItem = ""; showBrowse(); }));
            // When the response has no total, the count of returned items is shown instead.
            TextView pageLabel = Ui.text(this, "Page " + page + "  ·  " + data.optInt("total", items == null ? 0 : items.length()) + " titles", 13, Ui.MUTED, false);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); labelParams.rightMargin = Ui.dp(this, 12); pageRow.addView(pageLabel, labelParams);
            // The Next button appears only when the server reports hasMore; page numbers start at
            // 1.
            if (data.optBoolean("hasMore")) Ui.addButton(pageRow, Ui.button(this, "Next ›", true, () -> { page++; focusItem = ""; showBrowse(); }));
            Ui.add(results, pageRow, 8);
            restoreFocus(results);
        }, loading);
    }

    /**
     * Name of the active category, or Category when its id is not in the list, which happens until
     * the first response arrives.
     */
    private String categoryName() {
        for (int i=0;i<categories.length();i++) {
            JSONObject item=categories.optJSONObject(i); if (item!=null && category.equals(item.optString("id"))) return item.optString("name","Category");
        }
        return "Category";
    }


    /**
     * Unlike categoryName, falls back to the raw id, so category option dialogs still show
     * something recognisable.
     */
    private String categoryLabel(String id) {
        for (int i=0;i<categories.length();i++) {
            JSONObject item=categories.optJSONObject(i); if (item!=null && id.equals(item.optString("id"))) return item.optString("name","Category");
        }
        return id;
    }

    private String libraryTitle() {
        return kind.equals("movies") ? "Movies" : kind.equals("series") ? "Series" : "Live TV";
    }

    private String libraryNoun() {
        return kind.equals("movies") ? "films" : kind.equals("series") ? "shows" : "channels";
    }

    private String libraryOverviewTitle() {
        return libraryTitle() + (kind.equals("live") ? " · Channel groups" : " · Category boxes");
    }

    /**
     * The category that Category options acts on: the explicit category, or the only category of
     * the open group when it has exactly one. A group whose categories list is just News returns
     * News; any other case returns an empty string and the button is hidden.
     */
    private String singleCategorySelection() {
        if (!category.isEmpty()) return category;
        for (int i = 0; i < libraryGroups.length(); i++) {
            JSONObject group = libraryGroups.optJSONObject(i);
            if (group != null && browseGroup.equals(group.optString("id"))) {
                JSONArray names = group.optJSONArray("categories");
                if (names != null && names.length() == 1) return names.optString(0);
            }
        }
        return "";
    }

    /**
     * True when the open group lists this category id; categoryActions uses it to keep the group
     * when opening one of its own categories.
     */
    private boolean groupContainsCategory(String id) {
        for (int i = 0; i < libraryGroups.length(); i++) {
            JSONObject group = libraryGroups.optJSONObject(i);
            if (group != null && browseGroup.equals(group.optString("id"))) {
                JSONArray names = group.optJSONArray("categories");
                if (names != null) for (int j = 0; j < names.length(); j++) {
                    if (id.equals(names.optString(j))) return true;
                }
            }
        }
        return false;
    }

    private boolean hasCategory(String id) {
        for (int i=0;i<categories.length();i++) {
            if (id.equals(categories.optJSONObject(i).optString("id"))) return true;
        }
        return false;
    }
    private boolean hasLibraryGroup(String id) {
        for (int index = 0; index < libraryGroups.length(); index++) {
            if (id.equals(libraryGroups.optJSONObject(index).optString("id"))) return true;
        }
        return false;
    }

    /**
     * Name of the open group, or the library title when the group is not in the current list.
     */
    private String libraryGroupName() {
        for (int i=0;i<libraryGroups.length();i++) {
            JSONObject group=libraryGroups.optJSONObject(i); if (browseGroup.equals(group.optString("id"))) return group.optString("name");
        }
        return libraryTitle();
    }

    /**
     * Opening a group resets category, search, letter, page and remembered focus item so the group
     * starts clean.
     */
    private void openLibraryGroup(JSONObject group) { browseGroup=group.optString("id"); category=""; query=""; browseLetter=""; page=1; focusItem=""; showBrowse(); }
    /**
     * The array is captured so the dialog's indexes keep pointing at the list it showed even if
     * libraryGroups is replaced before a tap. Labels are name plus item count.
     */
    private void chooseLibraryGroup() { final JSONArray groups=libraryGroups; String[] labels=new String[groups.length()]; for(int i=0;i<groups.length();i++){JSONObject group=groups.optJSONObject(i);labels[i]=group.optString("name","Category")+"  ·  "+group.optInt("count");} new AlertDialog.Builder(this).setTitle("Choose a category box").setItems(labels,(dialog,index)->openLibraryGroup(groups.optJSONObject(index))).setNegativeButton("Close",null).show(); }
    /**
     * Row 0 is All categories, so a pick at index n maps to category n − 1. Any pick clears the
     * group because a category chosen here may belong to another group.
     */
    private void chooseCategory() {
        String[] labels=new String[categories.length()+1];labels[0]="All categories";
        for(int i=0;i<categories.length();i++) labels[i+1]=categories.optJSONObject(i).optString("name");
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Filter by category").setItems(labels,(d,which)->{category=which==0?"":categories.optJSONObject(which-1).optString("id");browseGroup="";page=1;showBrowse();}).setNegativeButton("Close",null).create();
        // Long press opens hide options for a real category; it is disabled for the All row and
        // inside episode lists by returning false.
        dialog.setOnShowListener(d->dialog.getListView().setOnItemLongClickListener((p,v,which,id)->{
            if(which==0||!seriesId.isEmpty()) return false;
            JSONObject item=categories.optJSONObject(which-1); dialog.dismiss();
            categoryActions(item.optString("id"),item.optString("name"),kind,sourceId); return true;
        }));
        dialog.show();
    }

    /**
     * Fills the wide-screen rail in one of two modes. With groups it lists up to 200 groups and
     * expands the selected one into its categories; without groups it lists up to 200 categories.
     * Overflow in either mode adds a button to the full picker.
     */
    private void populateCategoryRail(String source,String kindValue) {
        if(browseCategoryRail==null) return; browseCategoryRail.removeAllViews(); Ui.add(browseCategoryRail,Ui.text(this,"CATEGORIES",11,Ui.CYAN,true),14);
        // Group mode applies only to library views; an episode list always falls through to the
        // flat category list.
        if(seriesId.isEmpty()&&libraryGroups.length()>0){
            Ui.add(browseCategoryRail,Ui.button(this,kindValue.equals("live")?"‹ Channel groups":"‹ Category boxes",false,()->{browseGroup="";category="";query="";browseLetter="";page=1;showBrowse();}),12);
            for(int groupIndex=0;groupIndex<Math.min(200,libraryGroups.length());groupIndex++){
                JSONObject group=libraryGroups.optJSONObject(groupIndex); if(group==null) continue; boolean selectedGroup=group.optString("id").equals(browseGroup);
                Button groupButton=Ui.button(this,group.optString("name")+"  ·  "+group.optInt("count"),false,()->openLibraryGroup(group)); groupButton.setTextSize(13); groupButton.setMaxLines(2);
                groupButton.setBackground(Ui.navBackground(this,selectedGroup,false)); if(selectedGroup) groupButton.setTextColor(Ui.CYAN); Ui.add(browseCategoryRail,groupButton,6);
                if(selectedGroup){JSONArray names=group.optJSONArray("categories");if(names!=null&&names.length()>1)for(int i=0;i<Math.min(200,names.length());i++){
                    // Display names drop a leading prefix of up to 16 non-pipe characters followed
                    // by a pipe, so UK | Sports shows as Sports; the raw id is still what gets
                    // selected.
                    String id=names.optString(i); String clean=id.replaceFirst("^[^|]{1,16}\\s*\\|\\s*",""); Button item=Ui.button(this,clean,false,()->{}); item.setTextSize(12); item.setMaxLines(2); item.setBackground(Ui.navBackground(this,category.equals(id),false));
                    if(category.equals(id)) item.setTextColor(Ui.CYAN); PosterViews.actions(item,()->{category=id;page=1;showBrowse();},()->categoryActions(id,clean,kindValue,source));
                    LinearLayout.LayoutParams childParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);childParams.leftMargin=Ui.dp(this,12);childParams.bottomMargin=Ui.dp(this,5);browseCategoryRail.addView(item,childParams);}if(names!=null&&names.length()>200)Ui.add(browseCategoryRail,Ui.button(this,"Find more categories…",false,this::chooseCategory),10);}
            }
            // Group overflow uses the group picker, while category overflow above uses the
            // category picker.
            if(libraryGroups.length()>200)Ui.add(browseCategoryRail,Ui.button(this,"Find more category boxes…",false,this::chooseLibraryGroup),10);
            Ui.add(browseCategoryRail,Ui.text(this,"Hold a category for hide options.",11,Ui.MUTED,false),8); return;
        }
        // Flat mode: All categories is highlighted when no category is set, and each entry has a
        // select action and a hold action for category options.
        Button all=Ui.button(this,"All categories",false,()->{category="";page=1;showBrowse();});all.setBackground(Ui.navBackground(this,category.isEmpty(),false));Ui.add(browseCategoryRail,all,6);
        for(int i=0;i<Math.min(categories.length(),200);i++){JSONObject entry=categories.optJSONObject(i); if(entry==null)continue;String id=entry.optString("id"),name=entry.optString("name","Category");
            Button button=Ui.button(this,name,false,()->{});button.setTextSize(12);button.setMaxLines(2);button.setEllipsize(TextUtils.TruncateAt.END);button.setBackground(Ui.navBackground(this,category.equals(id),false));
            if(category.equals(id))button.setTextColor(Ui.CYAN);PosterViews.actions(button,()->{category=id;page=1;showBrowse();},()->categoryActions(id,name,kindValue,source));Ui.add(browseCategoryRail,button,6);}
        if(categories.length()>200)Ui.add(browseCategoryRail,Ui.button(this,"Find more categories…",false,this::chooseCategory),10);Ui.add(browseCategoryRail,Ui.text(this,"Hold OK or Menu for category options.",11,Ui.MUTED,false),8);
    }

    /** Offers to open or hide one visible category. */
    private void categoryActions(String id, String name, String itemKind, String categorySourceId) {
        // Only these three kinds can be hidden by category, so any other kind returns without a
        // dialog.
        if (!Arrays.asList("live","movies","series").contains(itemKind)) return;
        new AlertDialog.Builder(this).setTitle(name).setItems(new String[]{"Open category","Hide category for this profile"},(d,which)->{
            if (which == 0) {
                category = id;
                // Opening a category from another group clears the group so the catalog request
                // does not combine two conflicting filters.
                if (!groupContainsCategory(id)) browseGroup = "";
                page = 1;
                showBrowse();
            } else confirmHide(categorySourceId, "category", itemKind, id, name, null);
        }).setNegativeButton("Cancel",null).show();
    }

    /** Shows the search screen and runs the submitted query across connected libraries. */
    private void showSearch() {
        // Rebuilds the search screen from globalSearch. The view reports new searches through the
        // listener, which stores the state and rebuilds this screen; the network query runs only
        // for a submitted search.
        shell("search", "Search your sources", "Find live TV, films and series across your connected libraries.", true);
        GlobalSearchView searchView = new GlobalSearchView(
                this, body, sources, globalSearch, wide, artwork, images,
                new GlobalSearchView.Listener() {
                    @Override public void search(GlobalSearchView.State state) {
                        globalSearch = state;
                        showSearch();
                    }
                    @Override public void open(JSONObject item, String itemSourceId) {
                        if (itemSourceId.isEmpty()) return;
                        openDetails(item, itemSourceId);
                    }
                    @Override public void favourite(JSONObject item, String itemSourceId) {
                        if (itemSourceId.isEmpty()) return;
                        toggleFavourite(item, itemSourceId, null, null);
                    }
                    @Override public boolean isFavourite(JSONObject item) { return MainActivity.this.isFavourite(item); }
                });
        String term = globalSearch.query.trim();
        String letter = globalSearch.letter;
        // Needs two or more characters or a single letter A–Z or #. A term of a with no letter
        // sends nothing; an empty term with letter B runs a letter search.
        if (!globalSearch.submitted || (term.length() < 2 && !letter.matches("[A-Z#]"))) return;
        String path = "/api/search?q=" + ApiClient.query(term) + stateQuery()
                + "&sort=title&page=" + globalSearch.page
                + (globalSearch.sourceId.isEmpty() ? "" : "&sourceId=" + ApiClient.query(globalSearch.sourceId))
                + (globalSearch.kind.isEmpty() ? "" : "&kind=" + ApiClient.query(globalSearch.kind))
                + (letter.isEmpty() ? "" : "&letter=" + ApiClient.query(letter));
        searchView.status.setText("Searching your sources…");
        task(() -> api.get(path), response -> {
            JSONArray results = response.optJSONArray("items");
            // Search results that carry isFavourite bring the local set up to date before
            // rendering, so later badge refreshes agree with the server.
            if (results != null) for (int index = 0; index < results.length(); index++) {
                JSONObject item = results.optJSONObject(index);
                if (item == null || !item.has("isFavourite")) continue;
                boolean favourite = item.optBoolean("isFavourite");
                String key = favouriteKey(item);
                if (favourite) favourites.add(key); else favourites.remove(key);
            }
            searchView.render(response);
        }, searchView.status);
    }

    /**
     * Guards asynchronous sports work against navigation and source, profile or client changes.
     */
    private boolean sportsContext(int expectedGeneration, ApiClient expectedApi,
                                  String expectedSourceId, String expectedProfileId) {
        // Read once so the null check and the active() call see the same view even if sportsView
        // is replaced in between.
        SportsGuideView currentView = sportsView;
        // Sports work stays valid only while the app is in the foreground on the sports screen
        // with the same generation, client, source and profile, and the captured view is still
        // active.
        return !destroyed && foreground && expectedGeneration == generation && expectedApi == api
                && screen.equals("sports") && expectedSourceId.equals(sourceId)
                && expectedProfileId.equals(profileId) && currentView != null && currentView.active();
    }

    /**
     * Builds the sports guide and loads one segment. Every listener callback and async result
     * re-checks the captured context, so anything started before navigating away, switching source
     * or profile, or backgrounding is dropped.
     */
    private void showSports() {
        // Wide screens show the sports guide without a header title.
        boolean wideScreen = getResources().getConfiguration().screenWidthDp >= 760;
        shell("sports", wideScreen ? "" : "The sports dock",
                wideScreen ? "" : "Major fixtures, headline events and the sports desk.", true);
        // Captured after shell() so the generation matches this screen's build.
        int expectedGeneration = generation;
        ApiClient expectedApi = api;
        String expectedSourceId = sourceId;
        String expectedProfileId = profileId;
        SportsGuideView view = new SportsGuideView(this, body, sportsState, wide, new SportsGuideView.Listener() {
            @Override public void filter(SportsGuideView.State state) {
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId)) return;
                sportsState = state;
                showSports();
            }
            @Override public void retry() {
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId)) return;
                showSports();
            }
            // Resolving an event posts its id with the captured source and profile; the view must
            // still report that this index is opening, both before the request and when its result
            // returns.
            @Override public void resolve(JSONObject item, int index) {
                SportsGuideView currentView = sportsView;
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId) || currentView == null
                        || !currentView.isOpening(index)) return;
                String eventId = item.optString("id");
                io.execute(() -> {
                    if (!sportsContext(expectedGeneration, expectedApi,
                            expectedSourceId, expectedProfileId)
                            || !currentView.isOpening(index)) return;
                    try {
                        JSONObject response = expectedApi.post("/api/sports/resolve",
                                ApiClient.json("eventId", eventId, "sourceId", expectedSourceId,
                                        "profileId", expectedProfileId));
                        // The response must repeat the same event, source and profile ids; a
                        // mismatch is thrown as an exception and ends in resolutionFailed instead
                        // of opening something else.
                        if (!response.optString("eventId").equals(eventId)
                                || !response.optString("sourceId").equals(expectedSourceId)
                                || !response.optString("profileId").equals(expectedProfileId)) {
                            throw new SecurityException("The event selection changed.");
                        }
                        main.post(() -> {
                            if (sportsContext(expectedGeneration, expectedApi,
                                    expectedSourceId, expectedProfileId)
                                    && sportsView == currentView && currentView.isOpening(index))
                                currentView.resolved(item, response, index);
                        });
                    } catch (Exception error) {
                        main.post(() -> {
                            if (sportsContext(expectedGeneration, expectedApi,
                                    expectedSourceId, expectedProfileId)
                                    && sportsView == currentView && currentView.isOpening(index))
                                currentView.resolutionFailed(item, index);
                        });
                    }
                });
            }
            // Only verified live events are playable, and only from the captured source, which
            // must still exist and be enabled; other cases show a message instead.
            @Override public void watch(JSONObject event) {
                if (!sportsContext(expectedGeneration, expectedApi, expectedSourceId,
                        expectedProfileId) || !event.optBoolean("verified") || !event.optString("kind")
                        .equals("live")) return;
                String eventSourceId = event.optString("sourceId");
                JSONObject savedSource = sourceById(eventSourceId);
                if (!eventSourceId.equals(expectedSourceId) || event.optString("id").isEmpty()
                        || savedSource == null || !savedSource.optBoolean("enabled", true)) {
                    viewSportsMessage("This channel is no longer available. Refresh the guide or find it in your library.");
                    return;
                }
                try {
                    // Works on a copy so clearing seriesId for playback does not change the event
                    // object the view holds.
                    JSONObject item = new JSONObject(event.toString());
                    item.put("seriesId", "");
                    rememberMetadata(item, eventSourceId);
                    startPlayback(item, eventSourceId);
                } catch (Exception error) {
                    showError(null, error);
                }
            }
            @Override public void findChannel(String title) {
                if (!sportsContext(expectedGeneration, expectedApi, expectedSourceId,
                        expectedProfileId)) return;
                globalSearch = new GlobalSearchView.State();
                globalSearch.query = title; globalSearch.kind = "live";
                // The search is submitted only when the title has at least two characters; Back
                // from search returns to sports because of searchReturnScreen.
                globalSearch.sourceId = expectedSourceId; globalSearch.submitted = title.trim().length() >= 2;
                searchReturnScreen = "sports"; showSearch();
            }
            // Opens a publisher link in an external app only when the URL parses through
            // NetSecurity.https and its lower-cased host exactly equals an entry of the fixed
            // list; any failure shows a message.
            @Override public void readOriginal(String value) {
                if (!sportsContext(expectedGeneration, expectedApi,
                        expectedSourceId, expectedProfileId)) return;
                try {
                    HttpUrl url = NetSecurity.https(value);
                    String host = url.host().toLowerCase(Locale.ROOT);
                    // Matching is by exact host string, so a subdomain not listed here is refused.
                    List<String> allowed = Arrays.asList("bbc.co.uk", "www.bbc.co.uk", "bbc.com",
                            "www.bbc.com", "skysports.com", "www.skysports.com",
                            "theguardian.com", "www.theguardian.com", "formula1.com",
                            "www.formula1.com", "espn.com", "www.espn.com",
                            "crash.net", "www.crash.net",
                            "sports.appvendor.example");
                    if (!allowed.contains(host)) throw new IllegalArgumentException("This publisher link is unavailable.");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
                } catch (Exception error) {
                    viewSportsMessage("The original article could not open on this device.");
                }
            }
        });
        // Stored before the request so sportsContext can match the view that this load belongs to.
        sportsView = view;
        boolean overview = sportsState.segment.equals("overview");
        // The overview and news segments are not tied to a source; only the fixtures request
        // carries the day, source and profile.
        String path = overview
                ? "/api/sports/overview?sport=" + ApiClient.query(sportsState.sport)
                + "&competition=" + ApiClient.query(sportsState.competition)
                : sportsState.segment.equals("news")
                ? "/api/sports/news?sport=" + ApiClient.query(sportsState.sport)
                + "&page=" + sportsState.page
                : "/api/sports?day=" + ApiClient.query(sportsState.day)
                + "&sport=" + ApiClient.query(sportsState.sport)
                + "&sourceId=" + ApiClient.query(expectedSourceId)
                + "&profileId=" + ApiClient.query(expectedProfileId);
        io.execute(() -> {
            if (!sportsContext(expectedGeneration, expectedApi,
                    expectedSourceId, expectedProfileId)) return;
            try {
                JSONObject response = expectedApi.get(path);
                main.post(() -> {
                    if (!sportsContext(expectedGeneration, expectedApi,
                            expectedSourceId, expectedProfileId)) return;
                    try {
                        view.render(response);
                    } catch (Exception error) {
                        view.failed();
                        showError(view.status, error);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!sportsContext(expectedGeneration, expectedApi,
                            expectedSourceId, expectedProfileId)) return;
                    view.failed();
                    showError(view.status, error);
                });
            }
        });
    }

    /**
     * Skipped while the activity is stopped or destroyed, so late sports results raise no dialog
     * in the background.
     */
    private void viewSportsMessage(String message) {
        if (destroyed || !foreground) return;
        new AlertDialog.Builder(this).setTitle("Sports guide").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /** Confirms a personal, per-profile hide operation before it changes content visibility. */
    private void confirmHide(String sourceId, String scope, String kind, String id, String name, AlertDialog picker) {
        // On confirmation it posts a visibility record hidden for the captured profile, using
        // itemId or category as the key depending on scope. On the guide screen progress is shown
        // in the guide's status line, elsewhere in a new line appended to body.
        new AlertDialog.Builder(this).setTitle("Hide " + name + "?").setMessage("Hide this "
                + (!scope.equals("category") ? "title" : "category") + " from browsing, search and saved collections for "
                + profileName() + ". You can restore it in Settings → Hidden items. This is a personal filter, not a parental lock.")
                .setPositiveButton("Hide", (d,w)->{
                    String requestedProfile = profileId; ApiClient requestedApi = api;
                    TextView saveStatus = screen.equals("guide") && guideView != null ? guideView.status : status("Saving hidden preference…");
                    saveStatus.setText("Saving hidden preference…");
                    JSONObject json = ApiClient.json("sourceId", sourceId, "profileId", requestedProfile, "scope", scope, "kind", kind, !scope.equals("category") ? "itemId" : "category", id, "title", name, "hidden", true);
                    // After saving, the Hidden items screen defaults to this source, the item
                    // picker closes, a hidden active category is cleared and the current screen
                    // reloads without it.
                    task(()->requestedApi.post("/api/visibility", json), ok->{ hiddenSourceId = sourceId; if (picker!=null) picker.dismiss();
                            if (scope.equals("category") && category.equals(id)) { category=""; page=1; } refreshLibraryScreen(); }, saveStatus);
                }).setNegativeButton("Cancel",null).show();
    }

    /**
     * Re-runs the builder for the current screen; any screen not listed, such as settings or
     * account, falls back to home.
     */
    private void refreshLibraryScreen() {
        switch (screen) {
            case "home": showHome(); break;
            case "favourites": showSaved(false); break;
            case "continue": showSaved(true); break;
            case "guide": showGuide(); break;
            case "browse": showBrowse(); break;
            case "hidden": showHidden(); break;
            case "sports": showSports(); break;
            case "search": showSearch(); break;
            default: showHome(); break;
        }
    }

    /** Lists hidden titles and categories for the selected source and profile so they can be restored. */
    private void showHidden() {
        // An empty or vanished hidden-items source falls back to the selected source.
        if (hiddenSourceId.isEmpty() || sourceById(hiddenSourceId) == null) hiddenSourceId = sourceId;
        shell("hidden", "Hidden items", sourceName(hiddenSourceId) + " · " + profileName(), true);
        if (hiddenSourceId.isEmpty()) { status("Choose a source first."); return; }
        Ui.add(body, Ui.text(this, "Personal filters for this profile. Restore a title or category to show it again; favourites and watch history remain saved.", 14,
                Ui.MUTED, false), 14);
        Ui.add(body, Ui.button(this, "Choose source · " + sourceName(hiddenSourceId), false, () -> {
            List<String> names = new ArrayList<>(); List<String> ids = new ArrayList<>();
            for (int i = 0; i < sources.length(); i++) { JSONObject source = sources.optJSONObject(i);
                    if (source == null || !source.optBoolean("enabled", true)) continue;
                    names.add(source.optString("name")); ids.add(source.optString("id")); }
            new AlertDialog.Builder(this).setTitle("Hidden items source")
                    .setItems(names.toArray(new String[0]), (d,w)->{ hiddenSourceId=ids.get(w); showHidden(); })
                    .setNegativeButton("Cancel",null).show();
        }), 14);
        // Captured values feed the validity check below, which turns false once any of them
        // changes or the app leaves the foreground.
        String scopedSourceId = hiddenSourceId; String scopedProfileId = profileId;
        JSONObject requestedUser = user; String requestedUserId = requestedUser == null ? "" : requestedUser.optString("id");
        int scopedGeneration = generation; ApiClient scopedApi = api;
        // The last callback clears cached metadata, browse filters and focus, since a restored
        // item may change what those screens list.
        hiddenManagement = HiddenContentManagement.install(this, body, scopedApi,
                scopedSourceId, scopedProfileId, sourceName(scopedSourceId), profileName(),
                () -> !destroyed && foreground && generation == scopedGeneration
                        && api == scopedApi && profileId.equals(scopedProfileId)
                        && hiddenSourceId.equals(scopedSourceId) && user != null
                        && requestedUserId.equals(user.optString("id")),
                () -> { catalogMemory.clear(); catalogTimes.clear(); browseMemory.clear(); rememberedFocus.clear(); });
    }

    /**
     * Key for remembered focus. Browse screens include every filter and the page, so each page
     * remembers its own card, for example origin|s1|p1|browse||movies||||default||2 on page 2 with
     * no filters.
     */
    private String viewContext() {
        return api.origin + "|" + sourceId + "|" + profileId + "|" + screen
                + (screen.equals("browse") ? "|" + seriesSourceId + "|" + kind + "|"
                + seriesId + "|" + query + "|" + category + "|" + browseLetter + "|"
                + browseSort + "|" + browseGroup + "|" + page : "");
    }

    /**
     * Cache and card-tag key: origin, source, current profile, kind, series id and item id, so the
     * same id under another kind, series or profile is a different entry.
     */
    private String itemIdentity(JSONObject item, String itemSourceId) {
        return api.origin + "|" + itemSourceId + "|" + profileId + "|" + item.optString("kind")
                + "|" + item.optString("seriesId") + "|" + item.optString("id");
    }

    /**
     * Stores a deep copy via a JSON string round trip so later edits to the item do not change the
     * cache; a copy failure skips caching.
     */
    private void rememberMetadata(JSONObject item, String itemSourceId) {
        String key = itemIdentity(item, itemSourceId);
        try { catalogMemory.put(key, new JSONObject(item.toString())); catalogTimes.put(key, SystemClock.elapsedRealtime()); }
        catch (Exception ignored) {}
        // Evicts from the front of the insertion-ordered map until at most 240 entries remain,
        // removing the matching timestamp as well.
        while (catalogMemory.size() > CATALOG_MEMORY_LIMIT) {
            String oldest = catalogMemory.keySet().iterator().next();
            catalogMemory.remove(oldest); catalogTimes.remove(oldest);
        }
    }
    /**
     * Returns the item with any fresh cached fields filled in. Fields in the item win: cached
     * {logo:x,title:A} merged with {title:B} gives {logo:x,title:B}. A stale or missing entry, or
     * a copy failure, returns the item unchanged.
     */
    private JSONObject mergeMetadata(JSONObject item, String itemSourceId) {
        if (item == null) return null; String key = itemIdentity(item, itemSourceId);
        JSONObject remembered = catalogMemory.get(key); Long stored = catalogTimes.get(key);
        if (remembered == null || stored == null || SystemClock.elapsedRealtime() - stored > CATALOG_FRESH_MS) return item;
        try { JSONObject merged = new JSONObject(remembered.toString());
            Iterator<String> fields = item.keys(); while (fields.hasNext()) { String field = fields.next(); merged.put(field, item.get(field)); }
            return merged; } catch (Exception ignored) { return item; }
    }
    /**
     * Looks up the remembered tag for the current context and, if a view with that tag is inside
     * this layout, focuses it after layout.
     */
    private void restoreFocus(LinearLayout layout) {
        String context = viewContext(); String tag = rememberedFocus.get(context);
        if (tag == null) return; View view = layout.findViewWithTag(tag); if (view == null) return;
        restoreFocusAfterLayout(view, generation, 3);
    }
    /**
     * Waits for an animation frame; while the view is still zero-sized it retries on later frames,
     * up to three more, then scrolls it into view and focuses it one frame later. A screen change
     * or detached view cancels it.
     */
    private void restoreFocusAfterLayout(View view, int scopedGeneration, int retries) {
        view.postOnAnimation(() -> {
            if (scopedGeneration != generation || !view.isAttachedToWindow()) return;
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                if (retries > 0) restoreFocusAfterLayout(view, scopedGeneration, retries - 1);
                return;
            }
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            view.postOnAnimation(() -> {
                if (scopedGeneration == generation && view.isAttachedToWindow()) view.requestFocus();
            });
        });
    }
    /** Adds a selectable remote-control card. */
    private PosterViews.Card addPoster(LinearLayout row, JSONObject raw, String sourceId, boolean live,
                                       int width, String focusPrefix) {
        // The tag joins the shelf or grid prefix with the item identity, so the same title on two
        // shelves keeps separate focus memory; updateCardArtwork matches by the identity suffix.
        PosterViews.Card card = new PosterViews.Card(this, raw, live, width, artwork, images);
        String tag = focusPrefix + "|" + itemIdentity(raw, sourceId); String context = viewContext();
        card.setTag(tag); card.favourite(isFavourite(raw));
        if (screen.equals("continue")) card.resumeTreatment();
        LinearLayout.LayoutParams cardParameters = new LinearLayout.LayoutParams(Ui.dp(this, width + 6), LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParameters.rightMargin = Ui.dp(this, 10); cardParameters.bottomMargin = Ui.dp(this, 10); row.addView(card, cardParameters);
        // Focusing a card records it for this context and as focusItem, raises it slightly and
        // schedules a preview; losing focus removes the elevation.
        card.setOnFocusChangeListener((v, focused) -> { if (focused) { rememberedFocus.put(context, tag);
            focusItem = tag; v.setElevation(Ui.dp(this, 3)); if (rememberedFocus.size() > FOCUS_MEMORY_LIMIT) rememberedFocus.clear();
            schedulePreview(raw, sourceId); } else v.setElevation(0); });
        // The first action opens details with fresh cached fields merged in; the second toggles
        // the favourite without opening anything.
        PosterViews.actions(card, () -> openDetails(mergeMetadata(raw, sourceId), sourceId),
                () -> toggleFavourite(raw, sourceId, null, null));
        return card;
    }
    /** Adds a grid of up to 60 poster cards, sized to the available width. */
    private void addGrid(LinearLayout holder, JSONArray items, String sourceId, boolean saved) {
        // Live grids use wider landscape cells. available is the screen width less padding and the
        // category rail when it exists.
        boolean live = !saved && kind.equals("live"); int available = getResources().getConfiguration().screenWidthDp
                - (wide ? 78 : 38) - (browseCategoryRail == null ? 0 : 226); int cell = live ? 206 : 144;
        // At least two columns. With 656dp available, movie cells of 144dp give 4 columns, and the
        // width below is (656 − 64) / 4 = 148dp.
        int columns = Math.max(2, available / cell);
        int width = Math.max(100, (available - columns * 16) / columns);
        LinearLayout row = null;
        for (int i = 0; i < Math.min(60, items.length()); i++) {
            JSONObject item = mergeMetadata(items.optJSONObject(i), sourceId); if (item == null) continue;
            // A new row starts at every index that is a multiple of the column count, so the grid
            // fills left to right.
            if (i % columns == 0) { row = Ui.row(this); row.setGravity(Gravity.TOP); row.setClipChildren(false); Ui.add(holder, row, 1); }
            addPoster(row, item, sourceId, live, width, "grid");
        }
        // Saved grids get up to 12 artwork lookups, twice the home shelf limit.
        restoreFocus(holder); if (saved) enrichSavedCards(holder, items, sourceId, 12);
    }

    /**
     * Debounces the wide-screen preview: each focus change cancels the pending update and the
     * newest one runs after 950 ms if the screen has not changed. Without a preview pane nothing
     * is scheduled.
     */
    private void schedulePreview(JSONObject item, String itemSourceId) {
        if (homePreview == null) return;
        if (pendingPreview != null) main.removeCallbacks(pendingPreview);
        int current = generation;
        pendingPreview = () -> {
            if (current == generation && homePreview != null) {
                renderPreview(item, itemSourceId);
            }
        };
        main.postDelayed(pendingPreview, 950);
    }

    /**
     * Redraws the preview pane. With no item it shows a welcome panel and a movies shortcut; with
     * an item it shows artwork, title, episode, metadata, plot, resume point and a details button.
     */
    private void renderPreview(JSONObject item, String itemSourceId) {
        if (homePreview == null) return;
        homePreview.removeAllViews();
        previewItem = item;
        Ui.add(homePreview, Ui.text(this, item == null ? "WELCOME ABOARD" : "IN FOCUS", 11, Ui.CYAN, true), 13);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImageBitmap(item == null
                ? artwork.placeholder("movies", false)
                : artwork.placeholder(item.optString("kind"), true));
        Ui.add(homePreview, poster, 13);
        poster.getLayoutParams().height = Ui.dp(this, wide ? 156 : 150);
        // The placeholder shows at once and the loader replaces it with the item's artwork when
        // available.
        if (item != null) images.load(PosterViews.artwork(item), poster);

        TextView title = Ui.text(this,
                item == null ? "Your streams.\nOne place." : PosterViews.heading(item),
                22, Ui.TEXT, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(homePreview, title, 10);

        if (item == null) {
            Ui.add(homePreview, Ui.text(this,
                    "Choose a poster to explore your connected library.",
                    14, Ui.MUTED, false), 15);
            Ui.add(homePreview, Ui.button(this, "Browse movies", true,
                    () -> openKind("movies")), 10);
            return;
        }

        String episode = PosterViews.episode(item);
        if (!episode.isEmpty()) {
            Ui.add(homePreview, Ui.text(this, episode, 14, Ui.TEXT, false), 10);
        }
        TextView meta = Ui.text(this, PosterViews.metadata(item), 12, Ui.CYAN, false);
        meta.setMaxLines(2);
        Ui.add(homePreview, meta, 12);
        String plot = item.optString("subtitle");
        if (!plot.isEmpty()) {
            TextView details = Ui.text(this, plot, 13, Ui.MUTED, false);
            details.setMaxLines(4);
            details.setEllipsize(TextUtils.TruncateAt.END);
            Ui.add(homePreview, details, 13);
        }
        // A stored resume position in milliseconds is shown as h:mm:ss or m:ss by time().
        long resume = item.optLong("positionMs");
        if (resume > 0) Ui.add(homePreview, Ui.text(this,
                "Continue at " + time(resume), 12, Ui.AMBER, false), 12);
        Ui.add(homePreview, Ui.button(this, "Open details", true,
                () -> openDetails(item, itemSourceId)), 10);
        Ui.add(homePreview, Ui.text(this,
                "OK opens details · Hold OK to save", 11, Ui.MUTED, false), 0);
    }

    // Looks up missing artwork for saved items, sending at most limit catalog requests.
    private void enrichSavedCards(LinearLayout root, JSONArray items, String itemSourceId,
            int limit) {
        // Counts requests started, not matches found. Items whose merged metadata already has a
        // logo, or whose kind is not one of the four catalog kinds, are skipped without using the
        // budget.
        int taskCount = 0;
        for (int i = 0; i < items.length() && taskCount < limit; i++) {
            JSONObject item = items.optJSONObject(i);
            // Checks the merged copy so artwork found by an earlier lookup within three minutes
            // avoids another request.
            if (item == null || !mergeMetadata(item, itemSourceId).optString("logo").isEmpty()) continue;
            String savedKind = item.optString("kind");
            if (!Arrays.asList("live", "movies", "series", "episodes").contains(savedKind)) continue;
            taskCount++;
            // Searches page 1 of the catalog by the item's title within its kind and series, then
            // matches results by id.
            String request = "/api/catalog?" + sourceQuery(itemSourceId) +
                    "&kind=" + ApiClient.query(savedKind) +
                    "&seriesId=" + ApiClient.query(item.optString("seriesId")) +
                    "&q=" + ApiClient.query(item.optString("title")) + "&page=1";
            // Errors go to a view that is never added to the screen, so a failed lookup leaves the
            // card as it was.
            task(() -> api.get(request), catalog -> {
                JSONArray results = catalog.optJSONArray("items");
                if (results == null) return;
                for (int r = 0; r < results.length(); r++) {
                    JSONObject loaded = results.optJSONObject(r);
                    // Only a result with the same id counts; the saved kind and series id are
                    // stamped onto it before caching so its identity matches the saved item.
                    if (loaded == null || !loaded.optString("id").equals(item.optString("id"))) continue;
                    loaded.put("kind", savedKind);
                    if (!item.optString("seriesId").isEmpty()) {
                        loaded.put("seriesId", item.optString("seriesId"));
                    }
                    rememberMetadata(loaded, itemSourceId);
                    // A matching result without a logo is cached but changes no card, and the
                    // search stops.
                    if (loaded.optString("logo").isEmpty()) return;
                    for (String name : new String[]{
                            "logo", "seriesTitle", "episodeTitle",
                            "seriesPoster", "seasonNumber", "episodeNumber"}) {
                        if (loaded.has(name)) item.put(name, loaded.get(name));
                    }
                    updateCardArtwork(root, item, itemSourceId);
                    return;
                }
            }, new TextView(this));
        }
    }

    /**
     * Walks the view tree and updates every card whose tag ends with this item's identity,
     * whatever its shelf or grid prefix, with new artwork, title and episode line.
     */
    private void updateCardArtwork(View view, JSONObject item, String itemSourceId) {
        if (view instanceof PosterViews.Card) {
            PosterViews.Card card = (PosterViews.Card) view;
            Object tag = card.getTag();
            // Comparing the suffix after the pipe means the continue and favourites shelves are
            // both updated when they show the same title.
            if (tag instanceof String && ((String) tag).endsWith("|" + itemIdentity(item, itemSourceId))) {
                images.load(PosterViews.artwork(item), card.image);
                card.title.setText(PosterViews.heading(item));
                card.episode.setText(PosterViews.episode(item));
                card.episode.setVisibility(card.episode.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateCardArtwork(group.getChildAt(i), item, itemSourceId);
            }
        }
    }

    /**
     * Walks the view tree and sets each card's favourite badge and its item's isFavourite flag
     * from the favourites set, so isFavourite() later reads the same state the badge shows.
     */
    private void refreshFavouriteBadges(View view) {
        if (view instanceof PosterViews.Card) {
            PosterViews.Card card = (PosterViews.Card) view;
            boolean saved = favourites.contains(favouriteKey(card.item));
            try { card.item.put("isFavourite", saved); } catch (JSONException ignored) {}
            card.favourite(saved);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshFavouriteBadges(group.getChildAt(i));
            }
        }
    }

    /**
     * Formats milliseconds as h:mm:ss from one hour up, else m:ss. 3725000 ms is 3725 s, shown as
     * 1:02:05; 65000 ms shows as 1:05; negative input clamps to 0:00.
     */
    private String time(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Opens the modal details for one item. It draws what the item already holds, then refreshes
     * now and next for channels, the resume point for films and episodes, and the favourite state,
     * each result guarded against a replaced or closed dialog.
     */
    private void openDetails(JSONObject item, String itemSourceId) {
        if (item == null) return;
        // The item is stamped with its source so later toggles and key lookups use the right one.
        try { item.put("sourceId", itemSourceId); } catch (JSONException ignored) {}
        LinearLayout layout = Ui.column(this);
        Ui.pad(layout, 22);
        layout.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.row(this);
        header.setGravity(Gravity.TOP);
        Ui.pad(header, 16);
        header.setBackground(Ui.shape(this, Color.argb(216, 17, 32, 51), 0, 0, 8));
        ImageView poster = new ImageView(this);
        poster.setScaleType(item.optString("kind").equals("live")
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        poster.setImageBitmap(artwork.placeholder(item.optString("kind"), true));
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                Ui.dp(this, wide ? 124 : 88), Ui.dp(this, wide ? 184 : 132));
        posterParams.rightMargin = Ui.dp(this, wide ? 20 : 13);
        header.addView(poster, posterParams);
        images.load(PosterViews.artwork(item), poster);

        LinearLayout text = Ui.column(this);
        TextView heading = Ui.text(this, PosterViews.heading(item),
                wide ? 30 : 23, Ui.TEXT, true);
        heading.setMaxLines(3);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(text, heading, 13);
        String episode = PosterViews.episode(item);
        if (!episode.isEmpty()) {
            Ui.add(text, Ui.text(this, episode, wide ? 18 : 15, Ui.TEXT, false), 13);
        }
        Ui.add(text, Ui.text(this, PosterViews.metadata(item),
                12, Ui.CYAN, false), 14);
        TextView resume = Ui.text(this, item.optLong("positionMs") > 0
                ? "Continue at " + time(item.optLong("positionMs")) : "",
                14, Ui.TEAL, false);
        resume.setVisibility(item.optLong("positionMs") > 0 ? View.VISIBLE : View.GONE);
        Ui.add(text, resume, 10);
        Ui.add(text, Ui.text(this, item.optString("sourceName", sourceName(itemSourceId)) +
                " · " + profileName(), 12, Ui.MUTED, false), 0);
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.add(layout, header, 16);

        String description = item.optString("subtitle");
        if (!description.isEmpty()) {
            Ui.add(layout, Ui.text(this, "ABOUT THIS TITLE", 11, Ui.CYAN, true), 8);
            TextView plot = Ui.text(this, description, 15, Ui.MUTED, false);
            plot.setLineSpacing(Ui.dp(this, 4), 1);
            Ui.add(layout, plot, 18);
        }

        TextView status = Ui.text(this, "", 13, Ui.MUTED, false);
        // A one-element array lets the button callback record a change that the dismiss listener
        // reads later.
        boolean[] favouriteChanged = new boolean[]{false};
        AlertDialog dialog = new AlertDialog.Builder(this).setView(Ui.scroll(this, layout)).create();
        // Tracked so shell() can dismiss it and onConfigurationChanged can reopen the same item
        // after a rebuild.
        detailDialog = dialog;
        detailItem = item;
        detailSource = itemSourceId;
        JSONObject detailSourceRecord = sourceById(itemSourceId);
        boolean demoDetailSource = detailSourceRecord != null &&
                detailSourceRecord.optString("type").equals("demo");
        // The main button browses episodes for series, plays channels (labelled as a sample for
        // demo sources), and plays or continues films and episodes depending on a saved position.
        Button primary = Ui.button(this,
                item.optString("kind").equals("series") ? "Browse episodes ›"
                        : item.optString("kind").equals("live")
                        ? (demoDetailSource
                                ? "▶  Play sample"
                                : "▶  Watch live")
                        : (item.optLong("positionMs") > 0
                                ? "▶  Continue watching" : "▶  Play"), true, () -> {
                    dialog.dismiss();
                    if (item.optString("kind").equals("series")) openEpisodes(item);
                    else startPlayback(item, itemSourceId);
                });
        Ui.add(layout, primary, 10);
        Button playFromStart = Ui.button(this, "▶  Play from start", false, () -> {
            dialog.dismiss();
            startPlayback(item, itemSourceId, true);
        });
        // Play from start only appears for films and episodes with a saved position; the progress
        // refresh below can reveal it later.
        playFromStart.setVisibility(item.optLong("positionMs") > 0 &&
                !Arrays.asList("series", "live").contains(item.optString("kind"))
                ? View.VISIBLE : View.GONE);
        Ui.add(layout, playFromStart, 10);
        Button favouriteButton = Ui.button(this, isFavourite(item)
                ? "★  Remove favourite" : "☆  Add favourite", false, () -> { });
        // The status line receives the result and the callback relabels the button, so the dialog
        // stays open while the favourite is saved.
        favouriteButton.setOnClickListener(v -> toggleFavourite(item, itemSourceId, status, () -> {
            favouriteChanged[0] = true;
            favouriteButton.setText(isFavourite(item) ? "★  Remove favourite" : "☆  Add favourite");
        }));
        Ui.add(layout, favouriteButton, 10);
        // Hide is offered only for live, movies and series items; the dialog is passed along so a
        // successful hide closes it.
        if (Arrays.asList("live", "movies", "series").contains(item.optString("kind"))) {
            Ui.add(layout, Ui.button(this, item.optString("kind").equals("live")
                    ? "Hide channel" : item.optString("kind").equals("series")
                    ? "Hide series" : "Hide title", false,
                    () -> confirmHide(itemSourceId, "item", item.optString("kind"),
                            item.optString("id"), item.optString("title"), dialog)), 10);
        }
        // Channels show up to three current and upcoming programmes; a failure shows its message
        // in the same text view.
        if (item.optString("kind").equals("live")) {
            TextView epg = Ui.text(this, "Loading now & next…", 14, Ui.MUTED, false);
            Ui.add(layout, epg, 14);
            task(() -> api.get("/api/epg?" + sourceQuery(itemSourceId) +
                    "&channelId=" + ApiClient.query(item.optString("id"))), guide ->
                    epg.setText(formatEpg(guide.optJSONArray("programmes"))), epg);
        }
        Ui.add(layout, status, 8);
        Ui.add(layout, Ui.button(this, "‹ Back to library", false, dialog::dismiss), 0);
        // Clears the tracking fields only if no newer dialog replaced this one. A favourite change
        // refreshes favourites or home after the dismissal finishes, unless the screen changed in
        // the meantime.
        dialog.setOnDismissListener(closed -> {
            if (detailDialog == dialog) {
                detailDialog = null;
                detailItem = null;
            }
            int currentGeneration = generation;
            if (favouriteChanged[0]) main.post(() -> {
                if (currentGeneration != generation || destroyed) return;
                if (screen.equals("favourites")) showSaved(false);
                else if (screen.equals("home")) showHome();
            });
        });
        dialog.show();
        // Dialog width is the smaller of 900dp (wide) or 520dp (narrow) and the screen width minus
        // 36dp; a 400dp phone gives 364dp.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(Ui.dp(this,
                Math.min(wide ? 900 : 520,
                        getResources().getConfiguration().screenWidthDp - 36)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        primary.requestFocus();

        // Fetches all progress for the source and applies the record with the same id and kind; a
        // position of 0 or less leaves the labels unchanged.
        if (Arrays.asList("movies", "episodes").contains(item.optString("kind"))) {
            String progressRequest = "/api/progress?" + sourceQuery(itemSourceId);
            task(() -> api.get(progressRequest), progress -> {
                if (detailDialog != dialog || !dialog.isShowing()) return;
                JSONArray records = progress.optJSONArray("items");
                if (records == null) return;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record == null || !record.optString("id").equals(item.optString("id")) ||
                            !record.optString("kind").equals(item.optString("kind"))) continue;
                    item.put("positionMs", record.optLong("positionMs"));
                    if (record.optLong("durationMs") > 0) {
                        item.put("durationMs", record.optLong("durationMs"));
                    }
                    if (item.optLong("positionMs") <= 0) return;
                    resume.setText("Continue at " + time(item.optLong("positionMs")));
                    resume.setVisibility(View.VISIBLE);
                    playFromStart.setVisibility(View.VISIBLE);
                    primary.setText("▶  Continue watching");
                    return;
                }
            }, new TextView(this));
        }

        // Captured before the request; if a toggle ran meanwhile the revision differs and this
        // older list is not applied.
        int currentFavouriteRevision = favouriteRevision;
        task(() -> api.get("/api/favourites?" + sourceQuery(itemSourceId)), favouritesResponse -> {
            if (detailDialog != dialog || !dialog.isShowing() ||
                    currentFavouriteRevision != favouriteRevision) return;
            setFavouriteItems(itemSourceId, favouritesResponse.optJSONArray("items"));
            item.put("isFavourite", favourites.contains(favouriteKey(item)));
            favouriteButton.setText(isFavourite(item)
                    ? "★  Remove favourite" : "☆  Add favourite");
            refreshFavouriteBadges(body);
        }, new TextView(this));
    }

    /**
     * Flips the favourite state on the server for the captured profile and client. On success it
     * updates the set, the item's flag and every badge, reports in the status line or a toast,
     * then runs done or, without one, reloads favourites or home.
     */
    private void toggleFavourite(JSONObject item, String itemSourceId, TextView status,
            Runnable done) {
        // The target state is the opposite of what isFavourite reports now, so a second press
        // before the first finishes sends the same request again.
        boolean saving = !isFavourite(item);
        if (status != null) status.setText("Saving…");
        // Bumped at the start as well as the end so a favourites fetch already in flight notices
        // the change.
        favouriteRevision++;
        String account = profileId;
        ApiClient client = api;
        JSONObject payload = ApiClient.json("sourceId", itemSourceId,
                "itemId", item.optString("id"), "kind", item.optString("kind"),
                "title", item.optString("title"), "favourite", saving, "profileId", account,
                "seriesId", item.optString("seriesId"));
        task(() -> client.post("/api/favourites", payload), result -> {
            favouriteRevision++;
            String favouriteKey = favouriteKey(item);
            if (saving) favourites.add(favouriteKey); else favourites.remove(favouriteKey);
            item.put("isFavourite", saving);
            refreshFavouriteBadges(body);
            String message = saving ? "Saved to favourites" : "Removed from favourites";
            if (status != null) status.setText(message);
            else Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            if (done != null) done.run();
            else if (screen.equals("favourites")) showSaved(false);
            else if (screen.equals("home")) showHome();
        }, status);
    }

    /**
     * Saves the current screen and browse filters for returnFromEpisodes, then shows the series'
     * episode list with all filters cleared.
     */
    private void openEpisodes(JSONObject series) {
        seriesReturnScreen = screen;
        seriesReturnQuery = query;
        seriesReturnCategory = category;
        seriesReturnPage = page;
        seriesReturnLetter = browseLetter;
        seriesReturnSort = browseSort;
        // The group is kept only when leaving a series browse view, since a group from another
        // kind or screen would not apply on return.
        seriesReturnGroup = screen.equals("browse") && kind.equals("series") ? browseGroup : "";
        seriesId = series.optString("id");
        seriesTitle = series.optString("title");
        // Falls back to the selected source when the series item carries none.
        seriesSourceId = series.optString("sourceId", sourceId);
        kind = "series";
        page = 1;
        query = category = "";
        browseGroup = "";
        browseLetter = "";
        showBrowse();
    }

    /**
     * Restores the saved filters and returns to the screen the episode list was opened from;
     * anything other than home, saved lists or search returns to browse.
     */
    private void returnFromEpisodes() {
        boolean returningFromHome = seriesReturnScreen.equals("home");
        boolean returningFromContinue = seriesReturnScreen.equals("continue");
        boolean returningFromFavourites = seriesReturnScreen.equals("favourites");
        boolean returningFromSearch = seriesReturnScreen.equals("search");
        seriesId = seriesTitle = seriesSourceId = "";
        kind = "series";
        query = seriesReturnQuery;
        category = seriesReturnCategory;
        page = seriesReturnPage;
        browseLetter = seriesReturnLetter;
        browseSort = seriesReturnSort;
        browseGroup = seriesReturnGroup;
        if (returningFromHome) showHome();
        else if (returningFromContinue || returningFromFavourites) showSaved(returningFromContinue);
        else if (returningFromSearch) showSearch();
        else showBrowse();
    }

    /**
     * Start and end are epoch seconds. Programmes that already ended are skipped, up to three are
     * shown, each marked NOW once started or NEXT before that, and descriptions longer than 200
     * characters are cut with an ellipsis.
     */
    private String formatEpg(JSONArray programmes) {
        if (programmes == null || programmes.length() == 0) return "No programme information is available for this channel.";
        // Current time in seconds to match the programme fields; a programme ending exactly now
        // counts as ended.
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
            if (!description.isEmpty()) out.append("\n").append(description.length() > 200 ? description.substring(0, 200) + "…" : description);
            shown++;
        }
        return out.length() == 0 ? "No current programme information is available." : out.toString();
    }

    /**
     * Builds the programme guide in place of the body scroller and creates the GuidePlayback that
     * owns its preview player. Both share a validity check that fails once the session, source,
     * profile, user or screen changes.
     */
    private void showGuide() {
        shell("guide", "", "", true);
        // The guide needs a signed-in user because the user id is part of its memory key and
        // validity check.
        if (!requireSource() || user == null) return;
        int token = generation; ApiClient owner = api; String source = sourceId, profile = profileId, userId = user.optString("id");
        // Key that separates guide memory by panel, user, source and profile.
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
                // An authorisation or not-found failure also fails the preview, since the
                // preview's stream access is likely affected as well; the error is then shown
                // normally.
                if (guidePlayback != null && failure instanceof ApiClient.ApiException && Arrays.asList(401, 403, 404).contains(((ApiClient.ApiException) failure).status)) guidePlayback.failure(guidePlayback.state.revision(), "Preview access changed. Sign in or choose another source.");
                showError(target, failure);
            }
            @Override public void expandPreview() { if (guidePlayback != null) guidePlayback.expand(); }
            @Override public void stopPreview() { if (guidePlayback != null) guidePlayback.stop(); }
            @Override public void retryPreview() { if (guidePlayback != null) guidePlayback.retry(); }
            @Override public void previewInfo() { if (guidePlayback != null) guidePlayback.info(); }
        });
        guideView = view;
        // Unlike other screens the guide view is not scrolled inside the body; it takes the
        // scroller's place and weight in the stage.
        LinearLayout parent = (LinearLayout) bodyScroll.getParent();
        int index = parent.indexOfChild(bodyScroll);
        parent.removeView(bodyScroll);
        parent.addView(view, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Created with the same generation token as the guide view, so both become inactive
        // together on the next screen change.
        guidePlayback = new GuidePlayback(view, screenRoot, tenant, token, owner, source, profile, userId);
    }

    /**
     * The field is cleared before close() so callbacks running during close see that this instance
     * is no longer the active preview.
     */
    private void closeGuidePlayback() {
        GuidePlayback closing = guidePlayback; guidePlayback = null; if (closing != null) closing.close();
    }

    /**
     * Removes a view from its parent, if any, so a player view can be moved between the guide and
     * full screen.
     */
    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Moves a running player from full screen into the guide preview. References are dropped
     * before showGuide so its shell() does not release this player; the new preview adopts it when
     * the source still matches, otherwise it is released.
     */
    private void adoptIntoGuide(PlaybackController activePlayback, JSONObject item, JSONObject stream, String itemSourceId) {
        if (guidePlayback != null && guidePlayback.controller == activePlayback) guidePlayback.controller = null;
        if (playback == activePlayback) playback = null;
        detach(activePlayback.view());
        showGuide();
        if (guidePlayback != null && sourceId.equals(itemSourceId)) guidePlayback.adopt(item, stream, activePlayback);
        else activePlayback.release();
    }

    /**
     * Loads favourites or progress for the captured source and pages them on the device, 60 per
     * page. savedPage is shared by both lists and clamped to the available pages on each load.
     */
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
            // Only the favourites list rebuilds the favourite set; progress records do not say
            // whether an item is a favourite.
            if (!progress) setFavouriteItems(owningSource, items);
            if (items == null || items.length() == 0) {
                Ui.add(grid, Ui.text(this, progress ? "Your films and episodes will appear here after you start watching." : "Save a title from its details to keep it here.", 16, Ui.MUTED, false), 12);
            } else {
                // Rounds up: 130 items give (130 + 59) / 60 = 3 pages, and a saved page of 5 is
                // clamped to 3.
                int pages = Math.max(1, (items.length() + 59) / 60);
                savedPage = Math.min(Math.max(1, savedPage), pages);
                JSONArray visible = new JSONArray();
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

    /**
     * Without a signed-in user the account screen redirects to login.
     */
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

    /**
     * Lists profiles with a tick on the current one. Choosing a profile saves it per origin,
     * clears favourites and search because both are per profile, and reloads home.
     */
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
                        favourites.clear();
                        globalSearch = new GlobalSearchView.State();
                        showHome();
                    }), 12);
        }
        Ui.add(body, Ui.button(this, "Create profile", false, this::createProfile), 15);
        Ui.add(body, Ui.text(this, "Kids profiles are labels. They do not automatically filter provider content.", 13, Ui.MUTED, false), 10);
    }

    /**
     * Collects a profile name and label flag. The positive button is replaced after show so
     * validation can keep the dialog open; success closes it and reloads the session to fetch the
     * new profile list.
     */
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
            // Errors go to the dialog's own error line, so the dialog stays open for another try.
            task(() -> api.post("/api/profiles", ApiClient.json("name", value, "kids", kids.isChecked())), result -> {
                dialog.dismiss();
                loadSession();
            }, error);
        }));
        dialog.show();
    }

    /**
     * Starts playback at the saved or server resume position rather than from the beginning.
     */
    private void startPlayback(JSONObject item, String itemSourceId) {
        startPlayback(item, itemSourceId, false);
    }

    /**
     * Releases any player, shows a loading screen, asks the panel for a stream for this item, then
     * opens the player at the start position PlaybackStartPolicy picks from fromStart and the
     * saved and server positions.
     */
    private void startPlayback(JSONObject item, String itemSourceId, boolean fromStart) {
        // A channel change from inside the player keeps the original return screen rather than
        // returning to the player.
        if (!screen.equals("player")) {
            returnScreen = screen;
        }
        if (playback != null) {
            playback.release();
            playback = null;
        }
        main.removeCallbacks(progressTick);
        playingItem = item;
        playingSource = itemSourceId;
        long requestedPosition = item.optLong("positionMs");
        // A first position is chosen with no server value yet, so Back during loading still has
        // one.
        stoppedPosition = PlaybackStartPolicy.position(fromStart, requestedPosition, 0L);
        playingStream = null;
        shell("opening", "Preparing playback", item.optString("title"), true);
        TextView status = status("Opening the validated source stream…");
        // The item's kind and series id win; the current kind and series id fill in when the item
        // lacks them.
        task(() -> api.get("/api/play?" + sourceQuery(itemSourceId) + "&itemId=" + ApiClient.query(item.optString("id")) + "&kind=" + ApiClient.query(item.optString("kind", kind)) + "&seriesId=" + ApiClient.query(item.optString("seriesId", seriesId))), stream -> {
            playingStream = stream;
            // Recomputed with the server's resume point now that the stream has arrived.
            stoppedPosition = PlaybackStartPolicy.position(fromStart, requestedPosition, stream.optLong("resumeMs"));
            showPlayer();
        }, status);
        // Back is offered while the stream is still being requested.
        Ui.add(body, Ui.button(this, "‹ Back to browse", false, this::returnFromPlayer), 10);
    }

    /**
     * Replaces the content view with a new player for playingStream at stoppedPosition. screen is
     * set even when in the background, so onStart knows to create the player later.
     */
    private void showPlayer() throws Exception {
        screen = "player";
        if (!foreground) return;
        main.removeCallbacks(pairPoll);
        // Increments generation without shell(), so results pending for the loading screen are
        // dropped.
        generation++;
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
                            // Retry keeps the current position, releases the failed player and
                            // builds a new one.
                            if (playback != null) { stoppedPosition = playback.position(); playback.release(); }
                            try { showPlayer(); } catch (Exception failure) { showError(null, failure); }
                        })
                        .setNegativeButton("Back", (dialog, which) -> returnFromPlayer()).show();
            }
            @Override public void back() { returnFromPlayer(); }

            // While the player belongs to the guide preview, channel keys step through guide
            // channels; otherwise through the live channel list.
            @Override public void channel(int offset) {
                if (guidePlayback != null && guidePlayback.controller == playback) guidePlayback.change(offset);
                else changeChannel(offset);
            }
            @Override public void guide() { showPlayerGuide(); }
            @Override public void state(boolean active, boolean loading) {
                if (guidePlayback != null && guidePlayback.controller == playback) guidePlayback.view.previewState(active, loading);
            }
        });
        setContentView(playback.view());
        applyImmersiveMode();
        playback.start();
        main.removeCallbacks(progressTick);
        // The first progress save is 15 seconds after start; the tick then repeats itself.
        main.postDelayed(progressTick, 15_000);
        // Live playback loads page 1 of the source's channels when the cached list is empty or
        // belongs to another source, so channel up and down have something to step through.
        if (playingStream.optBoolean("live") && (!playingSource.equals(liveChannelsSource) || liveChannels.length() == 0)) loadPlayerChannels(playingSource);
    }

    /**
     * Replaces the live channel list with page 1 of the source's channels; with no status view a
     * failure appears as a dialog.
     */
    private void loadPlayerChannels(String source) {
        task(() -> api.get("/api/catalog?" + sourceQuery(source) + "&kind=live&page=1"), data -> {
            JSONArray items = data.optJSONArray("items");
            if (items != null) {
                liveChannels = items;
                liveChannelsSource = source;
            }
        }, null);
    }

    /**
     * Steps through the live channel list with wrap-around. Ten channels, current 9, step +1 gives
     * (9 + 1 + 10) % 10 = 0; step −1 from 0 gives 9. A channel not found in the list jumps to the
     * first one.
     */
    private void changeChannel(int direction) {
        if (playingItem == null || !playingSource.equals(liveChannelsSource) || liveChannels.length() < 2) {
            Toast.makeText(this, "Open Live TV to choose another channel.", Toast.LENGTH_SHORT).show();
            return;
        }
        int current = -1;
        for (int i = 0; i < liveChannels.length(); i++) {
            if (liveChannels.optJSONObject(i).optString("id").equals(playingItem.optString("id"))) current = i;
        }
        int next = current < 0 ? 0 : (current + direction + liveChannels.length()) % liveChannels.length();
        JSONObject item = liveChannels.optJSONObject(next);
        if (item != null) startPlayback(item, playingSource);
    }

    /**
     * A second guide press while previewing collapses the preview. Only live channels from the
     * selected source with a signed-in user can move into the timeline guide; other cases get the
     * simple now and next dialog.
     */
    private void showPlayerGuide() {
        if (guidePlayback != null) { guidePlayback.collapse(); return; }
        if (playingItem == null || playback == null) return;
        if (!playingItem.optString("kind").equals("live") || playingStream == null || !playingStream.optBoolean("live") || !playingSource.equals(sourceId) || user == null) {
            showPlayerGuideLegacy(); return;
        }
        // Blocks a second health check until this one finishes on the main thread.
        if (openingPlayerGuide) return; openingPlayerGuide = true;
        PlaybackController expectedPlayback = playback; JSONObject expectedItem = playingItem, expectedStream = playingStream; String expectedSource = playingSource; int token = generation; ApiClient owner = api;
        // Servers without guide timeline support fall back to the simple now & next dialog.
        io.execute(() -> { try {
            JSONObject health = owner.get("/health");
            JSONObject capabilities = health.optJSONObject("capabilities");
            // The timeline guide is used when the panel version or a guideTimeline flag, at top
            // level or under capabilities, says it is supported.
            boolean supported = GuideTimeline.supported(health.optString("version"), health.optBoolean("guideTimeline") || capabilities != null && capabilities.optBoolean("guideTimeline"));
            main.post(() -> {
                if (destroyed || !foreground || generation != token || api != owner || playback != expectedPlayback) return;
                openingPlayerGuide = false; if (supported) adoptIntoGuide(expectedPlayback, expectedItem, expectedStream, expectedSource); else showPlayerGuideLegacy();
            });
        } catch (Exception failure) { main.post(() -> {
            if (destroyed || !foreground || generation != token || api != owner || playback != expectedPlayback) return;
            openingPlayerGuide = false;
            // A 401 goes through showError, which ends the session; any other failure uses the
            // simple dialog.
            if (failure instanceof ApiClient.ApiException && ((ApiClient.ApiException) failure).status == 401) showError(null, failure); else showPlayerGuideLegacy();
        }); }});
    }

    /**
     * Simple now and next dialog for the playing channel; the result fills the dialog's text when
     * it arrives.
     */
    private void showPlayerGuideLegacy() {
        JSONObject channel = playingItem; if (channel == null) return; String source = playingSource; TextView epg = Ui.text(this, "Loading now & next…", 16, Ui.TEXT, false); Ui.pad(epg, 22);
        new AlertDialog.Builder(this).setTitle(channel.optString("title")).setView(Ui.scroll(this, epg)).setPositiveButton("Return to player", null).create().show();
        task(() -> api.get("/api/epg?" + sourceQuery(source) + "&channelId=" + ApiClient.query(channel.optString("id"))), data -> epg.setText(formatEpg(data.optJSONArray("programmes"))), epg);
    }

    /**
     * Ignores negative positions and snapshots source, profile, item and client now, so a save
     * running later still records the title that produced it.
     */
    private void saveProgress(long position, long duration) {
        if (playingItem == null || position < 0) return; String source = playingSource, profile = profileId; JSONObject item = playingItem; ApiClient client = api;
        // Failures are dropped; the next tick or the close of playback sends another save.
        progressIo.execute(() -> { try { client.post("/api/progress", ApiClient.json("sourceId", source, "itemId", item.optString("id"), "kind", item.optString("kind"), "title", item.optString("title"), "positionMs", position, "durationMs", duration, "profileId", profile, "seriesId", item.optString("seriesId"))); } catch (Exception ignored) {} });
    }
    private void returnFromPlayer() {
        // From a full-screen guide preview, Back returns to the guide instead of leaving playback.
        if (guidePlayback != null && screen.equals("guide-player")) { guidePlayback.collapse(); return; }
        // The position is kept before release so the player can resume at the same point if
        // reopened.
        main.removeCallbacks(progressTick); if (playback != null) { stoppedPosition = playback.position(); playback.release(); playback = null; } getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); playingStream = null;
        if (returnScreen.equals("home")) showHome();
        else if (returnScreen.equals("continue")) showSaved(true);
        else if (returnScreen.equals("favourites")) showSaved(false);
        else if (returnScreen.equals("guide")) showGuide();
        else if (returnScreen.equals("search")) showSearch();
        else if (returnScreen.equals("sports")) showSports();
        else showBrowse();
    }
    /**
     * Builds the settings screen. The installed settings block gets a callback that clears browse
     * filters, focus and search and realigns the image loader with the panel after settings
     * change.
     */
    private void showSettings() {
        shell("settings", "Settings", "Your panel, app and playback essentials.", true);
        Ui.add(body, Ui.button(this, "Account · " + (user == null ? "Sign in" : user.optString("username", "Signed in")), true, this::showAccount), 18);
        Ui.add(body, Ui.button(this, "Update channels, movies, TV series & guide", false, this::updateContent), 18); Ui.add(body, Ui.button(this, "Hidden items & categories", false, this::showHidden), 18);
        nativeSettings = NativeSettings.install(this, body, api, source(), profileId, profileName(), () -> { browseMemory.clear(); rememberedFocus.clear(); globalSearch = new GlobalSearchView.State(); images.setPanelOrigin(api.origin); }); section("Connection", "LumaDock TV secure service"); Ui.add(body, Ui.button(this, "Reconnect / refresh account & sources", false, this::loadSession), 20);
        section("App updates", "Version 1.0.14 (15) · independently signed Android app."); LinearLayout update = Ui.row(this);
        Ui.addButton(update, Ui.button(this, "Check stable update", true, () -> checkUpdate("stable"))); Ui.addButton(update, Ui.button(this, "Check beta update", false, () -> checkUpdate("beta"))); Ui.add(body, update, 12);
        // An install button appears only after an update has been downloaded and verified in this
        // session.
        if (stagedApk != null && stagedRelease != null) Ui.add(body, Ui.button(this, "Install verified " + stagedRelease.name(), true, this::installStaged), 16);
        section("Playback", "Native Media3 player · adaptive HLS / DASH · audio and subtitle tracks · safe decoder fallback."); Ui.add(body, Ui.text(this, "Use the on-screen controls or remote media keys. Progress is saved every 15 seconds and when playback closes. Codec support follows this Android device.", 14, Ui.MUTED, false), 20);
        section("Privacy & security", "Sessions are encrypted with Android Keystore. Panel credentials stay separate from provider playback. No ads or third-party analytics."); Ui.add(body, Ui.text(this, "The selected panel manages your account, sources and watch history. Sign out to revoke this device's current session.", 14, Ui.MUTED, false), 15); Ui.add(body, Ui.button(this, "Sign out", false, this::logout), 15);
    }
    private void section(String title, String text) { Ui.add(body, Ui.text(this, title, 19, Ui.TEXT, true), 8); Ui.add(body, Ui.text(this, text, 14, Ui.MUTED, false), 14); }
    /**
     * Opens the content refresh dialog for the current source and profile, replacing one already
     * open. When it completes, cached metadata and the live channel list are dropped and the
     * current screen reloads; the guide refreshes its data in place.
     */
    private void updateContent() {
        if (!requireSource() || user == null) return; if (contentRefresh != null) contentRefresh.release();
        ApiClient client = api; String source = sourceId, profile = profileId, userId = user.optString("id"); int owner = generation;
        // The validity check ties the dialog to this screen, client, source, profile and user, so
        // a refresh finishing after any of them changes does not touch the UI.
        contentRefresh = new ContentRefreshDialog(this, client, io, main, source, profile, currentSourceName(), () -> !destroyed && foreground && generation == owner && api == client && sourceId.equals(source) && profileId.equals(profile) && user != null && userId.equals(user.optString("id")), () -> {
            catalogMemory.clear(); catalogTimes.clear(); liveChannels = new JSONArray(); liveChannelsSource = ""; contentRefresh = null;
            switch (screen) { case "browse": showBrowse(); break; case "favourites": showSaved(false); break; case "continue": showSaved(true); break; case "guide": case "guide-player": if (guideView != null) guideView.refreshData(); else showGuide(); break; case "settings": showSettings(); break; default: showHome(); }
        });
    }
    /**
     * Checks one release channel in the background. The release is packed into JSON with Base64
     * fields because task() only passes JSONObjects, then rebuilt on the main thread.
     */
    private void checkUpdate(String channel) {
        TextView status = status("Checking the signed " + channel + " release…");
        task(() -> { UpdateManager.Release release = updateManager.check(channel); return ApiClient.json("marker", "ok", "payload", release.data, "signedPayload", Base64.encodeToString(release.payload, Base64.NO_WRAP), "signature", Base64.encodeToString(release.signature, Base64.NO_WRAP)); }, data -> {
            stagedRelease = new UpdateManager.Release(data.getJSONObject("payload"), Base64.decode(data.getString("signedPayload"), Base64.DEFAULT), Base64.decode(data.getString("signature"), Base64.DEFAULT), channel);
            // Any release whose code is this build's or lower counts as current, so an equal or
            // older build is never offered.
            if (stagedRelease.code() <= BuildConfig.VERSION_CODE) { status.setText("You are up to date on " + channel + "."); return; }
            status.setText("Signature verified · " + stagedRelease.name());
            new AlertDialog.Builder(this).setTitle("Update " + stagedRelease.name()).setMessage(stagedRelease.notes() + "\n\n" + (stagedRelease.data.getLong("size") / 1048576f) + " MiB · Signed release").setPositiveButton("Download", (i, w) -> downloadUpdate(status)).setNegativeButton("Later", null).show();
        }, status);
    }
    /**
     * Downloads the checked release on the io pool. Progress text updates only while the same
     * screen is shown, and the finished file is staged only if the update manager was not
     * replaced.
     */
    private void downloadUpdate(TextView status) {
        UpdateManager.Release release = stagedRelease; UpdateManager manager = updateManager; int owner = generation; status.setText("Downloading and verifying…");
        io.execute(() -> { try { File apk = manager.download(release, percent -> main.post(() -> { if (owner == generation) status.setText("Downloading " + percent + "%"); })); main.post(() -> { if (destroyed || manager != updateManager) return; stagedApk = apk; stagedRelease = release; new AlertDialog.Builder(this).setTitle("Update verified").setMessage("Size, SHA-256, package, version and Android signing identity all match. Android will ask you to approve installation.").setPositiveButton("Install", (i, w) -> installStaged()).setNegativeButton("Later", (i, w) -> { if (screen.equals("settings")) showSettings(); }).show(); }); } catch (Exception e) { main.post(() -> { if (!destroyed) showError(status, e); }); } });
    }
    /**
     * Without installer permission it offers the system permission screen; otherwise the staged
     * file is verified again against the release code in the background before install is called
     * on the main thread.
     */
    private void installStaged() {
        if (stagedApk == null || stagedRelease == null) return;
        if (!updateManager.hasInstallerPermission()) { new AlertDialog.Builder(this).setTitle("Allow app updates").setMessage("Android needs your approval for LumaDock TV to open its installer. Return here and select Install once enabled.").setPositiveButton("Open Android settings", (i, w) -> updateManager.openPermission()).setNegativeButton("Cancel", null).show(); return; }
        TextView status = status("Rechecking the staged APK…"); File apk = stagedApk; UpdateManager.Release release = stagedRelease; UpdateManager manager = updateManager;
        io.execute(() -> { try { manager.verifyPackage(apk, release.code()); main.post(() -> { try { manager.install(apk, release); } catch (Exception e) { showError(status, e); } }); } catch (Exception e) { main.post(() -> showError(status, e)); } });
    }
    /**
     * Asks for confirmation, then ends the session on the panel. Local state is cleared only after
     * the server answers; on failure the error shows and the session is kept.
     */
    private void logout() {
        new AlertDialog.Builder(this).setTitle("Sign out this device?").setMessage("Your profile and source settings will remain available when you sign in again.").setPositiveButton("Sign out", (i, w) -> {
            // The logout call uses a separate client with the current origin and bearer.
            ApiClient client = new ApiClient(api.origin, api.bearer); TextView status = status("Ending this device's session…");
            task(() -> client.post("/api/auth/logout", new JSONObject()), ignored -> { vault.clear(api.origin); api.bearer = ""; user = null; clearNavigationMemory(); showLogin(); }, status);
        }).setNegativeButton("Cancel", null).show();
    }
    private void showPairing() { showPairing(false); }
    /**
     * With resume set (after a configuration change) the current code is kept and polling restarts
     * after one second; otherwise any earlier pairing state is cleared.
     */
    private void showPairing(boolean resume) {
        shell("pair", "Welcome aboard", "Approve a code in your LumaDock panel.", false);
        if (!resume) { pairId = ""; pairToken = ""; pairCode = ""; }
        LinearLayout card = Ui.column(this); Ui.pad(card, 25); card.setBackground(Ui.shape(this, Color.argb(196, 17, 32, 51), 0, 0, 8)); Ui.add(card, Ui.text(this, "A simple connection.\nA secure start.", 28, Ui.TEXT, true), 15); Ui.add(card, Ui.text(this, "Approve this code in Devices in your LumaDock panel, or return to sign in with your TV account.", 16, Ui.MUTED, false), 20);
        TextView code = Ui.text(this, pairCode.isEmpty() ? "— — — —" : pairCode, 40, Ui.AMBER, true); code.setLetterSpacing(.12f); Ui.add(card, code, 12); TextView status = Ui.text(this, pairToken.isEmpty() ? "Create a pairing code to begin." : "Waiting for your approval…", 14, Ui.MUTED, false); Ui.add(card, status, 16); pairFeedback = status;
        Ui.add(card, Ui.button(this, "Create pairing code", true, () -> beginPair(code, status)), 12); Ui.add(body, card, 20); LinearLayout links = Ui.row(this); Ui.addButton(links, Ui.button(this, "Sign in with account", false, this::showLogin)); Ui.add(body, links, 14); Ui.add(body, Ui.text(this, "Only approve a code on your own trusted panel. Pairing codes expire in five minutes.", 13, Ui.MUTED, false), 10);
        if (resume && !pairToken.isEmpty()) main.postDelayed(pairPoll, 1000);
    }
    /**
     * Cancels any pending poll and clears the old request before asking for a new code; the first
     * poll is scheduled 2.5 seconds after the code arrives.
     */
    private void beginPair(TextView code, TextView status) {
        main.removeCallbacks(pairPoll); pairId = ""; pairToken = ""; pairCode = ""; code.setText("• • • •"); status.setText("Creating your secure pairing request…"); pairFeedback = status;
        task(() -> api.anonymous("/api/pair/start", ApiClient.json("deviceName", "LumaDock · " + Build.MANUFACTURER + " " + Build.MODEL)), response -> { pairId = response.getString("pairId"); pairToken = response.getString("pairingToken"); pairExpires = response.getLong("expiresAt"); pairCode = response.getString("code"); code.setText(pairCode); status.setText("Waiting for your approval…"); main.postDelayed(pairPoll, 2500); }, status);
    }
    /**
     * Polls only while on the pairing screen with an active request. Past the expiry the code is
     * marked expired and polling stops; a network failure retries after 5 seconds while the same
     * request is current.
     */
    private void pollPair() {
        if (!screen.equals("pair") || pairId.isEmpty() || pairToken.isEmpty()) return;
        if (System.currentTimeMillis() / 1000 >= pairExpires) { pairFeedback.setText("This pairing code expired. Create a new code."); pairToken = ""; return; }
        String id = pairId, token = pairToken; int owner = generation; ApiClient client = api;
        io.execute(() -> { try {
            JSONObject response = client.anonymous("/api/pair/poll", ApiClient.json("pairId", id, "pairingToken", token));
            // A poll answer is ignored once the activity is gone, the generation moved on, the
            // client was swapped or a new pairing request replaced this one. An approval with no
            // token is a dead end. Any status other than approved or expired polls again after 2.5
            // seconds.
            main.post(() -> { if (destroyed || owner != generation || client != api || !id.equals(pairId)) return; String status = response.optString("status"); if (status.equals("approved")) { String bearer = response.optString("token"); if (bearer.isEmpty()) { pairFeedback.setText("Approval could not be collected. Create a new code."); return; } try { vault.put(client.origin, bearer); api.bearer = bearer; pairToken = ""; pairId = ""; loadSession(); } catch (Exception e) { showError(pairFeedback, e); } } else if (status.equals("expired")) { pairFeedback.setText("This pairing code expired. Create a new code."); pairToken = ""; } else main.postDelayed(pairPoll, 2500); });
        } catch (Exception e) { main.post(() -> { if (!destroyed && owner == generation && id.equals(pairId)) { pairFeedback.setText("Panel unavailable. Retrying while the code is valid…"); main.postDelayed(pairPoll, 5000); } }); } });
    }

    /**
     * Shows the login screen. Wide but short screens use a compact layout without title text. The
     * provider list is reset when the panel origin changed, and the last provider chosen for this
     * origin is preselected.
     */
    private void showLogin() {
        Configuration configuration = getResources().getConfiguration();
        boolean compact = configuration.screenWidthDp >= 760
                && configuration.screenHeightDp < 650;
        // The password is cleared before rebuilding so a rebuilt form never shows the old value.
        if (loginPassword != null) {
            loginPassword.setText("");
        }
        shell("login", compact ? "" : "Sign in to LumaDock TV",
                compact ? "" : "Choose your provider and use your own IPTV details.", false);
        loginAttemptRevision += 1;
        // Providers belong to one panel, so a list cached for another origin is discarded before
        // the new one loads.
        if (!api.origin.equals(loginProviderOrigin)) {
            loginProviders = new JSONArray();
            loginProviderOrigin = api.origin;
        }
        loginProviderId = preferences.getString("login-provider:" + api.origin, "");
        LoginForm form = new LoginForm();
        form.generation = generation;
        form.client = api;
        loginForm = form;

        LinearLayout panel = Ui.column(this);
        Ui.pad(panel, compact ? 10 : 24);
        panel.setBackground(Ui.shape(this, 0xd8112033, 0, 0, 8));
        if (!compact) {
            Ui.add(panel, Ui.text(this, "WELCOME ABOARD", 12,
                    Ui.CYAN, true), 10);
            Ui.add(panel, Ui.text(this, "Your provider.\nYour own sign-in.",
                    wide ? 28 : 24, Ui.TEXT, true), 16);
        }

        form.provider = Ui.button(this, "Choose provider ▾", false,
                () -> chooseLoginProvider(form));
        form.provider.setId(View.generateViewId());
        form.provider.setSingleLine(true);
        form.provider.setEllipsize(TextUtils.TruncateAt.END);
        if (compact) {
            compactLoginButton(form.provider, 40);
        }
        Ui.add(panel, form.provider, compact ? 6 : 10);
        form.hint = Ui.text(this, "Choose a provider, then enter your IPTV username and password.",
                compact ? 12 : 14, Ui.MUTED, false);
        Ui.add(panel, form.hint, compact ? 5 : 12);

        form.username = Ui.input(this, "IPTV username", false);
        form.password = Ui.input(this, "IPTV password", true);
        loginUsername = form.username;
        loginPassword = form.password;
        // Fresh ids and no saved view state for the credential fields.
        form.username.setId(View.generateViewId());
        form.password.setId(View.generateViewId());
        // Disabling saved state keeps the credential fields from being restored by the framework.
        form.username.setSaveEnabled(false);
        form.password.setSaveEnabled(false);
        panel.setSaveFromParentEnabled(false);
        // Input is capped at 256 characters for usernames and 1024 for passwords.
        form.username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        form.password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        // On API 26 and later the keyboard is asked not to learn from these fields.
        form.password.setImeOptions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0)
                | EditorInfo.IME_ACTION_GO);
        form.username.setImeOptions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0)
                | EditorInfo.IME_ACTION_NEXT);
        if (compact) {
            for (EditText field : new EditText[]{form.username, form.password}) {
                field.setMinimumHeight(Ui.dp(this, 40));
                field.setMinHeight(Ui.dp(this, 40));
                field.setPadding(Ui.dp(this, 14), Ui.dp(this, 7),
                        Ui.dp(this, 14), Ui.dp(this, 7));
            }
        }
        Ui.add(panel, form.username, compact ? 6 : 12);
        Ui.add(panel, form.password, compact ? 6 : 12);
        form.feedback = Ui.text(this, "", compact ? 12 : 13, Ui.MUTED, false);
        form.feedback.setMaxLines(2);
        form.feedback.setVisibility(View.GONE);
        Ui.add(panel, form.feedback, compact ? 4 : 10);
        form.signIn = Ui.button(this, "Sign in", true, () -> submitProviderLogin(form));
        form.signIn.setId(View.generateViewId());
        if (compact) {
            compactLoginButton(form.signIn, 42);
        }
        Ui.add(panel, form.signIn, compact ? 6 : 12);

        // The keyboard Go action triggers the same path as the Sign in button.
        form.password.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                form.signIn.performClick();
                return true;
            }
            return false;
        });

        LinearLayout links = Ui.row(this);
        form.pair = Ui.button(this, "Pair device instead", false, this::showPairing);
        form.refresh = Ui.button(this, "Refresh providers", false, () -> loadLoginProviders(form));
        if (compact) {
            compactLoginButton(form.pair, 36);
            compactLoginButton(form.refresh, 36);
        }
        LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, compact ? 36 : 48));
        pairParams.rightMargin = Ui.dp(this, 8);
        links.addView(form.pair, pairParams);
        links.addView(form.refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, compact ? 36 : 48)));
        HorizontalScrollView linkScroller = new HorizontalScrollView(this);
        linkScroller.setHorizontalScrollBarEnabled(false);
        linkScroller.addView(links);
        Ui.add(panel, linkScroller, compact ? 5 : 12);
        Ui.add(panel, Ui.text(this, "Provider details are supplied by your service. Your password is never saved in this app.",
                compact ? 11 : 12, Ui.MUTED, false), 0);

        // Explicit focus links so remote up and down moves between provider, username, password
        // and sign in.
        form.provider.setNextFocusDownId(form.username.getId());
        form.username.setNextFocusUpId(form.provider.getId());
        form.username.setNextFocusDownId(form.password.getId());
        form.password.setNextFocusUpId(form.username.getId());
        form.password.setNextFocusDownId(form.signIn.getId());
        form.signIn.setNextFocusUpId(form.password.getId());

        body.addView(panel, new LinearLayout.LayoutParams(wide ? Ui.dp(this, 620) : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The form is drawn with the current selection first, then the provider list is fetched
        // and applied.
        updateLoginProvider(form);
        form.username.requestFocus();
        loadLoginProviders(form);
    }

    /**
     * Shrinks a login button's text, minimum height and padding for the compact layout.
     */
    private void compactLoginButton(Button button, int minimumHeight) {
        button.setTextSize(12);
        button.setMinHeight(Ui.dp(this, minimumHeight));
        button.setMinimumHeight(Ui.dp(this, minimumHeight));
        button.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
    }

    /**
     * True only while this exact form is on screen in the generation and with the client it was
     * built for.
     */
    private boolean currentLogin(LoginForm form) {
        return !destroyed && loginForm == form && screen.equals("login")
                && generation == form.generation && api == form.client;
    }

    /**
     * Finds a listed provider by id; the built-in account sentinel is never in this list.
     */
    private JSONObject loginProvider(String id) {
        for (int i = 0; i < loginProviders.length(); i++) {
            JSONObject provider = loginProviders.optJSONObject(i);
            if (provider != null && id.equals(provider.optString("id"))) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Cleans a provider name for display: control characters are removed and the result trimmed,
     * names that are empty or look like a URL become TV provider, and the rest is cut to 80
     * characters. "  Sample TV " becomes "Sample TV".
     */
    private String friendlyProviderName(String value) {
        String name = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (name.isEmpty() || name.contains("://") || name.toLowerCase(Locale.ROOT).contains("www.")) {
            return "TV provider";
        }
        return name.substring(0, Math.min(80, name.length()));
    }

    private void loginFeedback(LoginForm form, String text, boolean error) {
        if (!currentLogin(form)) {
            return;
        }
        form.feedback.setText(text);
        form.feedback.setTextColor(error ? Ui.RED : Ui.MUTED);
        form.feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Syncs the labels and enabled state of every control with the selection, loading and
     * submitting flags. Sign in is enabled only when the built-in account or a listed provider is
     * selected and no submission is running.
     */
    private void updateLoginProvider(LoginForm form) {
        if (!currentLogin(form)) {
            return;
        }
        boolean platform = LOCAL_LOGIN_PROVIDER.equals(loginProviderId);
        JSONObject selected = loginProvider(loginProviderId);
        form.provider.setText(platform ? "LumaDock TV account ▾" : selected != null
                ? "Provider: " + selected.optString("name") + " ▾"
                : form.loadingProviders ? "Loading providers… ▾" : "Choose provider ▾");
        form.hint.setText(platform
                ? "Use your LumaDock TV viewer account."
                : "Use your own IPTV username and password for this provider.");
        form.username.setHint(platform ? "LumaDock TV username" : "IPTV username");
        form.password.setHint(platform ? "Account password" : "IPTV password");
        form.signIn.setEnabled(!form.submitting && (platform || selected != null));
        form.provider.setEnabled(!form.submitting);
        form.refresh.setEnabled(!form.submitting && !form.loadingProviders);
        form.pair.setEnabled(!form.submitting);
        form.username.setEnabled(!form.submitting);
        form.password.setEnabled(!form.submitting);
        form.signIn.setText(form.submitting ? "Signing in…" : "Sign in");
    }

    /**
     * Shows listed providers followed by the built-in account, with the current choice
     * preselected. A provider that disappeared since the list was drawn is refused with a hint to
     * refresh.
     */
    private void chooseLoginProvider(LoginForm form) {
        if (!currentLogin(form) || form.submitting) {
            return;
        }
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int current = -1;
        for (int i = 0; i < loginProviders.length(); i++) {
            JSONObject provider = loginProviders.optJSONObject(i);
            if (provider == null) {
                continue;
            }
            ids.add(provider.optString("id"));
            names.add(provider.optString("name"));
            if (loginProviderId.equals(provider.optString("id"))) {
                current = ids.size() - 1;
            }
        }
        ids.add(LOCAL_LOGIN_PROVIDER);
        names.add("LumaDock TV account");
        if (LOCAL_LOGIN_PROVIDER.equals(loginProviderId)) {
            current = ids.size() - 1;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Choose your provider or account")
                .setSingleChoiceItems(names.toArray(new String[0]), current, (picker, which) -> {
                    if (!currentLogin(form) || form.submitting) {
                        picker.dismiss();
                        return;
                    }
                    String id = ids.get(which);
                    if (!id.equals(LOCAL_LOGIN_PROVIDER) && loginProvider(id) == null) {
                        picker.dismiss();
                        loginFeedback(form, "That provider changed. Refresh providers and choose again.", true);
                        return;
                    }
                    // Switching provider clears both fields and bumps the attempt revision, so
                    // details typed for one provider are never sent to another.
                    if (!id.equals(loginProviderId)) {
                        form.password.setText("");
                        form.username.setText("");
                        loginAttemptRevision += 1;
                    }
                    loginProviderId = id;
                    // Stored under the form's own origin so the choice is restored the next time
                    // this panel's login is shown.
                    preferences.edit().putString("login-provider:" + form.client.origin, id).apply();
                    updateLoginProvider(form);
                    loginFeedback(form, "", false);
                    picker.dismiss();
                    form.username.requestFocus();
                })
                .setNegativeButton("Close", null)
                .create();
        // Tracked so shell() and onDestroy can dismiss it; the dismiss listener clears the field
        // only if no newer dialog replaced it.
        loginProviderDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (loginProviderDialog == dialog) {
                loginProviderDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Fetches the provider list off the main thread. At most the first 100 entries are read;
     * entries need an id of 1 to 128 letters, digits, underscores or hyphens, and later duplicates
     * of an id are dropped.
     */
    private void loadLoginProviders(LoginForm form) {
        if (!currentLogin(form) || form.submitting || form.loadingProviders) {
            return;
        }
        form.loadingProviders = true;
        // Numbered so only the newest fetch may apply its result.
        int fetchRevision = ++loginProviderFetchRevision;
        updateLoginProvider(form);
        io.execute(() -> {
            try {
                JSONArray listed = form.client.call("GET", "/api/auth/providers", null, false)
                        .optJSONArray("providers");
                if (listed == null) {
                    throw new Exception("Provider listing is unavailable");
                }
                JSONArray clean = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < Math.min(listed.length(), 100); i++) {
                    JSONObject provider = listed.optJSONObject(i);
                    if (provider == null) {
                        continue;
                    }
                    String id = provider.optString("id");
                    if (id.matches("[A-Za-z0-9_-]{1,128}") && seen.add(id)) {
                        clean.put(ApiClient.json("id", id, "name", friendlyProviderName(provider.optString("name"))));
                    }
                }
                main.post(() -> {
                    if (!currentLogin(form) || fetchRevision != loginProviderFetchRevision) {
                        return;
                    }
                    form.loadingProviders = false;
                    // A result arriving during a sign-in is discarded so the list and selection do
                    // not change under the submission.
                    if (form.submitting) {
                        return;
                    }
                    loginProviders = clean;
                    // If the remembered provider is gone, the first listed provider is selected,
                    // or none; typed details are cleared only when a previous selection existed.
                    if (!LOCAL_LOGIN_PROVIDER.equals(loginProviderId)
                            && loginProvider(loginProviderId) == null) {
                        boolean hadSelection = !loginProviderId.isEmpty();
                        loginProviderId = clean.length() > 0 ? clean.optJSONObject(0).optString("id") : "";
                        if (hadSelection) {
                            form.username.setText("");
                            form.password.setText("");
                            loginAttemptRevision += 1;
                        }
                        if (!loginProviderId.isEmpty()) {
                            preferences.edit().putString(
                                    "login-provider:" + form.client.origin, loginProviderId).apply();
                        }
                    }
                    // An empty list with no built-in account selected points the user to that
                    // account.
                    if (clean.length() == 0 && !LOCAL_LOGIN_PROVIDER.equals(loginProviderId)) {
                        loginFeedback(form, "No TV providers are available. Choose LumaDock TV account for an existing viewer account.", false);
                    } else {
                        loginFeedback(form, "", false);
                    }
                    updateLoginProvider(form);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!currentLogin(form) || fetchRevision != loginProviderFetchRevision) {
                        return;
                    }
                    form.loadingProviders = false;
                    if (!form.submitting) {
                        updateLoginProvider(form);
                        loginFeedback(form, "Providers could not load. Refresh, or choose LumaDock TV account for an existing viewer account.", true);
                    }
                });
            }
        });
    }

    /**
     * Validates the selection and fields, then signs in off the main thread. The username is
     * trimmed but the password is sent exactly as typed. A result is applied only if the form,
     * attempt number and selected provider are all unchanged.
     */
    private void submitProviderLogin(LoginForm form) {
        if (!currentLogin(form) || form.submitting) {
            return;
        }
        String selected = loginProviderId;
        boolean platform = LOCAL_LOGIN_PROVIDER.equals(selected);
        if (!platform && loginProvider(selected) == null) {
            loginFeedback(form, "Choose your provider first.", true);
            form.provider.requestFocus();
            return;
        }
        String username = form.username.getText().toString().trim();
        String password = form.password.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            loginFeedback(form, "Enter your username and password.", true);
            return;
        }

        // submitting disables every control until the attempt finishes; the new revision
        // identifies this attempt.
        form.submitting = true;
        int attemptRevision = ++loginAttemptRevision;
        updateLoginProvider(form);
        loginFeedback(form, "Signing in securely…", false);
        io.execute(() -> {
            try {
                JSONObject credentials = ApiClient.json("username", username, "password", password);
                // Provider sign-in also names the device; the built-in account sends only username
                // and password.
                if (!platform) {
                    credentials.put("providerId", selected);
                    credentials.put("deviceName", "LumaDock · " + Build.MANUFACTURER + " " + Build.MODEL);
                }
                String endpoint = platform ? "/api/auth/login" : "/api/auth/provider-login";
                JSONObject response = form.client.anonymous(endpoint, credentials);
                main.post(() -> {
                    if (!currentLogin(form) || attemptRevision != loginAttemptRevision
                            || !selected.equals(loginProviderId)) {
                        return;
                    }
                    try {
                        String token = response.optString("token");
                        if (token.isEmpty()) {
                            throw new Exception("No secure native session");
                        }
                        vault.put(form.client.origin, token);
                        // form.client is the active client here because currentLogin checked it.
                        form.client.bearer = token;
                        form.password.setText("");
                        clearNavigationMemory();
                        sources = new JSONArray();
                        profiles = new JSONArray();
                        user = null;
                        // A built-in account restores the source and profile saved for this panel;
                        // a provider sign-in uses the source the response names and leaves the
                        // profile for loadSession to pick.
                        sourceId = platform
                                ? preferences.getString("source:" + form.client.origin, "")
                                : response.optString("sourceId", "");
                        profileId = platform
                                ? preferences.getString("profile:" + form.client.origin, "")
                                : "";
                        loadSession();
                    } catch (Exception ignored) {
                        form.submitting = false;
                        updateLoginProvider(form);
                        loginFeedback(form, "A secure session could not be saved. Try signing in again.", true);
                    }
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (!currentLogin(form) || attemptRevision != loginAttemptRevision
                            || !selected.equals(loginProviderId)) {
                        return;
                    }
                    form.submitting = false;
                    updateLoginProvider(form);
                    // Non-API failures have status 0 and get the generic connection message.
                    int status = failure instanceof ApiClient.ApiException
                            ? ((ApiClient.ApiException) failure).status : 0;
                    String message;
                    if (status == 429) {
                        message = "Too many attempts. Wait a minute, then try again.";
                    } else if (status == 401 || status == 403) {
                        message = platform
                                ? "Those LumaDock TV account details were not accepted."
                                : "The provider did not accept those details. Check your username and password.";
                    } else {
                        message = "Sign-in could not complete. Check your connection and try again.";
                    }
                    loginFeedback(form, message, true);
                    form.password.requestFocus();
                });
            }
        });
    }

    /**
     * Gives the player first refusal on key events. On the guide screen only media transport keys
     * go to the preview player, so the directional pad keeps moving through the guide.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean pass = Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND).contains(code);
        if (playback != null && (!screen.equals("guide") || pass) && playback.handleKey(code, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back first closes a full-screen preview, then leaves the player or loading screen, then
     * unwinds episode lists and browse filters, then returns from hidden items and sports
     * searches, then goes home; at home or logged out it offers to close the app.
     */
    @Override
    public void onBackPressed() {
        if (guidePlayback != null && screen.equals("guide-player")) {
            guidePlayback.collapse();
            return;
        }
        if (screen.equals("player") || screen.equals("opening")) {
            returnFromPlayer();
        } else if (screen.equals("browse") && !seriesId.isEmpty()) {
            returnFromEpisodes();
        } else if (screen.equals("browse") && seriesId.isEmpty()
                && (!category.isEmpty() || !browseGroup.isEmpty() || !query.isEmpty() || !browseLetter.isEmpty())) {
            // Each Back removes one level: the category first, then the group, clearing the search
            // and letter either way.
            if (!category.isEmpty()) {
                category = "";
            } else {
                browseGroup = "";
            }
            query = "";
            browseLetter = "";
            page = 1;
            focusItem = "";
            showBrowse();
        } else if (screen.equals("hidden")) {
            showSettings();
        } else if (screen.equals("search") && searchReturnScreen.equals("sports")) {
            showSports();
        } else if (user != null && !screen.equals("home")) {
            showHome();
        } else if (user == null && screen.equals("pair")) {
            showLogin();
        } else {
            new AlertDialog.Builder(this).setTitle("Close LumaDock TV?")
                    .setPositiveButton("Close", (d, w) -> finish()).setNegativeButton("Keep watching", null).show();
        }
    }

    /**
     * foreground is cleared first so callbacks racing with this teardown bail out. Helpers tied to
     * the visible screen are released and the playback position is saved for onStart.
     */
    @Override
    protected void onStop() {
        foreground = false;
        super.onStop();
        main.removeCallbacks(pairPoll);
        main.removeCallbacks(progressTick);
        closeGuidePlayback();
        releaseHiddenManagement();
        openingPlayerGuide = false;
        if (contentRefresh != null) {
            contentRefresh.release();
            contentRefresh = null;
        }
        if (guideView != null) {
            guideView.release();
            guideView = null;
        }
        if (nativeSettings != null) {
            nativeSettings.release();
            nativeSettings = null;
        }
        if (sportsView != null) {
            sportsView.release();
            sportsView = null;
        }
        if (playback != null) {
            stoppedPosition = playback.position();
            playback.release();
            playback = null;
        }
    }

  /**
   * Restores what onStop released: settings, guide and hidden-items helpers are rebuilt if
   * missing, sports is rebuilt every time, the player is recreated from the stored stream and
   * position, and pair polling resumes after one second.
   */
  @Override protected void onStart() { super.onStart(); foreground = true; applyImmersiveMode();
    if (screen.equals("settings") && nativeSettings == null) showSettings();
    if (screen.equals("sports")) showSports();
    if (screen.equals("guide") && guideView == null) showGuide();
    if (screen.equals("hidden") && hiddenManagement == null) showHidden();
    if (screen.equals("player") && playingStream != null && playback == null) try { showPlayer(); } catch (Exception e) { showError(null, e); }
    if (screen.equals("pair") && !pairToken.isEmpty())
      main.postDelayed(pairPoll, 1_000L);
  }
  /**
   * Landscape hides the system bars; on API 30 and later through the insets controller with swipe
   * to reveal, on older versions through the legacy visibility flags. Portrait shows them again.
   */
  private void applyImmersiveMode() {
    boolean full = getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
    Window window=getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      View decor=window.getDecorView(); window.setDecorFitsSystemWindows(!full);
      WindowInsetsController controller=decor.getWindowInsetsController();
      if (controller!=null) {
        if (full) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsets.Type.systemBars()); }
        else controller.show(WindowInsets.Type.systemBars());
      }
    } else { //noinspection deprecation
      window.getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
  }
  /**
   * Reapplied when focus returns because the system can show the bars again after dialogs or other
   * windows.
   */
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) applyImmersiveMode(); }
  /**
   * Rebuilds the current screen so layouts pick up the new width and orientation. Playback screens
   * are skipped so the player is not torn down.
   */
  @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); applyImmersiveMode();
    if (destroyed||screen.equals("player")||screen.equals("guide-player")||screen.equals("opening")) return;
    // Read before the rebuild, which clears the detail dialog and login fields, so both can be
    // restored afterwards.
    String current=screen; JSONObject openDetail=detailDialog==null?null:detailItem; String openSource=detailSource;
    String username=loginUsername==null?"":loginUsername.getText().toString(); String password=loginPassword==null?"":loginPassword.getText().toString();
    switch(current){case "browse" -> showBrowse(); case "search" -> showSearch(); case "continue" -> showSaved(true); case "favourites" -> showSaved(false); case "sports" -> showSports();
      // A guide with a playing preview is re-adopted so the same player moves into the rebuilt
      // guide instead of stopping.
      case "hidden" -> showHidden(); case "guide" -> { if (guidePlayback!=null&&guidePlayback.controller!=null&&playingStream!=null) adoptIntoGuide(guidePlayback.controller,guidePlayback.channel,playingStream,playingSource); else showGuide(); } case "account" -> showAccount();
      // The login screen is rebuilt and the typed username and password are copied back into the
      // new fields.
      case "profiles" -> showProfiles(); case "settings" -> showSettings(); case "pair" -> showPairing(true); case "login" -> { showLogin(); if(loginUsername!=null) loginUsername.setText(username); if(loginPassword!=null) loginPassword.setText(password);} case "loading" -> loadSession(); default -> { if(user!=null) showHome(); else showLogin(); }}
    // The detail dialog is reopened for the same item only while signed in and with a known
    // source.
    if(openDetail!=null&&user!=null&&!openSource.isEmpty()) openDetails(openDetail, openSource);
  }
  /**
   * Marks the activity destroyed first so background work drops its results, clears every queued
   * main-thread callback, releases all helpers and the player, interrupts the io pool, and lets
   * queued progress saves finish.
   */
  @Override protected void onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null); closeGuidePlayback(); releaseHiddenManagement(); if (guideView != null) { guideView.release(); guideView=null; } if(contentRefresh!=null){contentRefresh.release();contentRefresh=null;} if(loginProviderDialog!=null){loginProviderDialog.dismiss();loginProviderDialog=null;} if(nativeSettings!=null){nativeSettings.release();nativeSettings=null;} if(sportsView!=null){sportsView.release();sportsView=null;} if (detailDialog != null) { detailDialog.setOnDismissListener(null); detailDialog.dismiss(); detailDialog=null; } if (playback != null) { playback.release(); playback = null; } images.close(); artwork.close(); io.shutdownNow(); progressIo.shutdown(); super.onDestroy(); }

  // Live channel preview inside the guide; every callback is ignored once the guide, session or selection changes.
  private final class GuidePlayback {
    /**
     * Context captured when the guide was built: token, owner client, source, profile and account
     * id. active() compares these with the live fields, and width and orientation let collapse
     * detect a configuration change.
     */
    final TvGuideView view; final View root; final String scope, source, profile, account; final int token, width, orientation;
    /**
     * client is a separate ApiClient built with the captured bearer, so cancelRequests can cancel
     * only preview calls on its own dispatcher.
     */
    final ApiClient owner; final ApiClient client; final String bearer; final GuidePreviewState state;
    /**
     * Mutable preview state: the current controller and channel, the view to refocus after full
     * screen, closed after close(), and whether to go full screen once the stream is ready.
     */
    PlaybackController controller; JSONObject channel; View returnFocus; boolean closed, expandWhenReady;
    /**
     * Bound once so removeCallbacks and postDelayed refer to the same runnable.
     */
    final Runnable check = this::checkAccess;
    GuidePlayback(TvGuideView view, View root, String scope, int token, ApiClient owner, String source, String profile, String accountId) {
      this.view=view; this.root=root; this.scope=scope; this.token=token; this.owner=owner; this.source=source; this.profile=profile; account=accountId; bearer=owner.bearer;
      client=new ApiClient(owner.origin, bearer); state=new GuidePreviewState(scope); width=getResources().getConfiguration().screenWidthDp;
      orientation=getResources().getConfiguration().orientation;
    }
    /**
     * True while this instance is the active preview, the activity is foreground, the guide view
     * and generation match, the client and its bearer are unchanged, the source, profile and user
     * match, and the screen is the guide or its full-screen player.
     */
    boolean active() { return !closed && !destroyed && foreground && guidePlayback==this && guideView==view && generation==token && api==owner && Objects.equals(api.bearer, bearer) && sourceId.equals(source)
      && profileId.equals(profile) && user!=null && account.equals(user.optString("id")) && (screen.equals("guide")||screen.equals("guide-player")); }
    /**
     * Additionally requires the request revision to be the state's current one, so results for a
     * superseded channel are dropped.
     */
    boolean current(long request) { return active() && state.current(scope, request); }
    /**
     * Snapshots queued and running calls on this client and cancels them off the main thread; with
     * closeStreams the pooled connections are also evicted.
     */
    void cancelRequests(boolean closeStreams) {
      List<Call> calls=new ArrayList<>(client.http.dispatcher().queuedCalls()); calls.addAll(client.http.dispatcher().runningCalls());
      GuideNetworkWork.execute(() -> { for (Call call : calls) call.cancel(); if (closeStreams) client.http.connectionPool().evictAll(); });
    }
    /**
     * Starts or expands a preview for a guide channel. The state decides: expand when it says so,
     * start a new request on START, ignore otherwise. Starting releases the old player, cancels
     * earlier requests and shows loading before fetching the stream.
     */
    void select(JSONObject selected, boolean expand) {
      if (!active() || !screen.equals("guide")) return;
      GuidePreviewState.Decision decision=state.select(scope, selected.optString("id"));
      if (decision.action==GuidePreviewState.Action.EXPAND) { expand(); return; }
      if (decision.action!=GuidePreviewState.Action.START) return;
      long request=decision.revision;
      // The channel is copied without its programme fields and stamped as a live item of this
      // source with no series.
      try { channel=new JSONObject(selected.toString()); channel.remove("programmes"); channel.remove("now"); channel.remove("next");
        channel.put("kind","live"); channel.put("seriesId","");channel.put("sourceId",source); } catch (JSONException e) { failure(request,"This channel could not be opened."); return; }
      expandWhenReady=expand; main.removeCallbacks(check); releaseController(); cancelRequests(false); view.previewLoading(channel);
      JSONObject previewItem=channel;
      io.execute(() -> { if (!current(request)) return; try { JSONObject stream=client.get("/api/play?sourceId="+ApiClient.query(source)+"&profileId="+ApiClient.query(profile)+"&itemId="+
          ApiClient.query(previewItem.optString("id"))+"&kind=live&seriesId="); main.post(() -> { if (current(request)) { try {
          // A non-live stream is refused so the preview cannot start on-demand media.
          if (!stream.optBoolean("live")) throw new IllegalStateException("This source did not return a live channel.");
          // The state must accept this revision as ready; the playing fields are updated so the
          // full-screen player and Back use this channel.
          if (!state.ready(request)) return; playingItem=previewItem; playingSource=source; playingStream=stream; returnScreen="guide"; rememberMetadata(previewItem,source);
          // The new controller also becomes playback, so key handling and lifecycle code reach it;
          // it starts in preview mode inside the guide.
          controller=new PlaybackController(MainActivity.this, stream, 0, images, listener(request)); playback=controller; controller.preview(true); view.previewReady(controller.view());
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); controller.start(); scheduleCheck(); if (expandWhenReady) expand(); } catch (Exception e) {
          failure(request,"Preview could not start. Retry or choose another channel.");}}}); } catch (Exception e) { main.post(() -> { if (current(request)) { failure(request,
          "Preview unavailable. Retry or choose another channel."); if (e instanceof ApiClient.ApiException apiError && apiError.status==401) showError(view.status, e); } }); }});
    }
    /**
     * Listener bound to one request revision: progress is not saved for previews, state and errors
     * apply only while the revision is current, and back or guide collapse full screen.
     */
    PlaybackController.Listener listener(long request) { return new PlaybackController.Listener() {
      @Override public void progress(long position,long duration){}
      @Override public void state(boolean playing,boolean buffering){ if (current(request)) view.previewState(playing, buffering); }
      @Override public void error(String message){ failure(request,message); }
      @Override public void back(){ collapse(); } @Override public void guide(){ collapse(); }
      @Override public void channel(int step){ change(step); }};}
    /**
     * Takes over a player handed from full screen. It must be accepted as a START that is ready
     * for the same channel; otherwise the handed player is released instead of leaking.
     */
    void adopt(JSONObject selected, JSONObject stream, PlaybackController handoff) {
      if (!active()) { handoff.release(); return; } GuidePreviewState.Decision decision=state.select(scope, selected.optString("id"));
      if (decision.action!=GuidePreviewState.Action.START || !state.ready(decision.revision)) { handoff.release(); return; }
      // The handed player gets a listener bound to the new revision so its callbacks follow this
      // preview's rules.
      channel=selected; controller=handoff; playback=handoff; playingItem=selected; playingStream=stream; playingSource=source; returnScreen="guide"; handoff.listener(listener(decision.revision));
      handoff.preview(true); view.previewLoading(selected); view.previewReady(handoff.view()); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); scheduleCheck(); view.focusSelection();
    }
    void retry() { if (active() && channel!=null) select(channel,false); }
    /**
     * Moves the player view to full screen after the state allows it, remembering the focused
     * guide view and pausing the guide.
     */
    void expand() { if (!active()||controller==null||!state.expand()) return; returnFocus=root.findFocus(); view.pauseForFullscreen(); detach(controller.view()); screen="guide-player"; controller.preview(false); setContentView(controller.view()); applyImmersiveMode(); }
    void collapse() {
      if (!active()||controller==null||!state.collapse()) return;
      // If the screen width or orientation changed since the guide was built, the guide is rebuilt
      // through adoptIntoGuide rather than reattaching an outdated layout.
      if (width!=getResources().getConfiguration().screenWidthDp||orientation!=getResources().getConfiguration().orientation) { adoptIntoGuide(controller,channel,playingStream,source); return; }
      // Restores the guide layout saved before full screen and puts the player back into the
      // preview slot.
      detach(controller.view()); screen="guide"; controller.preview(true); setContentView(root); screenRoot=root; applyImmersiveMode(); view.previewReady(controller.view()); view.resumeFromFullscreen();
      if (returnFocus!=null && returnFocus.isAttachedToWindow()) returnFocus.requestFocus(); else view.focusSelection();
    }
    /**
     * Asks the guide for the neighbouring channel. From full screen it collapses first and then
     * selects with expand set, so the new channel also opens full screen.
     */
    void change(int step) { if (active() && channel!=null) { JSONObject next=view.adjacentChannel(channel.optString("id"),step);
      if (next==null){Toast.makeText(MainActivity.this,"Choose another channel in the guide.",Toast.LENGTH_SHORT).show(); return;}
      // collapse may rebuild the guide and replace this instance, so the selection is sent to
      // whichever preview is now active.
      boolean expand=state.mode()==GuidePreviewState.Mode.FULLSCREEN; if(expand) collapse(); if(guidePlayback!=this) { if(guidePlayback!=null) guidePlayback.select(next,expand); } else select(next,expand);} }
    void info() { if (active() && controller!=null) controller.showPlaybackInfo(); }
    /**
     * Ignores failures for stale revisions, collapses full screen, then stops the preview and
     * shows the cleaned message; if collapsing replaced this instance, the failure is forwarded to
     * the new one.
     */
    void failure(long request,String message) {
      if (!current(request)) return; if (state.mode()==GuidePreviewState.Mode.FULLSCREEN) collapse();
      if (guidePlayback!=this) { if(guidePlayback!=null) guidePlayback.failure(guidePlayback.state.revision(),message); return; }
      if (!state.fail(request)) return; main.removeCallbacks(check); releaseController(); view.previewError(ApiClient.safeMessage(message)); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Detaches and releases the current player, clears playback if it pointed at it, and clears
     * the playing stream.
     */
    void releaseController() { PlaybackController old=controller; controller=null; if(old!=null) { if(playback==old) playback=null; detach(old.view()); old.release(); } playingStream=null; }
    /**
     * Stops the preview on request, collapsing full screen first and forwarding to a replacement
     * instance if collapsing created one.
     */
    void stop() { if(!active()) return; if(state.mode()==GuidePreviewState.Mode.FULLSCREEN) collapse();
      if(guidePlayback!=this) { if(guidePlayback!=null) guidePlayback.stop(); return; }
      state.stop(); channel=null; main.removeCallbacks(check); cancelRequests(false); releaseController(); view.previewCleared();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Rechecks access every 60 seconds while media is loaded.
     */
    void scheduleCheck() { main.removeCallbacks(check); if(active()&&state.hasMedia()) main.postDelayed(check,60_000L); }
    /**
     * Access check: a one-entry guide request with the preview's client. Success schedules the
     * next check; failure stops the preview, and a 401 also goes through showError, which ends the
     * session.
     */
    void checkAccess() { if(!active()||!state.hasMedia()) return; long request=state.revision();
      io.execute(() -> { if(!current(request)) return; try { client.get("/api/guide?sourceId="+ApiClient.query(source)+"&profileId="+ApiClient.query(profile)+"&hours=2&pageSize=1&page=1"); main.post(() -> { if(current(request)) scheduleCheck(); }); }
        catch(Exception e){ main.post(() -> { if(current(request)) { failure(request,"Preview access could not be checked. Retry to reconnect.");
          if(e instanceof ApiClient.ApiException apiError&&apiError.status==401) showError(view.status,e); }});}});
    }
    /**
     * Runs once: closes the state, cancels requests and evicts pooled connections, releases the
     * player and returns a full-screen screen name to guide.
     */
    void close() { if(closed) return; closed=true; state.close(); main.removeCallbacks(check); cancelRequests(true); releaseController(); if(screen.equals("guide-player")) screen="guide"; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
  }
}
