// Part of the LumaDock panel stand-in: the speed-test routes, the quick connection check's 8 MiB
// download (NativeSettings) and the leased LibreSpeed run (NativeLibreSpeed): start, ping, download,
// upload and finish. Bytes are real and random, sized from the request within the lease's limits.
package panel;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

final class SpeedRoutes {
  private static final int MIB = 1024 * 1024;
  private static final int CHECK_BYTES = 8 * MIB;
  private static final int LEASE_SECONDS = 60;
  private static final long DOWNLOAD_LIMIT = 16L * MIB, UPLOAD_LIMIT = 8L * MIB;
  private static final int MAX_DOWNLOAD = 4 * MIB, MAX_UPLOAD = MIB;

  /** One LibreSpeed run: the token that started it, when it ends, and the bytes moved so far. */
  private static final class Lease {
    final String token;
    final long expires;
    long downloaded, uploaded;
    Lease(String token, long expires) { this.token = token; this.expires = expires; }
  }

  private SpeedRoutes() {}

  static void register(PanelServer server) {
    Map<String, Lease> leases = new ConcurrentHashMap<>();
    SecureRandom random = new SecureRandom();
    server.route("/api/speed-test/download", call -> {
      server.state.session(call);
      return bytes(CHECK_BYTES);
    });
    server.route("/api/speed-test/librespeed/", call -> {
      server.state.session(call);
      String route = call.path.substring("/api/speed-test/librespeed/".length());
      if (route.equals("start")) {
        if (!call.method.equals("POST")) throw new PanelServer.Failure(405, "Use POST.");
        leases.values().removeIf(lease -> lease.expires < System.currentTimeMillis());
        byte[] id = new byte[24];
        random.nextBytes(id);
        String leaseId = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        leases.put(leaseId, new Lease(call.token, System.currentTimeMillis() + LEASE_SECONDS * 1000L));
        return new JSONObject().put("leaseId", leaseId).put("expiresIn", LEASE_SECONDS)
            .put("downloadLimit", DOWNLOAD_LIMIT).put("uploadLimit", UPLOAD_LIMIT)
            .put("maxDownloadBytes", MAX_DOWNLOAD).put("maxUploadBytes", MAX_UPLOAD);
      }
      String leaseId = call.header("X-LumaDock-Speed-Test");
      Lease lease = leaseId == null ? null : leases.get(leaseId);
      if (lease == null || !lease.token.equals(call.token) || lease.expires < System.currentTimeMillis())
        throw new PanelServer.Failure(403, "The speed-test lease is unknown or has expired.");
      synchronized (lease) {
        switch (route) {
          case "ping":
            return new PanelServer.Reply(200, "application/octet-stream", new byte[0]);
          case "download": {
            int size;
            try { size = Integer.parseInt(call.q("ckSize")) * MIB; } catch (NumberFormatException error) { size = 0; }
            if (size <= 0 || size > MAX_DOWNLOAD) throw new PanelServer.Failure(400, "ckSize must be 1 to " + MAX_DOWNLOAD / MIB + " MiB.");
            if (lease.downloaded + size > DOWNLOAD_LIMIT) throw new PanelServer.Failure(429, "The lease's download limit is reached.");
            lease.downloaded += size;
            return bytes(size);
          }
          case "upload":
            if (!call.method.equals("POST")) throw new PanelServer.Failure(405, "Use POST.");
            if (call.raw.length == 0 || call.raw.length > MAX_UPLOAD) throw new PanelServer.Failure(413, "Upload chunks are 1 byte to 1 MiB.");
            if (lease.uploaded + call.raw.length > UPLOAD_LIMIT) throw new PanelServer.Failure(429, "The lease's upload limit is reached.");
            lease.uploaded += call.raw.length;
            return new JSONObject().put("received", call.raw.length).put("uploaded", lease.uploaded);
          case "finish":
            leases.remove(leaseId);
            return new JSONObject().put("leaseId", leaseId).put("downloaded", lease.downloaded).put("uploaded", lease.uploaded);
          default:
            throw new PanelServer.Failure(404, "Not found.");
        }
      }
    });
  }

  /** size random bytes, sent uncompressed with their exact length. */
  private static PanelServer.Reply bytes(int size) {
    byte[] data = new byte[size];
    ThreadLocalRandom.current().nextBytes(data);
    return new PanelServer.Reply(200, "application/octet-stream", data).header("Cache-Control", "no-store");
  }
}
