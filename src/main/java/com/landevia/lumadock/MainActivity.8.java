package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private SecureVault vault;

    private static final class LoginForm {
        int generation;
        ApiClient client;
        boolean submitting;
        boolean loadingProviders;
        EditText username;
        EditText password;
        TextView hint;
        TextView feedback;
        Button provider;
        Button signIn;
        Button pair;
        Button refresh;
    }

    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private SharedPreferences preferences;
    private LinearLayout body;
    private JSONObject user;
    private PlaybackController playback;
    private GuidePlayback guidePlayback;
    private boolean openingPlayerGuide;
    private SportsGuideView sportsView;
    private TvGuideView guideView;
    private ContentRefreshDialog contentRefresh;
    private NativeSettings nativeSettings;
    private JSONArray sources = new JSONArray(), profiles = new JSONArray();
    private String browseGroup = "", sourceId = "", profileId = "", screen = "home", query = "", category = "", seriesId = "", focusItem = "", searchReturnScreen = "home", browseLetter = "";
    private EditText loginUsername, loginPassword;
    private LoginForm loginForm;
    private JSONArray loginProviders = new JSONArray();
    private String loginProviderId = "", loginProviderOrigin = "";
    private int loginAttemptRevision, loginProviderFetchRevision;
    private AlertDialog loginProviderDialog;
    private int page = 1;
    private volatile int generation;
    private volatile boolean destroyed;
    private boolean wide;
    private boolean foreground;
    private long stoppedPosition;

    /**
     * Saves playback progress every 15 seconds while a player exists; once playback is null the
     * tick stops rescheduling itself.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playback != null) {
                playback.save();
                main.postDelayed(this, 15_000);
            }
        }
    };
    private final Runnable pairPoll = new Runnable() {
        @Override
        public void run() {
            pollPair();
        }
    };

    private void showLogin() {
        Configuration configuration = getResources().getConfiguration();
        // Compact layout applies only to wide but short screens, at least 760dp wide and under
        // 650dp tall, and hides the titles and tightens spacing.
        boolean compact = configuration.screenWidthDp >= 760
                && configuration.screenHeightDp < 650;
        // A password left in the previous form is cleared before the screen is rebuilt.
        if (loginPassword != null) {
            loginPassword.setText("");
        }
        shell("login", compact ? "" : "Sign in to LumaDock TV",
                compact ? "" : "Choose your provider and use your own IPTV details.", false);
        // Opening the login screen invalidates any sign-in response still pending from an earlier
        // form.
        loginAttemptRevision += 1;
        // The cached provider list belongs to one server origin and is dropped when the origin
        // changes.
        if (!api.origin.equals(loginProviderOrigin)) {
            loginProviders = new JSONArray();
            loginProviderOrigin = api.origin;
        }
        // The last provider chosen is remembered per origin; an empty value means nothing is
        // selected yet.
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
        form.username.setSaveEnabled(false);
        form.password.setSaveEnabled(false);
        panel.setSaveFromParentEnabled(false);
        form.username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        form.password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        // On Android O and later the keyboard is asked not to learn from these fields; older
        // versions get the action flag alone.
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

        // The Go key on the password field triggers the same path as pressing Sign in.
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

        // Focus links are set explicitly so that D-pad navigation moves between the fields in form
        // order.
        form.provider.setNextFocusDownId(form.username.getId());
        form.username.setNextFocusUpId(form.provider.getId());
        form.username.setNextFocusDownId(form.password.getId());
        form.password.setNextFocusUpId(form.username.getId());
        form.password.setNextFocusDownId(form.signIn.getId());
        form.signIn.setNextFocusUpId(form.password.getId());

        body.addView(panel, new LinearLayout.LayoutParams(wide ? Ui.dp(this, 620) : -1, -2));
        updateLoginProvider(form);
        form.username.requestFocus();
        loadLoginProviders(form);
    }

    private void compactLoginButton(Button button, int minimumHeight) {
        button.setTextSize(12);
        button.setMinHeight(Ui.dp(this, minimumHeight));
        button.setMinimumHeight(Ui.dp(this, minimumHeight));
        button.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
    }

    /**
     * A form is live only while it is the newest login form, the login screen is showing, the
     * activity generation is unchanged and the same ApiClient is in use; callbacks from older
     * forms or clients must do nothing.
     */
    private boolean currentLogin(LoginForm form) {
        return !destroyed && loginForm == form && screen.equals("login")
                && generation == form.generation && api == form.client;
    }

    private JSONObject loginProvider(String id) {
        for (int i = 0; i < loginProviders.length(); i++) {
            JSONObject provider = loginProviders.optJSONObject(i);
            if (provider != null && id.equals(provider.optString("id"))) {
                return provider;
            }
        }
        return null;
    }

    private String friendlyProviderName(String value) {
        // Control characters are stripped, and names that are empty or look like a URL or web
        // address are shown as a generic label; others are cut to 80 characters.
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

    private void updateLoginProvider(LoginForm form) {
        if (!currentLogin(form)) {
            return;
        }
        boolean platform = "@lumadock-account".equals(loginProviderId);
        JSONObject selected = loginProvider(loginProviderId);
        form.provider.setText(platform ? "LumaDock TV account ▾" : selected != null
                ? "Provider: " + selected.optString("name") + " ▾"
                : form.loadingProviders ? "Loading providers… ▾" : "Choose provider ▾");
        form.hint.setText(platform
                ? "Use your LumaDock TV viewer account."
                : "Use your own IPTV username and password for this provider.");
        form.username.setHint(platform ? "LumaDock TV username" : "IPTV username");
        form.password.setHint(platform ? "Account password" : "IPTV password");
        // Sign in is enabled only for the platform account or a provider that is in the current
        // list, and every control locks while a submission runs.
        form.signIn.setEnabled(!form.submitting && (platform || selected != null));
        form.provider.setEnabled(!form.submitting);
        form.refresh.setEnabled(!form.submitting && !form.loadingProviders);
        form.pair.setEnabled(!form.submitting);
        form.username.setEnabled(!form.submitting);
        form.password.setEnabled(!form.submitting);
        form.signIn.setText(form.submitting ? "Signing in…" : "Sign in");
    }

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
        // The platform account is always offered last, after any listed providers, so the dialog
        // is never empty.
        ids.add("@lumadock-account");
        names.add("LumaDock TV account");
        if ("@lumadock-account".equals(loginProviderId)) {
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
                    // The list may have been replaced while the dialog was open, so the chosen id
                    // is checked again before use.
                    if (!id.equals("@lumadock-account") && loginProvider(id) == null) {
                        picker.dismiss();
                        loginFeedback(form, "That provider changed. Refresh providers and choose again.", true);
                        return;
                    }
                    // Switching to another provider clears both fields and invalidates any pending
                    // attempt made for the old one.
                    if (!id.equals(loginProviderId)) {
                        form.password.setText("");
                        form.username.setText("");
                        loginAttemptRevision += 1;
                    }
                    loginProviderId = id;
                    preferences.edit().putString("login-provider:" + form.client.origin, id).apply();
                    updateLoginProvider(form);
                    loginFeedback(form, "", false);
                    picker.dismiss();
                    form.username.requestFocus();
                })
                .setNegativeButton("Close", null)
                .create();
        loginProviderDialog = dialog;
        // The field is cleared only if it still points at this dialog, so a newer dialog is not
        // forgotten.
        dialog.setOnDismissListener(ignored -> {
            if (loginProviderDialog == dialog) {
                loginProviderDialog = null;
            }
        });
        dialog.show();
    }

    private void loadLoginProviders(LoginForm form) {
        if (!currentLogin(form) || form.submitting || form.loadingProviders) {
            return;
        }
        form.loadingProviders = true;
        // Each fetch takes a new revision so that only the latest request may apply its result; an
        // earlier, slower response is dropped in the posted callback.
        int fetchRevision = ++loginProviderFetchRevision;
        updateLoginProvider(form);
        io.execute(() -> {
            try {
                JSONArray source = form.client.call("GET", "/api/auth/providers", null, false)
                        .optJSONArray("providers");
                if (source == null) {
                    throw new Exception("Provider listing is unavailable");
                }
                JSONArray clean = new JSONArray();
                Set<String> seen = new HashSet<>();
                // At most the first 100 entries are read; entries with a malformed or repeated id
                // are dropped, so the first copy of a duplicate id wins.
                for (int i = 0; i < Math.min(source.length(), 100); i++) {
                    JSONObject provider = source.optJSONObject(i);
                    if (provider == null) {
                        continue;
                    }
                    String id = provider.optString("id");
                    if (id.matches("[A-Za-z0-9_-]{1,128}") && seen.add(id)) {
                        clean.put(ApiClient.json("id", id, "name", friendlyProviderName(provider.optString("name"))));
                    }
                }
                main.post(() -> {
                    // A result counts only if this form is still live and no newer fetch has
                    // started since this one.
                    if (!currentLogin(form) || fetchRevision != loginProviderFetchRevision) {
                        return;
                    }
                    // The loading flag is cleared even when a sign-in is underway, so Refresh
                    // becomes usable again once that sign-in fails.
                    form.loadingProviders = false;
                    // While a sign-in is in flight the list is not swapped, because the chosen
                    // provider must stay valid until the response is handled.
                    if (form.submitting) {
                        return;
                    }
                    loginProviders = clean;
                    // If the saved choice is no longer listed, the first provider is chosen
                    // instead, or none when the list is empty.
                    if (!"@lumadock-account".equals(loginProviderId)
                            && loginProvider(loginProviderId) == null) {
                        boolean hadSelection = !loginProviderId.isEmpty();
                        loginProviderId = clean.length() > 0 ? clean.optJSONObject(0).optString("id") : "";
                        // Credentials typed for a provider that vanished are cleared, and the
                        // attempt revision moves on so any pending sign-in for it is ignored.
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
                    if (clean.length() == 0 && !"@lumadock-account".equals(loginProviderId)) {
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

    private void submitProviderLogin(LoginForm form) {
        if (!currentLogin(form) || form.submitting) {
            return;
        }
        String selected = loginProviderId;
        boolean platform = "@lumadock-account".equals(selected);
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

        form.submitting = true;
        // The attempt revision marks this request; a provider change, a reload that clears fields,
        // or a new login screen bumps it, and the response is then discarded.
        int attemptRevision = ++loginAttemptRevision;
        updateLoginProvider(form);
        loginFeedback(form, "Signing in securely…", false);
        io.execute(() -> {
            try {
                JSONObject credentials = ApiClient.json("username", username, "password", password);
                if (!platform) {
                    credentials.put("providerId", selected);
                    credentials.put("deviceName", "LumaDock · " + Build.MANUFACTURER + " " + Build.MODEL);
                }
                String endpoint = platform ? "/api/auth/login" : "/api/auth/provider-login";
                JSONObject response = form.client.anonymous(endpoint, credentials);
                main.post(() -> {
                    // The response is applied only if the same form, attempt and provider are
                    // still current; otherwise a stale login could store a token for the wrong
                    // choice.
                    if (!currentLogin(form) || attemptRevision != loginAttemptRevision
                            || !selected.equals(loginProviderId)) {
                        return;
                    }
                    try {
                        String token = response.optString("token");
                        // A success reply without a token is treated as a failure, so nothing is
                        // stored and the form is unlocked again.
                        if (token.isEmpty()) {
                            throw new Exception("No secure native session");
                        }
                        // The token is stored in the vault under the server origin before it
                        // becomes the client's bearer, and the password field is wiped right
                        // after.
                        vault.put(form.client.origin, token);
                        form.client.bearer = token;
                        form.password.setText("");
                        clearNavigationMemory();
                        sources = new JSONArray();
                        profiles = new JSONArray();
                        user = null;
                        // A platform account reuses the source and profile last saved for this
                        // origin; a provider login takes the source id from the response and
                        // starts with no profile.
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
                    // Failures that are not ApiException get status 0 and fall through to the
                    // generic connection message.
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Media transport keys go to playback even on the guide screen; other keys reach playback
        // only outside the guide.
        boolean pass = Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND).contains(code);
        if (playback != null && (!screen.equals("guide") || pass) && playback.handleKey(code, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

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
            // Back first clears the category, then the group, and resets the search, letter filter
            // and paging each time.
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

    @Override
    protected void onStop() {
        foreground = false;
        super.onStop();
        // Polling and progress saves stop while the activity is not visible; pairPoll and
        // progressTick are no longer scheduled after this.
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
            // The playback position is kept before release so it can be used after the player is
            // gone.
            stoppedPosition = playback.position();
            playback.release();
            playback = null;
        }
    }
}
