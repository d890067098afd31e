/*
 * Fetches, verifies, downloads and installs app updates. check verifies an ECDSA signature over
 * the raw release payload before parsing it, and returns a Release carrying that verified data.
 * download streams the APK into app storage, hashing as it goes, then checks its size, SHA-256 and
 * package through verifyPackage, deleting the file on any failure. install expects a file returned
 * by download. It copies the file into a PackageInstaller session and commits it with a
 * PendingIntent whose receiver starts the approval screen. Callers check hasInstallerPermission
 * first and call openPermission when it is false.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Signed app updates from the panel: a release is trusted only when its payload verifies against
 * the release public key, and its APK only when size, SHA-256, package, version and signing
 * certificate all match.
 */
final class UpdateManager {
    /** X.509 public key (EC P-256) whose private half signs the release payloads. */
    private static final String RELEASE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQlsFeZvMpdbNPdeGueXDOE2YzT+pCVob01awKUPOWzSQG+o/XkUCHTpntegzCB7NPAxiKJk037U9gzGxZQRP9Q==";
    /**
     * A single action string serves both the receiver's filter and the PendingIntent, so the two
     * match.
     */
    private static final String INSTALL_STATUS = "com.landevia.lumadock.INSTALL_STATUS";

    /**
     * Keeps the parsed JSON together with the exact bytes that were verified. The accessors use
     * opt*, so a missing field gives "" or 0 instead of throwing.
     */
    static final class Release {
        final JSONObject data; final byte[] payload, signature; final String channel;

        Release(JSONObject data, byte[] payload, byte[] signature, String channel) {
            this.data = data; this.payload = payload; this.signature = signature; this.channel = channel;
        }

        String name() { return data.optString("name"); }
        int code() { return data.optInt("versionCode"); }
        String notes() { return data.optString("notes"); }
    }

    private final Activity activity;
    private final ApiClient api;

    UpdateManager(Activity activity, ApiClient api) {
        this.activity = activity;
        this.api = api;
    }

    /**
     * A signature, network, JSON or Base64 problem ends in an exception, never a null Release.
     */
    Release check(String channel) throws Exception {
        JSONObject answer = api.get("/api/app/releases?channel=" + ApiClient.query(channel));
        byte[] payload = Base64.decode(answer.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(answer.getString("signature"), Base64.DEFAULT);
        // The signature is checked over the decoded payload bytes exactly as received, so any
        // change to the JSON text, even whitespace, fails verification.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(RELEASE_KEY, Base64.DEFAULT))));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("The release signature is not valid.");
        // Fields are read only from the verified payload, never from the unsigned outer answer.
        JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The channel is inside the signed bytes, so a beta release cannot be replayed as stable.
        if (!channel.equals(data.optString("channel"))) throw new SecurityException("The signed release is for another channel.");
        return new Release(data, payload, signature, channel);
    }

    File download(Release release, IntConsumer progress) throws Exception {
        JSONObject data = release.data;
        // getLong throws when size is missing, so a release without a signed size cannot be
        // downloaded.
        long size = data.getLong("size");
        File folder = new File(activity.getFilesDir(), "updates");
        // A failed mkdirs only counts as an error when the folder still does not exist.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Update storage is unavailable.");
        // One file per version code, so downloading the same release again overwrites it.
        File apk = new File(folder, "lumadock-" + release.code() + ".apk");
        // Same public-address and no-redirect rules as the panel client, with room for a large file.
        OkHttpClient http = api.http.newBuilder().callTimeout(15, TimeUnit.MINUTES).build();
        try (Response response = http.newCall(new Request.Builder().url(NetSecurity.https(data.getString("url"))).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("The update download failed (HTTP " + response.code() + ").");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // shown starts at -1 so the first chunk always reports. With a size of 10,000,000, a
            // first read of 65,536 bytes gives 6,553,600 / 10,000,000 = 0, so 0% is reported
            // first.
            long total = 0; int shown = -1;
            try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The check runs before the write, so bytes past the signed size never reach
                    // the file or the digest. It also means a size of 0 throws on the first byte,
                    // before the division below.
                    if (total > size) throw new SecurityException("The update is larger than its signed size.");
                    sha.update(buffer, 0, read); output.write(buffer, 0, read);
                    int percent = (int) (total * 100 / size);
                    // The callback runs on the downloading thread, at most once per whole percent,
                    // up to 101 times.
                    if (percent != shown) { shown = percent; progress.accept(percent); }
                }
            }
            // A stream that ends early is rejected here; an empty body only passes when the signed
            // size is 0.
            if (total != size) throw new SecurityException("The update is smaller than its signed size.");
            // hex rejects a digest that is not 64 characters. isEqual compares the full 32 bytes.
            if (!MessageDigest.isEqual(sha.digest(), hex(data.getString("sha256")))) throw new SecurityException("The update's SHA-256 does not match the signed release.");
            verifyPackage(apk, release.code());
            return apk;
        } catch (Exception error) {
            apk.delete();
            throw error;
        }
    }

    void verifyPackage(File apk, int code) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // GET_SIGNATURES reads the signers of the archive and of the installed app the same way (the
        // first signer when a key was rotated); the two sets must be equal.
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) throw new SecurityException("The update is not a LumaDock TV package.");
        // Compares the integer versionCode field with the signed code, so a valid APK of another
        // version is refused.
        if (archive.versionCode != code) throw new SecurityException("The update's version does not match the signed release.");
        Signature[] installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // Comparing as sets ignores order and duplicates. An archive with no signers is rejected
        // outright, even when the installed set is also empty.
        if (archive.signatures == null || archive.signatures.length == 0 || installed == null
                || !new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed)))) {
            throw new SecurityException("The update is not signed with this app's signing key.");
        }
    }

    boolean hasInstallerPermission() {
        // Before Android 8.0 this was a device-wide setting rather than a per-app permission, so
        // the check always passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    void openPermission() {
        // Opens the "install unknown apps" page for this package; the caller checks
        // hasInstallerPermission again afterwards.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
    }

    void install(File apk, Release release) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // The session is limited to this app's package name, and setSize tells the installer how
        // much space to reserve.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("lumadock-" + release.code() + ".apk", 0, apk.length())) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // fsync flushes the written bytes to disk before the stream closes and the session
                // is committed.
                session.fsync(output);
            }
            // Commit returns at once; the outcome arrives later as a broadcast to the receiver
            // registered in statusReceiver.
            session.commit(statusReceiver().getIntentSender());
        } catch (IOException | RuntimeException error) {
            installer.abandonSession(id);
            throw error;
        }
    }

    /** Android answers the session here: it shows the approval screen it asks for, then stops listening. */
    private PendingIntent statusReceiver() {
        // Registers on the application context, so the receiver outlives the activity while the
        // approval screen is showing.
        Context app = activity.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A missing status counts as a failure. Only pending-user-action carries an
                // approval intent, and starting it from a non-activity context needs NEW_TASK.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // Any other status, success or failure, is final, so the receiver unregisters
                    // itself.
                    app.unregisterReceiver(this);
                }
            }
        };
        IntentFilter filter = new IntentFilter(INSTALL_STATUS);
        // From Android 13, runtime receivers must state whether they are exported. The
        // PendingIntent is sent as this app, so it still reaches a not-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(receiver, filter);
        // setPackage makes the broadcast explicit to this app. FLAG_MUTABLE, required from Android
        // 12, lets the installer add its status extras. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent.
        return PendingIntent.getBroadcast(app, 0, new Intent(INSTALL_STATUS).setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Turns 64 hex characters into 32 bytes, two characters at a time: "ff" parses to 255, which
     * is stored as byte -1. Upper or lower case both work, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String value) {
        if (value.length() != 64) throw new SecurityException("The signed release has no valid SHA-256.");
        byte[] bytes = new byte[32];
        for (int index = 0; index < 32; index++) bytes[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        return bytes;
    }
}
