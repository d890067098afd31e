/*
 * Drives the app's sign-in screens against the in-process panel from PanelTestCase, checking the
 * text each step shows and what lands in SecureVault and shared preferences. The pairing tests
 * share pairingCode, which launches, asks for a code and reads it off the screen so the panel
 * state can approve or expire it. The sign-out and ended-session tests read the stored token
 * before acting. Afterwards they expect the vault to hold an empty string, and status reports what
 * the panel now answers for the old token.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import panel.PanelServer;

/** Sign-in, pairing, the session, profiles, account and sign-out. */
public class SessionTest extends PanelTestCase {
  /**
   * Matches a pairing code anywhere in the screen text: two groups of four upper-case letters or
   * digits 2 to 9, joined by a hyphen.
   */
  private static final Pattern CODE = Pattern.compile("[A-Z2-9]{4}-[A-Z2-9]{4}");

  /**
   * The session token kept for the panel's origin; the tests below read an empty string as no
   * stored session.
   */
  private String storedToken() throws Exception { return new SecureVault(activity).get(PanelServer.ORIGIN); }

  /**
   * A wrong password keeps the form open with the provider's refusal, and the corrected one
   * reaches home with source and profile in the header.
   */
  @Test public void providerSignIn() {
    launch();
    click("Provider: Northwind TV ▾");
    awaitText("Choose your provider or account");
    assertNotNull(find("LumaDock TV account"));
    click("Northwind TV");
    type("IPTV username", "viewer1");
    type("IPTV password", "not-it");
    click("Sign in");
    awaitText("The provider did not accept those details. Check your username and password.");
    type("IPTV password", "stream-ahead");
    click("Sign in");
    awaitText("Find your next watch");
    awaitText("Northwind TV  /  Main");
  }

  /** Refusals before and from the panel, then a sign-in a relaunched app keeps. */
  @Test public void accountSignInRefusalsAndStoredSession() {
    launch();
    click("Provider: Northwind TV ▾");
    click("LumaDock TV account");
    // Both fields are still empty here.
    click("Sign in");
    awaitText("Enter your username and password.");
    type("LumaDock TV username", "ada");
    type("Account password", "harbour-41");
    click("Sign in");
    awaitText("Those LumaDock TV account details were not accepted.");
    type("Account password", "harbour-42");
    click("Sign in");
    awaitText("Find your next watch");
    // A second launch goes straight to home, so the session was kept in storage, not only in
    // memory.
    launch();
    awaitText("Find your next watch");
  }

  @Test public void pairDevice() throws Exception {
    // The panel approves the code the app is showing, and the app must reach home with no further
    // clicks.
    panel.state.approvePairing(pairingCode(), "ada");
    awaitText("Find your next watch");
    awaitText("Northwind TV  /  Main");
  }

  @Test public void expiredPairingCodeSaysSo() throws Exception {
    panel.state.expirePairing(pairingCode());
    awaitText("This pairing code expired. Create a new code.");
  }

  private String pairingCode() {
    launch();
    click("Pair device instead");
    click("Create pairing code");
    // The wait only reports found or not, so the code is matched again on a fresh read of the
    // screen.
    await("a pairing code", () -> CODE.matcher(screenText()).find());
    Matcher code = CODE.matcher(screenText());
    // find() has to run before group(), which throws on a matcher that has not matched.
    code.find();
    return code.group();
  }

  /** A stored source that is disabled is dropped; the chooser leaves it out; another source reloads home. */
  @Test public void session() {
    // Seeds a stored source id before sign-in, so the app starts with it and must drop it.
    preferences().edit().putString("source:" + PanelServer.ORIGIN, "src-archive").commit();
    signInAccount();
    awaitText("Northwind TV  /  Main");
    click("Sources ▾");
    awaitText("Choose your source");
    assertNotNull(find("Northwind TV  ·  XTREAM"));
    assertNull(find("Old playlist"));
    click("Demo library  ·  DEMO");
    awaitText("Demo library  /  Main");
    awaitText("Demo Feature");
    // Choosing another source overwrites the stored id for this origin.
    assertEquals("src-demo", preferences().getString("source:" + PanelServer.ORIGIN, ""));
  }

  @Test public void profiles() {
    signIn();
    click("Profiles");
    click("Kids · Kids profile");
    awaitText("Northwind TV  /  Kids");
    click("Profiles");
    click("Create profile");
    // Create with an empty name is refused inside the dialog.
    click("Create");
    awaitText("Enter a profile name.");
    assertNotNull("the dialog stays open", find("New profile"));
    type("Profile name", "Guest");
    click("Create");
    await("the dialog to close", () -> find("New profile") == null);
    awaitText("Find your next watch");
    click("Profiles");
    awaitText("Guest");
  }

  @Test public void accountAndSignOut() throws Exception {
    signIn();
    // Read before sign-out, which clears the vault entry.
    String token = storedToken();
    click("Account");
    awaitText("viewer1");
    click("Switch account / sign out");
    click("Sign out");
    awaitText("Sign in to LumaDock TV");
    assertEquals("", storedToken());
    // A 401 for the old token shows the panel ended the session too, not only the app.
    assertEquals("the panel ended the session", 401, status(token));
    launch();
    awaitText("Sign in to LumaDock TV");
  }

  /** A stored session the panel no longer accepts (401) returns to sign-in and is forgotten. */
  @Test public void sessionEndedOnThePanelReturnsToSignIn() throws Exception {
    signIn();
    String token = storedToken();
    // Ends the session on the panel, outside the app, using the app's own token.
    new ApiClient(PanelServer.ORIGIN, token).post("/api/auth/logout", new JSONObject());
    launch();
    awaitText("Sign in to LumaDock TV");
    assertEquals("", storedToken());
  }

  /**
   * Returns 200 when /api/me succeeds and otherwise the status the ApiException carries; an empty
   * token fails the assertion first, so a missing token is never counted as refused.
   */
  private static int status(String token) throws Exception {
    assertNotEquals("", token);
    try {
      new ApiClient(PanelServer.ORIGIN, token).get("/api/me");
      return 200;
    } catch (ApiClient.ApiException e) {
      return e.status;
    }
  }
}
