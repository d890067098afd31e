/*
 * Covers the update flow in Settings against the panel's update routes: checking a channel,
 * verifying the release signature, downloading, then installing. Robolectric's package manager
 * shadow sets up the device side: installedSignedWithReleaseKey gives the installed package the
 * release certificate, and setCanRequestPackageInstalls grants the installer permission. The
 * UpdateRoutes tamper calls spoil the next release or download, and assertRefused checks that
 * nothing was offered or kept on disk.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.util.List;

import org.junit.Test;

import panel.UpdateRoutes;

/** App updates in Settings — signed releases, verified downloads and Android's installer. */
public class UpdateTest extends PanelTestCase {
  /**
   * The beta release the download tests use; its label is part of several screen texts.
   */
  private static final String BETA = "LumaDock TV 1.0.15 beta 1";

  @Test public void appUpdates() throws Exception {
    signIn();
    // Must come before the download, which is checked against the installed app's signing key.
    installedSignedWithReleaseKey();
    click("Settings");
    downloadBeta();
    awaitText("Update verified");
    click("Install");
    click("Open Android settings");                         // no installer permission yet
    Intent permission = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
    assertEquals("package:com.landevia.lumadock", permission.getDataString());
    // Nothing reaches the installer while the permission is missing.
    assertEquals(0, sessions().size());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    click("Home");                                          // back to Settings, which now offers the staged APK
    click("Settings");
    click("Install verified " + BETA);
    // Install opens one installer session, found through getMySessions.
    await("an installer session", () -> sessions().size() == 1);
    assertEquals("com.landevia.lumadock", sessions().get(0).getAppPackageName());
  }

  @Test public void onlyANewerReleaseWithAValidSignatureIsOffered() {
    signIn();
    click("Settings");
    click("Check stable update");                           // stable is code 15, the installed version
    awaitText("You are up to date on stable.");
    assertNull(find("Update LumaDock TV"));

    UpdateRoutes.tamperNextRelease();
    click("Check beta update");
    awaitText("The release signature is not valid.");
    assertNull(find("Update " + BETA));
    assertNull(find("Signature verified"));
  }

  @Test public void aDownloadIsKeptOnlyWhenItsHashAndSigningKeyMatch() throws Exception {
    signIn();
    click("Settings");
    downloadBeta();                                         // the installed app has another signing key
    awaitText("The update is not signed with this app's signing key.");
    assertRefused();

    installedSignedWithReleaseKey();
    // With the key now matching, only the hash check is left to fail.
    UpdateRoutes.tamperNextDownload();
    downloadBeta();
    awaitText("The update's SHA-256 does not match the signed release.");
    assertRefused();
  }

  private void downloadBeta() {
    click("Check beta update");
    awaitText("Signature verified · " + BETA);
    awaitText("Update " + BETA);
    click("Download");
  }

  private void assertRefused() {
    assertNull(find("Update verified"));
    assertNull(find("Install verified"));
    // The staged APK must not be on disk after a refusal.
    assertFalse(new File(activity.getFilesDir(), "updates/lumadock-16.apk").exists());
  }

  private void installedSignedWithReleaseKey() throws Exception {
    PackageManager packages = activity.getPackageManager();
    // Replaces the signatures on the shadow's own package info, so the app's later reads see the
    // release certificate.
    shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
        new Signature[] { new Signature(UpdateRoutes.signingCertificate()) };
  }

  private List<PackageInstaller.SessionInfo> sessions() {
    // Installer sessions this app has opened.
    return activity.getPackageManager().getPackageInstaller().getMySessions();
  }
}
