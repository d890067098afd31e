/*
 * Measures ping, jitter and download and upload speed against the panel's speed-test routes. run()
 * first posts to start to obtain a lease and byte limits, then calls measurePing, then transfer
 * for download and upload, and reports each stage to the Listener as a Snapshot. Every HTTP
 * exchange goes through request() and execute(), which register the live Call and Response so that
 * cancel() and the finally blocks can abort them; release() closes and unregisters them. Each
 * transfer runs four workers on the streams pool, which share an atomic byte reservation, while
 * the run thread polls their progress. An instance supports one run, because its stream pool is
 * shut down when run ends.
 */
package com.landevia.lumadock;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

final class NativeLibreSpeed {
  /**
   * Invoked only from the thread executing run(), never from transfer workers, and emit() stops
   * invoking it once cancel() has been called.
   */
  interface Listener { void update(Snapshot snapshot); }

  /**
   * Speeds are in Mbit/s and ping and jitter are in milliseconds; a value stays NaN until that
   * stage has produced one, and downloaded and uploaded are byte counts.
   */
  static final class Snapshot {
    final String phase;
    final int progress;
    final double download;
    final double upload;
    final double ping;
    final double jitter;
    final long downloaded;
    final long uploaded;
    final boolean capped;

    Snapshot(String phase, int progress, double download, double upload, double ping, double jitter,
        long downloaded, long uploaded, boolean capped) {
      this.phase = phase;
      this.progress = progress;
      this.download = download;
      this.upload = upload;
      this.ping = ping;
      this.jitter = jitter;
      this.downloaded = downloaded;
      this.uploaded = uploaded;
      this.capped = capped;
    }
  }

  /**
   * The limits sent by the start route are rejected if they exceed these ceilings.
   */
  private static final long MIB = 1024L * 1024L;
  private static final long MAX_DL = 128L * MIB;
  private static final long MAX_UL = 64L * MIB;
  /**
   * One daemon thread shared by all instances, so that call cancellation and the finish request
   * never block the thread that calls cancel() or run().
   */
  private static final ExecutorService CLEANUP =
      Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LumaDock-speed-cleanup");
        thread.setDaemon(true);
        return thread;
      });
  private final String origin;
  private final String bearer;
  /**
   * There are no redirects, retries or cookies, and every lookup passes through PUBLIC_DNS;
   * execute() shortens the 20 s call timeout for each call to the time that is left.
   */
  private final OkHttpClient http = new OkHttpClient.Builder()
      .dns(NetSecurity.PUBLIC_DNS)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .cookieJar(CookieJar.NO_COOKIES)
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .callTimeout(20, TimeUnit.SECONDS)
      .build();
  /**
   * Calls that are in flight, so that cancelCalls() can abort them; execute() adds each call, and
   * release() or a failing execute() removes it.
   */
  private final Set<Call> calls = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Identity map from each returned Response to its Call, which release() uses to drop the Call
   * from calls.
   */
  private final Map<Response, Call> responses = Collections.synchronizedMap(new IdentityHashMap<>());
  private final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Makes finishLease() send the finish request at most once, even when both cancel() and run()
   * queue it.
   */
  private final AtomicBoolean finalized = new AtomicBoolean();
  /**
   * Sized to match the four workers that each transfer submits.
   */
  private final ExecutorService streams = Executors.newFixedThreadPool(4, task -> {
    Thread thread = new Thread(task, "LumaDock-speed-stream");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Stays empty until start returns a valid id, and finishLease() does nothing while it is empty;
   * it is volatile because the cleanup thread reads it.
   */
  private volatile String lease = "";
  /**
   * An elapsedRealtime value in ms; it is 0 before run(), so check() throws if it is called before
   * a run starts.
   */
  private volatile long deadline;
  /**
   * These counters are written only by the thread running run(); the workers report through an
   * AtomicLong instead.
   */
  private long downloadLimit = MAX_DL, uploadLimit = MAX_UL, downloaded, uploaded;
  private int downloadChunk = 4 * 1024 * 1024, uploadChunk = 1024 * 1024;
  private boolean capped;
  private double dl = Double.NaN, ul = Double.NaN, ping = Double.NaN, jitter = Double.NaN;

  /**
   * The origin is normalized before the bearer is checked, so an invalid origin is reported before
   * a missing sign-in.
   */
  NativeLibreSpeed(String origin, String bearer) {
    this.origin = NetSecurity.panelOrigin(origin);
    this.bearer = bearer;
    if (bearer == null || bearer.isEmpty()) throw new IllegalArgumentException(
        "Sign in before testing the connection.");
  }

  /**
   * The flag is set at once so that check(), the worker loops and emit() stop; the blocking
   * network work then happens on CLEANUP.
   */
  void cancel() {
    cancelled.set(true);
    CLEANUP.execute(() -> {
      cancelCalls();
      finishLease();
    });
  }

  private void check() throws IOException {
    if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new IOException("Test cancelled.");
    if (SystemClock.elapsedRealtime() >= deadline) throw new IOException(
        "The test reached its time limit.");
  }

  /**
   * Only the five listed routes are allowed, and the built URL must keep the origin's scheme, host
   * and port. Identity encoding keeps the counted bytes equal to the bytes on the wire. The start
   * request is sent without the lease header.
   */
  private Request request(String route, String query, RequestBody body, boolean leased) {
    if (!Arrays.asList("start", "ping", "download", "upload", "finish").contains(route)) {
      throw new IllegalArgumentException("Unsupported speed-test route.");
    }
    String address = origin + "/api/speed-test/librespeed/" + route + (query.isEmpty() ? "" : "?" + query);
    HttpUrl parsed = NetSecurity.https(address);
    if (!NetSecurity.sameOrigin(parsed, NetSecurity.https(origin))) throw new SecurityException(
        "Speed-test origin changed.");
    Request.Builder builder = new Request.Builder().url(parsed)
        .header("Authorization", "Bearer " + bearer)
        .header("X-LumaDock-Client", "android")
        .header("Accept-Encoding", "identity")
        .header("Cache-Control", "no-store, no-cache");
    if (leased) builder.header("X-LumaDock-Speed-Test", lease);
    if (body != null) builder.post(body);
    return builder.build();
  }

  /**
   * The call timeout is the smaller of 20 s and the time left before the earlier deadline; for
   * example, with 3,500 ms left the call gets 3.5 s.
   */
  private Response execute(Request request, long phaseDeadline) throws IOException {
    check();
    long remaining = Math.min(deadline, phaseDeadline) - SystemClock.elapsedRealtime();
    if (remaining <= 0) throw new IOException("The test phase finished.");
    Call call = http.newCall(request);
    call.timeout().timeout(Math.min(20_000, remaining), TimeUnit.MILLISECONDS);
    calls.add(call);
    try {
      // A second check after registering the call catches a cancel() that ran before calls.add();
      // that cancel's cancelCalls() could not have seen this call.
      check();
      if (SystemClock.elapsedRealtime() >= phaseDeadline) throw new IOException("The test phase finished.");
      Response response = call.execute();
      // A non-2xx status or a missing body closes the response, and 401/403 and 429 are mapped to
      // their own messages.
      if (!response.isSuccessful() || response.body() == null) {
        int status = response.code();
        response.close();
        throw new IOException(status == 401 || status == 403 ? "Sign in again before running this test."
            : status == 429 ? "Test limit reached. Wait a minute before trying again."
            : "The LumaDock speed-test service is unavailable.");
      }
      // A compressed body would make the byte counts differ from the data actually transferred, so
      // any encoding other than identity fails the call.
      if (!"identity".equalsIgnoreCase(response.header("Content-Encoding", "identity"))) {
        response.close();
        throw new IOException("The service transformed measurement data.");
      }
      responses.put(response, call);
      return response;
    } catch (IOException | RuntimeException error) {
      call.cancel();
      calls.remove(call);
      throw error;
    }
  }

  /**
   * Accepts null so that finally blocks can call it even when execute() threw before returning a
   * response.
   */
  private void release(Response response) {
    if (response == null) return;
    try {
      response.close();
    } finally {
      Call call = responses.remove(response);
      if (call != null) calls.remove(call);
    }
  }

  private void cancelCalls() {
    for (Call call : new ArrayList<>(calls)) call.cancel();
  }

  /**
   * Posts an empty JSON object and parses the reply, which is read with a limit of 16,384 passed
   * to ApiClient.readBounded.
   */
  private JSONObject json(String route, boolean leased) throws Exception {
    Response response = null;
    try {
      response = execute(request(route, "", RequestBody.create("{}",
          MediaType.get("application/json")), leased), deadline);
      return new JSONObject(ApiClient.readBounded(response.body().byteStream(), 16_384));
    } finally {
      release(response);
    }
  }

  /**
   * The overall budget is 75 s, and it is cut further to the lease lifetime minus 5 s; for
   * example, with expiresIn 60 the deadline becomes now plus 55,000 ms.
   */
  Snapshot run(Listener listener) throws Exception {
    deadline = SystemClock.elapsedRealtime() + 75_000;
    try {
      emit(listener, "Starting secure test", 0);
      JSONObject start = json("start", false);
      String leaseId = start.optString("leaseId");
      if (!leaseId.matches("[A-Za-z0-9_-]{16,256}")) throw new IOException(
          "The speed-test lease is invalid.");
      lease = leaseId;
      int leaseSeconds = start.optInt("expiresIn", 0);
      if (leaseSeconds < 30 || leaseSeconds > 90) throw new IOException(
          "The speed-test lease has an invalid lifetime.");
      deadline = Math.min(deadline, SystemClock.elapsedRealtime() + leaseSeconds * 1000L - 5_000);
      downloadLimit = bounded(start, "downloadLimit", MAX_DL);
      uploadLimit = bounded(start, "uploadLimit", MAX_UL);
      downloadChunk = (int) bounded(start, "maxDownloadBytes", 4 * MIB);
      uploadChunk = (int) bounded(start, "maxUploadBytes", MIB);
      // The caps and the download chunk must be whole MiB and the upload chunk exactly 1 MiB; for
      // example, a downloadLimit of 100,000,000 bytes is rejected. Whole-MiB sizes keep
      // download()'s ckSize division exact.
      if (downloadChunk % MIB != 0 || downloadLimit % MIB != 0 || uploadChunk != MIB
          || uploadLimit % MIB != 0) {
        throw new IOException("The speed-test byte limits are unsupported.");
      }
      check();
      measurePing(listener);
      dl = transfer(false, listener);
      ul = transfer(true, listener);
      emit(listener, capped ? "Complete · data limit reached" : "Complete", 100);
      return snapshot(capped ? "Complete · data limit reached" : "Complete", 100);
    } finally {
      streams.shutdownNow();
      cancelCalls();
      CLEANUP.execute(this::finishLease);
    }
  }

  /**
   * A key that is missing, zero, negative or above max throws, so every limit ends up in the range
   * 1..max.
   */
  private static long bounded(JSONObject json, String key, long max) throws IOException {
    long value = json.optLong(key, 0);
    if (value <= 0 || value > max) throw new IOException(
        "The speed-test service returned unsafe byte limits.");
    return value;
  }

  /**
   * Sends 11 requests that must return empty bodies and discards the first timing. Ping is the
   * median of the rest, and jitter is the mean absolute difference between consecutive samples.
   */
  private void measurePing(Listener listener) throws Exception {
    List<Double> samples = new ArrayList<>();
    for (int index = 0; index < 11; index++) {
      check();
      long start = SystemClock.elapsedRealtimeNanos();
      Response response = null;
      try {
        response = execute(request("ping", "r=" + System.nanoTime(), null, true), deadline);
        if (response.body().byteStream().read() != -1) throw new IOException(
            "The ping response must be empty.");
      } finally {
        release(response);
      }
      double milliseconds = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0;
      if (index > 0) samples.add(milliseconds);
      // For samples 20, 24 and 22 ms, the sorted list is 20, 22, 24, so ping is 22 and jitter is
      // (4 + 2) / 2 = 3.
      if (!samples.isEmpty()) {
        List<Double> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        ping = sorted.size() % 2 == 0
            ? (sorted.get(middle - 1) + sorted.get(middle)) / 2 : sorted.get(middle);
        double total = 0;
        for (int sample = 1; sample < samples.size(); sample++) {
          total += Math.abs(samples.get(sample) - samples.get(sample - 1));
        }
        jitter = samples.size() > 1 ? total / (samples.size() - 1) : 0;
      }
      // Progress rises from 0 to 20 during the ping stage.
      emit(listener, "Ping and jitter", Math.min(20, index * 2));
    }
  }

  /**
   * Runs for at most 10 s, and never past the overall deadline. The workers reserve chunks with a
   * CAS on requested, so the reservations never exceed cap; for a 10 MiB cap and 4 MiB chunks they
   * reserve 4, 4 and 2 MiB and then return.
   */
  private double transfer(boolean upload, Listener listener) throws Exception {
    check();
    long started = SystemClock.elapsedRealtime();
    long phaseDeadline = Math.min(deadline, started + 10_000);
    long cap = upload ? uploadLimit : downloadLimit;
    int chunk = upload ? uploadChunk : downloadChunk;
    AtomicLong requested = new AtomicLong();
    AtomicLong transferredAtomic = new AtomicLong();
    AtomicBoolean stop = new AtomicBoolean();
    CountDownLatch latch = new CountDownLatch(4);
    AtomicReference<IOException> failure = new AtomicReference<>();
    // One random buffer is reused for every upload request, and its length equals uploadChunk,
    // which is never smaller than size.
    byte[] payload = upload ? new byte[chunk] : null;
    if (payload != null) new SecureRandom().nextBytes(payload);
    List<Future<?>> tasks = new ArrayList<>();
    for (int task = 0; task < 4; task++) {
      tasks.add(streams.submit(() -> {
        try {
          while (!stop.get() && !cancelled.get()
              && SystemClock.elapsedRealtime() < phaseDeadline) {
            long current = requested.get();
            if (current >= cap) return;
            int size = (int) Math.min(chunk, cap - current);
            if (!requested.compareAndSet(current, current + size)) continue;
            if (upload) upload(payload, size, transferredAtomic, phaseDeadline);
            else download(size, transferredAtomic, phaseDeadline);
          }
        } catch (IOException error) {
          // Errors that arrive after a stop, after a cancel, or within 100 ms of the phase end
          // come from aborted calls, so they are ignored instead of failing the test.
          if (!stop.get() && !cancelled.get() && SystemClock.elapsedRealtime() < phaseDeadline - 100) {
            failure.compareAndSet(null, error);
          }
        } finally {
          latch.countDown();
        }
      }));
    }
    try {
      while (true) {
        check();
        boolean finished = true;
        for (Future<?> task : tasks) finished &= task.isDone();
        if (finished || SystemClock.elapsedRealtime() >= phaseDeadline) break;
        if (failure.get() != null) throw failure.get();
        long amount = transferredAtomic.get();
        if (upload) uploaded = amount; else downloaded = amount;
        // Bytes times 8 divided by ms gives kbit/s, and dividing by 1000 gives Mbit/s; for
        // example, 52,428,800 bytes in 10,000 ms gives about 41.9 Mbit/s.
        double speed = amount * 8.0 / Math.max(1, SystemClock.elapsedRealtime() - started) / 1000.0;
        if (upload) ul = speed; else dl = speed;
        // Progress spans 20–60 for download and 60–100 for upload and follows elapsed time or
        // bytes, whichever is further; for example, 5 s in with 32 of 128 MiB gives max(0.5,
        // 0.25), so download shows 40.
        emit(listener, upload ? "Uploading" : "Downloading",
            (upload ? 60 : 20) + (int) (40 * Math.max((SystemClock.elapsedRealtime() - started) / 10_000.0,
                amount / (double) cap)));
        Thread.sleep(150);
      }
    } finally {
      // Interrupting the tasks alone would not end a blocked network read, so the open calls are
      // also cancelled. The latch then confirms that all four workers exited within 1.5 s.
      stop.set(true);
      for (Future<?> task : tasks) task.cancel(true);
      cancelCalls();
      if (!latch.await(1_500, TimeUnit.MILLISECONDS)) {
        throw new IOException("A transfer did not stop promptly.");
      }
    }
    long amount = transferredAtomic.get();
    if (upload) uploaded = amount; else downloaded = amount;
    if (failure.get() != null) throw failure.get();
    // A phase that moved no bytes counts as a failure, while reaching the cap marks the whole
    // result as capped.
    if (amount == 0) throw new IOException("The test transferred no measurement data.");
    if (amount >= cap) capped = true;
    double speed = amount * 8.0 / Math.max(1, SystemClock.elapsedRealtime() - started) / 1000.0;
    if (upload) ul = speed; else dl = speed;
    emit(listener, upload ? "Upload complete" : "Download complete", upload ? 100 : 60);
    return speed;
  }

  /**
   * size is always a whole number of MiB, so ckSize is exact. The response must be octet-stream
   * with a Content-Length exactly equal to size. Bytes are added to total as they are read, so
   * progress moves during a chunk.
   */
  private void download(int size, AtomicLong total, long phaseDeadline) throws IOException {
    Response response = null;
    try {
      response = execute(request("download", "ckSize=" + (size / MIB) + "&r=" + System.nanoTime(),
          null, true), phaseDeadline);
      if (!response.header("Content-Type", "").toLowerCase(Locale.ROOT)
          .startsWith("application/octet-stream") || response.body().contentLength() != size) {
        throw new IOException("The download payload has an invalid size or type.");
      }
      byte[] buffer = new byte[32 * 1024];
      long received = 0;
      try (InputStream input = response.body().byteStream()) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          received += read;
          if (received > size) throw new IOException("The download exceeded its byte limit.");
          total.addAndGet(read);
        }
      }
      if (received != size) throw new IOException("The download was incomplete.");
    } finally {
      release(response);
    }
  }

  /**
   * The server's acknowledgement is read with a 1,024 limit, and size is added to total only after
   * the server has acknowledged the chunk, so uploaded grows in whole-chunk steps.
   */
  private void upload(byte[] payload, int size, AtomicLong total, long phaseDeadline) throws IOException {
    RequestBody body = new RequestBody() {
      @Override public MediaType contentType() { return MediaType.get("application/octet-stream"); }
      @Override public long contentLength() { return size; }
      @Override public void writeTo(BufferedSink sink) throws IOException {
        // Writes in 16 KiB slices and checks between slices, so a cancel or the deadline stops the
        // body partway through.
        for (int offset = 0; offset < size; offset += 16 * 1024) {
          check();
          sink.write(payload, offset, Math.min(16 * 1024, size - offset));
        }
      }
    };
    Response response = null;
    try {
      response = execute(request("upload", "r=" + System.nanoTime(), body, true), phaseDeadline);
      if (ApiClient.readBounded(response.body().byteStream(), 1_024).getBytes(StandardCharsets.UTF_8).length > 1_024) {
        throw new IOException("The upload acknowledgement exceeded its limit.");
      }
      total.addAndGet(size);
    } finally {
      release(response);
    }
  }

  /**
   * Progress is clamped to 0–100, because transfer's formula can overshoot when the bytes or the
   * time run past the cap.
   */
  private Snapshot snapshot(String phase, int progress) {
    return new Snapshot(phase, Math.max(0, Math.min(100, progress)), dl, ul, ping, jitter,
        downloaded, uploaded, capped);
  }

  private void emit(Listener listener, String phase, int progress) {
    if (!cancelled.get() && listener != null) listener.update(snapshot(phase, progress));
  }

  /**
   * Sent directly, not through execute(), so that it still runs after cancellation, when check()
   * would throw. Any failure is ignored. Pooled connections are evicted afterwards.
   */
  private void finishLease() {
    if (lease.isEmpty() || !finalized.compareAndSet(false, true)) return;
    try {
      Call call = http.newCall(request("finish", "", RequestBody.create("{}",
          MediaType.get("application/json")), true));
      call.timeout().timeout(5, TimeUnit.SECONDS);
      Response response = call.execute();
      if (response != null) response.close();
    } catch (Exception ignored) {
    } finally {
      http.connectionPool().evictAll();
    }
  }
}
