// Part of the LumaDock panel stand-in: the app-update routes UpdateManager calls. The newest release
// of a channel is signed at request time with the release key in stubs/update/release.p12 (alias
// "feed"); its APK is a real package archive, built on first use with aapt from a manifest carrying
// the release's versionCode and signed by apksigner with that key store's "apk" key.
package panel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateRoutes {
  private static final Path KEYS = Path.of("stubs/update/release.p12");
  private static final String PASSWORD = "lumadock", PACKAGE = "com.landevia.lumadock", APK_PATH = "/media/updates/";
  private static final Map<Integer, byte[]> apks = new HashMap<>();
  private static final AtomicBoolean tamperRelease = new AtomicBoolean(), tamperDownload = new AtomicBoolean();

  private UpdateRoutes() {}

  static void register(PanelServer server) {
    // GET /api/app/releases?channel=stable|beta -> {payload, signature}: Base64 of the signed JSON bytes
    // {channel, versionCode, versionName, name, notes, packageName, size, sha256, url} and of their
    // SHA256withECDSA signature.
    server.route("/api/app/releases", call -> {
      server.state.session(call);
      JSONObject release = newest(server, call.q("channel"));
      byte[] apk = apk(release);
      int code = release.getInt("versionCode");
      JSONObject data = new JSONObject(release.toString()).put("packageName", PACKAGE).put("size", apk.length)
          .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))).put("url", PanelServer.ORIGIN + APK_PATH + "lumadock-" + code + ".apk");
      byte[] payload = data.toString().getBytes(StandardCharsets.UTF_8);
      Signature signer = Signature.getInstance("SHA256withECDSA");
      signer.initSign((PrivateKey) keys().getKey("feed", PASSWORD.toCharArray()));
      signer.update(payload);
      byte[] signature = signer.sign();
      if (tamperRelease.getAndSet(false)) payload = data.put("size", apk.length + 1).toString().getBytes(StandardCharsets.UTF_8);
      return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload)).put("signature", Base64.getEncoder().encodeToString(signature));
    });
    // GET /media/updates/lumadock-<versionCode>.apk -> the APK bytes.
    server.route(APK_PATH, call -> {
      String name = call.path.substring(APK_PATH.length());
      JSONArray releases = server.state.seed.getJSONArray("releases");
      for (int i = 0; i < releases.length(); i++) {
        JSONObject release = releases.getJSONObject(i);
        if (!name.equals("lumadock-" + release.getInt("versionCode") + ".apk")) continue;
        byte[] bytes = apk(release).clone();
        if (tamperDownload.getAndSet(false)) bytes[bytes.length / 2] ^= 1;
        return new PanelServer.Reply(200, "application/vnd.android.package-archive", bytes);
      }
      throw new PanelServer.Failure(404, "No such update package.");
    });
  }

  /** Test hook: the next release answer carries a payload changed after signing. */
  public static void tamperNextRelease() { tamperRelease.set(true); }

  /** Test hook: the next APK download has one byte flipped (same size, other SHA-256). */
  public static void tamperNextDownload() { tamperDownload.set(true); }

  /** Test hook: the DER certificate the served APKs are signed with, to give the installed app. */
  public static byte[] signingCertificate() throws Exception { return keys().getCertificate("apk").getEncoded(); }

  private static JSONObject newest(PanelServer server, String channel) throws Exception {
    JSONArray releases = server.state.seed.getJSONArray("releases");
    JSONObject newest = null;
    for (int i = 0; i < releases.length(); i++) {
      JSONObject release = releases.getJSONObject(i);
      if (release.getString("channel").equals(channel) && (newest == null || release.getInt("versionCode") > newest.getInt("versionCode"))) newest = release;
    }
    if (newest == null) throw new PanelServer.Failure(404, "No " + channel + " release is published.");
    return newest;
  }

  private static synchronized byte[] apk(JSONObject release) throws Exception {
    int code = release.getInt("versionCode");
    byte[] bytes = apks.get(code);
    if (bytes != null) return bytes;
    Path folder = Files.createDirectories(Path.of("target/panel-updates/" + code));
    Path manifest = folder.resolve("AndroidManifest.xml"), unsigned = folder.resolve("unsigned.apk"), signed = folder.resolve("lumadock.apk");
    Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE
        + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + release.getString("versionName") + "\">"
        + "<uses-sdk android:minSdkVersion=\"23\" android:targetSdkVersion=\"34\"/><application android:label=\"LumaDock TV\"/></manifest>\n");
    run("aapt", "package", "-f", "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.toString());
    run("apksigner", "sign", "--ks", KEYS.toString(), "--ks-pass", "pass:" + PASSWORD, "--ks-key-alias", "apk",
        "--v4-signing-enabled", "false", "--out", signed.toString(), unsigned.toString());
    bytes = Files.readAllBytes(signed);
    apks.put(code, bytes);
    return bytes;
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) throw new IOException(command[0] + " failed: " + output);
  }

  private static KeyStore keys() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (var input = Files.newInputStream(KEYS)) { keys.load(input, PASSWORD.toCharArray()); }
    return keys;
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format("%02x", b));
    return text.toString();
  }
}
