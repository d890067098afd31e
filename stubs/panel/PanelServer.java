// Stand-in for the LumaDock panel (the viewer's HTTPS JSON API), which can't be had here: a real
// HTTPS server on panel.lumadock.test:8443 that keeps its state in memory, seeded from seed.json,
// and computes every answer from the request.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PanelServer {
  public static final String HOST = "panel.lumadock.test";
  public static final int PORT = 8443;
  public static final String ORIGIN = "https://" + HOST + ":" + PORT;

  /** One request as a route sees it. */
  public static final class Call {
    public final String method, path;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final byte[] raw;
    public final JSONObject body;
    public final String token;
    final HttpExchange exchange;

    Call(HttpExchange exchange) throws Exception {
      this.exchange = exchange;
      method = exchange.getRequestMethod();
      path = exchange.getRequestURI().getRawPath();
      String text = exchange.getRequestURI().getRawQuery();
      if (text != null) for (String pair : text.split("&")) {
        if (pair.isEmpty()) continue;
        int at = pair.indexOf('=');
        query.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
      }
      try (InputStream input = exchange.getRequestBody()) { raw = input.readAllBytes(); }
      String content = new String(raw, StandardCharsets.UTF_8).trim();
      body = content.startsWith("{") ? new JSONObject(content) : new JSONObject();
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    public String q(String name) { String value = query.get(name); return value == null ? "" : value; }
    public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
  }

  /** A reply other than a plain 200 JSON object. */
  public static final class Reply {
    final int status; final String type; final byte[] bytes; final Map<String, String> headers = new LinkedHashMap<>();
    public Reply(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    public static Reply json(int status, JSONObject body) {
      return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
    public static Reply error(int status, String message) {
      try { return json(status, new JSONObject().put("error", message)); }
      catch (JSONException error) { throw new IllegalStateException(error); }
    }
    public Reply header(String name, String value) { headers.put(name, value); return this; }
  }

  /** Thrown by a route to answer with an error status and message. */
  public static final class Failure extends RuntimeException {
    final int status;
    public Failure(int status, String message) { super(message); this.status = status; }
  }

  /** A route answers a JSONObject (200 JSON), a Reply, or throws Failure. */
  public interface Route { Object answer(Call call) throws Exception; }

  private static PanelServer running;

  public final PanelState state;
  private final Map<String, Route> routes = new LinkedHashMap<>();
  private final HttpsServer server;

  /** Starts the stand-in once per JVM; later calls return the running one. */
  public static synchronized PanelServer start() throws Exception {
    if (running == null) running = new PanelServer();
    return running;
  }

  private PanelServer() throws Exception {
    state = new PanelState(new JSONObject(Files.readString(Path.of("stubs/panel/seed.json"))));
    // The wrapper that starts the JVM makes the certificate for HOST and names its key store.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("panel.keystore.password", "lumadock").toCharArray();
    try (FileInputStream input = new FileInputStream(System.getProperty("panel.keystore"))) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newFixedThreadPool(8, task -> { Thread t = new Thread(task, "panel"); t.setDaemon(true); return t; }));
    server.createContext("/", this::handle);
    Routes.register(this);
    server.start();
  }

  /** Adds a route for an exact path, or for every path under a prefix ending in "/". */
  public void route(String path, Route route) { routes.put(path, route); }

  private void handle(HttpExchange exchange) {
    Reply reply;
    try {
      Call call = new Call(exchange);
      Route route = routes.get(call.path);
      if (route == null) for (Map.Entry<String, Route> entry : routes.entrySet()) {
        if (entry.getKey().endsWith("/") && call.path.startsWith(entry.getKey())) { route = entry.getValue(); break; }
      }
      Object answer = route == null ? Reply.error(404, "Not found.") : route.answer(call);
      reply = answer instanceof Reply ? (Reply) answer : Reply.json(200, (JSONObject) answer);
    } catch (Failure failure) {
      reply = Reply.error(failure.status, failure.getMessage());
    } catch (Throwable error) {
      reply = Reply.error(500, "Panel error: " + error);
    }
    try (OutputStream output = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
      exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
      output.write(reply.bytes);
    } catch (Exception ignored) {
      // The client went away.
    }
  }

  static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }
}
