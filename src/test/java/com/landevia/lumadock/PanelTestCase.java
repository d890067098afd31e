package com.landevia.lumadock;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import keystore.AndroidKeyStoreStandIn;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import panel.PanelServer;

/** Runs MainActivity, as Android would, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTestCase {
  protected PanelServer panel;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before public void startPanel() throws Exception {
    // Installed first, before the server starts or any activity can open the key store.
    AndroidKeyStoreStandIn.install();
    panel = PanelServer.start();
    // State is reset each test, so favourites, hidden items, progress and redirects from one test
    // don't reach the next.
    panel.state.reset();
    // Written before any launch, so the app's first read of "panel" finds this server's origin.
    preferences().edit().putString("panel", PanelServer.ORIGIN).commit();
  }

  @After public void closeActivity() {
    // A destroyed activity is skipped, because pausing it again would fail.
    if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    controller = null;
  }

  static android.content.SharedPreferences preferences() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
  }

  /** Starts a new MainActivity (closing the previous one, as a relaunch of the app would). */
  protected MainActivity launch() {
    closeActivity();
    // setup() takes the activity through create, start and resume and makes it visible.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle();
    return activity;
  }

  protected void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Idles the main looper in short steps until the condition holds, moving its clock on with the
   * real time spent, so the app's delayed posts (polls, retries) run when they would on a device.
   */
  protected void await(String what, BooleanSupplier condition) {
    // Fails after 60 s of real time. clock is the point the looper's time has been moved up to.
    long start = System.currentTimeMillis(), end = start + 60_000, clock = start;
    while (true) {
      long now = System.currentTimeMillis();
      // The paused looper's clock moves by the real time just spent. A post delayed 5 s therefore
      // runs after about 5 s of waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
      clock = now;
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "\nOn screen:\n" + screenText());
      // The short sleep lets network threads and servers make progress between checks.
      try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  protected TextView awaitText(String text) {
    await("\"" + text + "\"", () -> find(text) != null);
    return find(text);
  }

  /** The activity's window first, then every dialog still showing, newest last. */
  protected List<View> roots() {
    List<View> roots = new ArrayList<>();
    roots.add(activity.getWindow().getDecorView());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // ShadowDialog also lists dialogs of earlier activities. Only those still showing and owned
      // by this one count.
      if (dialog.isShowing() && owner(dialog.getContext()) == activity) roots.add(dialog.getWindow().getDecorView());
    }
    return roots;
  }

  private static Context owner(Context context) {
    while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
    return context;
  }

  /** The last shown view whose text is the given text, else the last that contains it. */
  protected TextView find(String text) {
    List<TextView> found = new ArrayList<>();
    for (View root : roots()) collect(root, found);
    TextView match = null;
    // The last match wins, so a view in the newest dialog is preferred over one behind it. An
    // exact match beats a partial one.
    for (TextView view : found) if (view.getText().toString().equals(text)) match = view;
    if (match == null) for (TextView view : found) if (view.getText().toString().contains(text)) match = view;
    return match;
  }

  protected String screenText() {
    List<TextView> found = new ArrayList<>();
    for (View root : roots()) collect(root, found);
    StringBuilder out = new StringBuilder();
    // Empty texts are left out so a timeout message lists only what can be read.
    for (TextView view : found) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
    return out.toString();
  }

  private static void collect(View view, List<TextView> found) {
    // Anything not VISIBLE is skipped with its children, since they cannot be seen either.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
    }
  }

  /** Clicks the view that shows the text, or the clickable parent or list row holding it. */
  protected void click(String text) {
    View view = awaitText(text);
    while (true) {
      // A list row's own performClick would not reach the list's item listener, so the row is
      // clicked through the AdapterView.
      if (view.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        break;
      }
      // Stops at the first clickable ancestor, or at the root when none is.
      if (view.isClickable() || !(view.getParent() instanceof View)) {
        // A disabled control fails the test rather than being clicked to no effect.
        if (!view.isEnabled()) fail("\"" + text + "\" is disabled\nOn screen:\n" + screenText());
        view.performClick();
        break;
      }
      view = (View) view.getParent();
    }
    idle();
  }

  /** Signs in as the provider's viewer (source src-northwind, profile Main) and waits for home. */
  protected MainActivity signIn() {
    launch();
    awaitText("Provider: Northwind TV ▾");
    type("IPTV username", "viewer1");
    type("IPTV password", "stream-ahead");
    click("Sign in");
    awaitText("Find your next watch");
    return activity;
  }

  /** Signs in with the LumaDock account ada (all sources: src-northwind chosen first) and waits for home. */
  protected MainActivity signInAccount() {
    launch();
    awaitText("Provider: Northwind TV ▾");
    click("Provider: Northwind TV ▾");
    awaitText("Choose your provider or account");
    click("LumaDock TV account");
    type("LumaDock TV username", "ada");
    type("Account password", "harbour-42");
    click("Sign in");
    awaitText("Find your next watch");
    return activity;
  }

  /** Clicks the first button with this label: the navigation bar comes first on every screen. */
  protected void nav(String label) {
    Button button = first(activity.getWindow().getDecorView(), Button.class, label);
    assertTrue("No button " + label + "\n" + screenText(), button != null);
    button.performClick();
    idle();
  }

  /** The first view of a type under a view, depth first, with the given text when one is given. */
  protected static <T extends View> T first(View view, Class<T> type, String... text) {
    // With a text given, the type must be a TextView, since the view is cast to compare its text.
    if (type.isInstance(view) && (text.length == 0 || ((TextView) view).getText().toString().equals(text[0]))) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }

  protected static JSONObject scope() throws Exception {
    return new JSONObject().put("sourceId", "src-northwind").put("profileId", "prof-main");
  }

  /** A session of the viewer's other device. */
  protected static String otherDeviceToken() throws Exception {
    return panelCall("/api/auth/provider-login", new JSONObject().put("providerId", "northwind")
        .put("username", "viewer1").put("password", "stream-ahead"), "").getString("token");
  }

  /** A call to the panel as another of the viewer's devices would make it: a POST with a body, else a GET. */
  protected static JSONObject panelCall(String path, JSONObject body, String token) throws Exception {
    Request.Builder request = new Request.Builder().url(PanelServer.ORIGIN + path);
    // A null body makes a GET.
    if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
    // An empty token sends no Authorization header, as for the login call itself.
    if (!token.isEmpty()) request.header("Authorization", "Bearer " + token);
    try (Response response = new OkHttpClient.Builder().readTimeout(Duration.ofSeconds(30)).build().newCall(request.build()).execute()) {
      String text = response.body().string();
      // Any non-2xx answer fails with its body, so callers only ever see a successful JSON reply.
      assertTrue(path + ": " + text, response.isSuccessful());
      return new JSONObject(text);
    }
  }

  protected void type(String hint, String value) {
    List<TextView> found = new ArrayList<>();
    for (View root : roots()) collect(root, found);
    for (TextView view : found) {
      // The first matching field is set, and the hint is compared as String.valueOf, so a null
      // hint reads as "null".
      if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) { view.setText(value); return; }
    }
    fail("No field \"" + hint + "\"\nOn screen:\n" + screenText());
  }
}
