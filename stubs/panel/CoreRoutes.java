// Part of the LumaDock panel stand-in: /health, sign-in and pairing, the session (me, sources,
// profiles), catalogue and search, favourites, progress, playback (/api/play and the tones it
// serves under /media/stream/), visibility, channel quality, content refresh and the generated
// /media/artwork/ PNGs.
package panel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panel.PanelServer.Call;
import panel.PanelServer.Failure;
import panel.PanelServer.Reply;

final class CoreRoutes {
  static final int PAGE_SIZE = 20;
  static final List<String> KINDS = List.of("live", "movies", "series"), QUALITIES = List.of("SD", "HD", "FHD", "UHD", "UNKNOWN");
  static final String[] STAGES = {"live", "movies", "series", "epg"};

  private CoreRoutes() {}

  static void register(PanelServer server) {
    PanelState state = server.state;
    route(server, "/health", call -> new JSONObject().put("ok", true).put("name", "LumaDock panel")
        .put("version", state.seed.getString("version")).put("time", System.currentTimeMillis() / 1000)
        .put("capabilities", new JSONObject().put("guideTimeline", true).put("refreshContent", true).put("pairing", true)));

    // ---- sign-in and pairing ----
    route(server, "/api/auth/providers", call -> {
      JSONArray out = new JSONArray(), providers = state.seed.getJSONArray("providers");
      for (int i = 0; i < providers.length(); i++) {
        JSONObject provider = providers.getJSONObject(i);
        out.put(new JSONObject().put("id", provider.getString("id")).put("name", provider.getString("name")).put("description", provider.optString("description")));
      }
      return new JSONObject().put("providers", out);
    });
    route(server, "/api/auth/login", call -> {
      post(call);
      String username = call.body.optString("username").trim(), password = call.body.optString("password");
      if (username.isEmpty() || password.isEmpty()) throw new Failure(400, "Enter your username and password.");
      if (state.throttled(username, false)) throw new Failure(429, "Too many attempts. Wait a minute, then try again.");
      JSONObject account = state.account(username);
      if (account == null || !password.equals(account.optString("password", null))) {
        state.throttled(username, true);
        throw new Failure(401, "Those details were not accepted.");
      }
      return signedIn(state, account, call.body.optString("deviceName", "LumaDock TV"));
    });
    route(server, "/api/auth/provider-login", call -> {
      post(call);
      String providerId = call.body.optString("providerId"), username = call.body.optString("username").trim(), password = call.body.optString("password");
      JSONObject provider = find(state.seed.getJSONArray("providers"), "id", providerId);
      if (provider == null) throw new Failure(404, "That provider is not available.");
      if (username.isEmpty() || password.isEmpty()) throw new Failure(400, "Enter your username and password.");
      if (state.throttled(providerId + "/" + username, false)) throw new Failure(429, "Too many attempts. Wait a minute, then try again.");
      JSONObject viewer = find(provider.getJSONArray("viewers"), "username", username), account = state.account(username);
      if (viewer == null || !viewer.getString("password").equals(password) || account == null || !providerId.equals(account.optString("provider"))) {
        state.throttled(providerId + "/" + username, true);
        throw new Failure(401, "The provider did not accept those details.");
      }
      JSONObject source = find(state.seed.getJSONArray("sources"), "provider", providerId);
      return signedIn(state, account, call.body.optString("deviceName", "LumaDock TV")).put("sourceId", source == null ? "" : source.getString("id"));
    });
    route(server, "/api/auth/logout", call -> {
      post(call);
      JSONObject session = state.session(call);
      state.sessions.remove(session.getString("token"));
      return new JSONObject().put("ok", true);
    });
    route(server, "/api/pair/start", call -> {
      post(call);
      String device = call.body.optString("deviceName", "LumaDock TV").trim();
      JSONObject pair = state.startPairing(device.isEmpty() ? "LumaDock TV" : device.substring(0, Math.min(80, device.length())));
      return new JSONObject().put("pairId", pair.getString("pairId")).put("pairingToken", pair.getString("pairingToken"))
          .put("code", pair.getString("code")).put("expiresAt", pair.getLong("expiresAtMs") / 1000).put("interval", 2500);
    });
    route(server, "/api/pair/poll", call -> {
      post(call);
      JSONObject pair = state.pairings.get(call.body.optString("pairId"));
      if (pair == null) throw new Failure(404, "That pairing request was not found.");
      if (!pair.getString("pairingToken").equals(call.body.optString("pairingToken"))) throw new Failure(403, "That pairing request does not match.");
      if (pair.has("accountId")) {
        state.pairings.remove(pair.getString("pairId"));
        return signedIn(state, find(state.seed.getJSONArray("accounts"), "id", pair.getString("accountId")), pair.getString("deviceName")).put("status", "approved");
      }
      if (pair.getLong("expiresAtMs") <= System.currentTimeMillis()) {
        state.pairings.remove(pair.getString("pairId"));
        return new JSONObject().put("status", "expired");
      }
      return new JSONObject().put("status", "pending").put("expiresAt", pair.getLong("expiresAtMs") / 1000);
    });

    // ---- the session ----
    route(server, "/api/me", call -> {
      JSONObject session = state.session(call);
      return new JSONObject().put("user", user(find(state.seed.getJSONArray("accounts"), "id", session.getString("accountId"))))
          .put("device", session.optString("device"));
    });
    route(server, "/api/sources", call -> new JSONObject().put("sources", state.sources(state.session(call))));
    route(server, "/api/profiles", call -> {
      state.session(call);
      if (call.method.equals("GET")) return new JSONObject().put("profiles", new JSONArray(state.profiles.toString()));
      post(call);
      String name = call.body.optString("name").trim();
      if (name.isEmpty()) throw new Failure(400, "Enter a profile name.");
      if (name.length() > 40) throw new Failure(400, "Profile names can have up to 40 characters.");
      for (int i = 0; i < state.profiles.length(); i++) {
        if (state.profiles.getJSONObject(i).getString("name").equalsIgnoreCase(name)) throw new Failure(409, "A profile with that name already exists.");
      }
      JSONObject profile = new JSONObject().put("id", "prof-" + state.token(6)).put("name", name).put("kids", call.body.optBoolean("kids"));
      state.profiles.put(profile);
      return Reply.json(201, new JSONObject().put("ok", true).put("profile", profile));
    });

    // ---- catalogue and search ----
    route(server, "/api/catalog", call -> {
      String[] scope = scope(state, call);
      String kind = call.q("kind"), category = call.q("category"), group = call.q("group");
      boolean episodes = kind.equals("episodes");
      if (!episodes && !KINDS.contains(kind)) throw new Failure(400, "Unknown catalogue kind.");
      List<JSONObject> visible = new ArrayList<>(), matching = new ArrayList<>();
      JSONArray items = state.items(scope[0], kind, scope[1]);
      if (episodes && state.item(scope[0], "series", call.q("seriesId")) == null) throw new Failure(404, "That series was not found.");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        if (!episodes || item.getString("seriesId").equals(call.q("seriesId"))) visible.add(item);
      }
      for (JSONObject item : visible) {
        if (!matches(item, call.q("q"), call.q("letter"))) continue;
        if (!category.isEmpty() && !category.equals(episodes ? "season-" + item.getInt("seasonNumber") : item.getString("category"))) continue;
        if (!group.isEmpty() && !group.equals(item.optString("group"))) continue;
        matching.add(item);
      }
      if (call.q("sort").equals("title")) matching.sort((a, b) -> title(a).compareToIgnoreCase(title(b)));
      JSONObject reply = page(call, matching).put("kind", kind).put("sourceId", scope[0]).put("profileId", scope[1]);
      // Categories and groups describe everything visible of this kind, whatever the filters.
      Map<String, JSONObject> categories = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
      if (episodes) for (JSONObject item : visible) {
        String season = "season-" + item.getInt("seasonNumber");
        if (!categories.containsKey(season)) categories.put(season, new JSONObject().put("id", season).put("name", "Season " + item.getInt("seasonNumber")).put("count", 0));
        bump(categories.get(season), "count");
      } else for (JSONObject c : state.categories) {
        if (!c.getString("sourceId").equals(scope[0]) || !c.getString("kind").equals(kind)) continue;
        JSONObject entry = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("group", c.getString("group")).put("count", 0);
        for (JSONObject item : visible) if (item.getString("category").equals(c.getString("id"))) bump(entry, "count");
        if (entry.getInt("count") == 0) continue;
        categories.put(c.getString("id"), entry);
        JSONObject box = groups.get(c.getString("group"));
        if (box == null) groups.put(c.getString("group"), box = new JSONObject().put("id", c.getString("group")).put("name", c.getString("group"))
            .put("count", 0).put("categories", new JSONArray()).put("preview", new JSONArray()));
        box.put("count", box.getInt("count") + entry.getInt("count")).getJSONArray("categories").put(c.getString("id"));
        for (JSONObject item : visible) {
          if (item.getString("category").equals(c.getString("id")) && box.getJSONArray("preview").length() < 3) box.getJSONArray("preview").put(title(item));
        }
      }
      return reply.put("categories", new JSONArray(categories.values())).put("groups", new JSONArray(groups.values()));
    });
    route(server, "/api/search", call -> {
      JSONObject session = state.session(call);
      String profileId = call.q("profileId"), q = call.q("q").trim(), letter = call.q("letter"), kind = call.q("kind");
      state.profile(profileId);
      if (q.length() < 2 && !letter.matches("[A-Z#]")) throw new Failure(400, "Enter at least two characters, or choose a letter.");
      if (!kind.isEmpty() && !KINDS.contains(kind)) throw new Failure(400, "Unknown catalogue kind.");
      JSONArray sources = call.q("sourceId").isEmpty() ? state.sources(session) : new JSONArray().put(state.source(session, call.q("sourceId")));
      List<JSONObject> found = new ArrayList<>();
      int searched = 0;
      for (int s = 0; s < sources.length(); s++) {
        JSONObject source = sources.getJSONObject(s);
        if (!source.optBoolean("enabled", true)) continue;
        searched++;
        for (String each : KINDS) {
          if (!kind.isEmpty() && !kind.equals(each)) continue;
          JSONArray items = state.items(source.getString("id"), each, profileId);
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (matches(item, q, letter)) found.add(item.put("sourceName", source.getString("name")));
          }
        }
      }
      found.sort((a, b) -> title(a).compareToIgnoreCase(title(b)));
      return page(call, found).put("sourceCount", searched).put("errors", new JSONArray()).put("query", q);
    });

    // ---- favourites and progress ----
    route(server, "/api/favourites", call -> {
      String[] scope = scope(state, call);
      Map<String, JSONObject> saved = state.favourites(scope[0], scope[1]);
      if (call.method.equals("GET")) return new JSONObject().put("items", saved(state, scope, saved, false));
      post(call);
      JSONObject item = target(state, call, scope[0], List.of("live", "movies", "series", "episodes"));
      String key = item.getString("kind") + "/" + item.getString("id");
      boolean favourite = call.body.optBoolean("favourite", true);
      saved.remove(key);
      if (favourite) saved.put(key, new JSONObject().put("kind", item.getString("kind")).put("id", item.getString("id")).put("savedAt", System.currentTimeMillis() / 1000));
      return new JSONObject().put("ok", true).put("favourite", favourite).put("itemId", item.getString("id")).put("kind", item.getString("kind"));
    });
    route(server, "/api/progress", call -> {
      String[] scope = scope(state, call);
      Map<String, JSONObject> saved = state.progress(scope[0], scope[1]);
      if (call.method.equals("GET")) return new JSONObject().put("items", saved(state, scope, saved, true));
      post(call);
      JSONObject item = target(state, call, scope[0], List.of("movies", "episodes"));
      long position = call.body.optLong("positionMs", -1), duration = call.body.optLong("durationMs");
      if (position < 0) throw new Failure(400, "The position is not valid.");
      if (duration <= 0) duration = item.optLong("durationMs");
      String key = item.getString("kind") + "/" + item.getString("id");
      saved.remove(key);
      saved.put(key, new JSONObject().put("kind", item.getString("kind")).put("id", item.getString("id")).put("positionMs", Math.min(position, duration))
          .put("durationMs", duration).put("updatedAt", System.currentTimeMillis() / 1000));
      return new JSONObject().put("ok", true).put("positionMs", Math.min(position, duration)).put("durationMs", duration).put("finished", finished(saved.get(key)));
    });

    // ---- playback ----
    route(server, "/api/play", call -> {
      String[] scope = scope(state, call);
      String kind = call.q("kind"), id = call.q("itemId");
      if (kind.equals("series")) throw new Failure(400, "Choose an episode to play.");
      JSONObject item = KINDS.contains(kind) || kind.equals("episodes") ? state.item(scope[0], kind, id) : null;
      if (item == null || kind.equals("episodes") && !call.q("seriesId").isEmpty() && !call.q("seriesId").equals(item.getString("seriesId"))) {
        throw new Failure(404, "That title is not available.");
      }
      boolean live = kind.equals("live");
      JSONObject record = state.progress(scope[0], scope[1]).get(kind + "/" + id);
      String token = state.token(16);
      state.streams.put(token, new JSONObject().put("session", state.session(call).getString("token")).put("sourceId", scope[0]).put("kind", kind).put("id", id));
      return new JSONObject().put("url", PanelServer.ORIGIN + "/media/stream/" + token + ".wav").put("mimeType", "audio/wav").put("live", live)
          .put("itemId", id).put("kind", kind).put("sourceId", scope[0]).put("title", title(item)).put("logo", item.getString("logo"))
          .put("seriesTitle", item.optString("seriesTitle")).put("episodeTitle", item.optString("episodeTitle"))
          .put("seasonNumber", item.optInt("seasonNumber", -1)).put("episodeNumber", item.optInt("episodeNumber", -1))
          .put("seriesPoster", item.optString("seriesPoster")).put("durationMs", item.optLong("durationMs"))
          .put("resumeMs", live || record == null || finished(record) ? 0 : record.getLong("positionMs"))
          .put("headers", new JSONObject()).put("allowHttpStreams", state.allowHttpStreams);
    });
    route(server, "/media/stream/", call -> {
      String name = call.path.substring("/media/stream/".length());
      JSONObject stream = name.endsWith(".wav") ? state.streams.get(name.substring(0, name.length() - 4)) : null;
      if (stream == null) throw new Failure(404, "Not found.");
      if (!state.sessions.containsKey(stream.getString("session"))) throw new Failure(403, "This stream has ended.");
      String redirect = state.streamRedirect;
      if (redirect != null) return new Reply(302, "text/plain", new byte[0]).header("Location", redirect.replace("{path}", call.path));
      return ranged(call, wav(220 + Math.floorMod(stream.getString("id").hashCode(), 40) * 10, 8), "audio/wav");
    });
    for (String kind : new String[] {"live", "movies", "series", "episodes"}) {
      route(server, "/media/artwork/" + kind + "/", call -> {
        String name = call.path.substring(("/media/artwork/" + kind + "/").length());
        String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : "";
        JSONArray sources = state.seed.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
          if (state.item(sources.getJSONObject(i).getString("id"), kind, id) == null) continue;
          boolean wide = kind.equals("live") || kind.equals("episodes");
          return new Reply(200, "image/png", png(wide ? 160 : 120, wide ? 90 : 180, PALETTE[Math.floorMod(id.hashCode(), PALETTE.length)]))
              .header("Cache-Control", "max-age=3600");
        }
        throw new Failure(404, "Not found.");
      });
    }

    // ---- visibility and channel quality ----
    route(server, "/api/visibility", call -> {
      String[] scope = scope(state, call);
      if (call.method.equals("GET")) {
        return new JSONObject().put("sourceId", scope[0]).put("profileId", scope[1]).put("items", new JSONArray(state.hidden(scope[0], scope[1]).values()));
      }
      post(call);
      String kind = call.body.optString("kind"), kindScope = call.body.optString("scope"), value = call.body.optString(kindScope.equals("category") ? "category" : "itemId");
      if (!KINDS.contains(kind) || !List.of("item", "category").contains(kindScope)) throw new Failure(400, "Choose a title or category to hide.");
      JSONObject target = kindScope.equals("item") ? state.item(scope[0], kind, value) : state.category(scope[0], kind, value);
      if (target == null) throw new Failure(404, "That title or category is not in this source.");
      boolean hide = call.body.optBoolean("hidden", true);
      String title = call.body.optString("title").trim();
      state.hide(scope[0], scope[1], kindScope, kind, value, title.isEmpty() ? target.optString("title", target.getString("name")) : title, hide);
      return new JSONObject().put("ok", true).put("hidden", hide).put("scope", kindScope).put("kind", kind).put("value", value);
    });
    route(server, "/api/channel-quality", call -> {
      String[] scope = scope(state, call);
      JSONArray hidden = state.hiddenQualities(scope[0], scope[1]);
      JSONObject reply = new JSONObject().put("sourceId", scope[0]).put("profileId", scope[1]).put("classificationVersion", 1);
      if (!call.method.equals("GET")) {
        post(call);
        JSONArray wanted = call.body.optJSONArray("hiddenQualities");
        List<String> next = new ArrayList<>();
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
          Object value = wanted.get(i);
          if (!QUALITIES.contains(value) || next.contains(value)) throw new Failure(400, "Unknown quality group.");
          next.add((String) value);
        }
        if (wanted == null) throw new Failure(400, "Unknown quality group.");
        while (hidden.length() > 0) hidden.remove(0);
        for (String value : next) hidden.put(value);
        return reply.put("ok", true).put("hiddenQualities", new JSONArray(next));
      }
      // Counts cover every live channel before hidden titles, categories and quality rules.
      JSONObject counts = new JSONObject(), examples = new JSONObject();
      List<JSONObject> all = state.all(scope[0], "live");
      for (String key : QUALITIES) { counts.put(key, 0); examples.put(key, new JSONArray()); }
      for (JSONObject channel : all) {
        String key = PanelState.quality(channel);
        bump(counts, key);
        if (examples.getJSONArray(key).length() < 3) examples.getJSONArray(key).put(channel.getString("name"));
      }
      return reply.put("status", "ready").put("hiddenQualities", new JSONArray(hidden.toString())).put("counts", counts).put("examples", examples)
          .put("total", all.size()).put("visibleTotal", state.items(scope[0], "live", scope[1]).length());
    });

    // ---- content refresh ----
    route(server, "/api/content-refresh", call -> {
      post(call);
      String[] scope = scope(state, call);
      String account = state.session(call).getString("accountId");
      for (JSONObject job : state.jobs.values()) {
        if (job.getString("accountId").equals(account) && job.getString("sourceId").equals(scope[0]) && job.getString("profileId").equals(scope[1])
            && !List.of("ready", "partial", "failed").contains(job(state, job, false).getString("status"))) return job(state, job, false);
      }
      JSONObject job = new JSONObject().put("jobId", "job-" + state.token(12)).put("accountId", account).put("sourceId", scope[0])
          .put("profileId", scope[1]).put("created", System.currentTimeMillis()).put("polls", 0);
      state.jobs.put(job.getString("jobId"), job);
      return job(state, job, false);
    });
    route(server, "/api/content-refresh/", call -> {
      JSONObject session = state.session(call), job = state.jobs.get(call.path.substring("/api/content-refresh/".length()));
      if (job == null || !job.getString("accountId").equals(session.getString("accountId"))) throw new Failure(404, "That content update was not found.");
      return job(state, job, true);
    });
  }

  /** Adds a route that runs under the state's lock, so each answer sees one consistent state. */
  private static void route(PanelServer server, String path, PanelServer.Route route) {
    server.route(path, call -> { synchronized (server.state) { return route.answer(call); } });
  }

  private static void post(Call call) {
    if (!call.method.equals("POST")) throw new Failure(405, "This request is not supported.");
  }

  /** The enabled source and known profile a call names (query for GET, body otherwise), after its session. */
  static String[] scope(PanelState state, Call call) throws JSONException {
    JSONObject session = state.session(call);
    boolean get = call.method.equals("GET");
    String sourceId = get ? call.q("sourceId") : call.body.optString("sourceId"), profileId = get ? call.q("profileId") : call.body.optString("profileId");
    if (sourceId.isEmpty()) throw new Failure(400, "Choose a source first.");
    state.source(session, sourceId);
    state.profile(profileId);
    return new String[] {sourceId, profileId};
  }

  private static JSONObject signedIn(PanelState state, JSONObject account, String device) throws JSONException {
    return new JSONObject().put("token", state.issue(account, device)).put("user", user(account));
  }

  private static JSONObject user(JSONObject account) throws JSONException {
    return new JSONObject().put("id", account.getString("id")).put("username", account.getString("username"))
        .put("name", account.optString("name")).put("email", account.optString("email")).put("plan", account.optString("plan"));
  }

  static JSONObject find(JSONArray list, String field, String value) throws JSONException {
    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString(field).equalsIgnoreCase(value)) return list.getJSONObject(i);
    return null;
  }

  static String title(JSONObject item) {
    return item.optString("title", item.optString("name"));
  }

  /** A title contains the query (any case) and begins with the letter ("#" for digits and symbols). */
  static boolean matches(JSONObject item, String q, String letter) {
    String title = title(item), first = title.isEmpty() ? "" : title.substring(0, 1).toUpperCase(Locale.ROOT);
    if (!q.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) return false;
    return letter.isEmpty() || (letter.equals("#") ? !first.matches("[A-Z]") : first.equals(letter));
  }

  /** One page (page, pageSize from the query) of a list, with total and hasMore. */
  static JSONObject page(Call call, List<JSONObject> list) throws JSONException {
    int page = Math.max(1, number(call.q("page"), 1)), size = Math.min(100, Math.max(1, number(call.q("pageSize"), PAGE_SIZE)));
    JSONArray items = new JSONArray();
    for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) items.put(list.get(i));
    return new JSONObject().put("items", items).put("total", list.size()).put("page", page).put("pageSize", size).put("hasMore", (long) page * size < list.size());
  }

  private static void bump(JSONObject object, String key) throws JSONException {
    object.put(key, object.optInt(key) + 1);
  }

  private static int number(String value, int fallback) {
    try { return Integer.parseInt(value); } catch (NumberFormatException e) { return fallback; }
  }

  /** The catalogue item a favourite or progress POST names, else 400/404. */
  private static JSONObject target(PanelState state, Call call, String sourceId, List<String> kinds) throws JSONException {
    String kind = call.body.optString("kind");
    if (!kinds.contains(kind)) throw new Failure(400, kind.equals("live") ? "Live channels do not keep progress." : "Unknown catalogue kind.");
    JSONObject item = state.item(sourceId, kind, call.body.optString("itemId"));
    if (item == null) throw new Failure(404, "That title is not in this source.");
    return item;
  }

  /** Saved favourites or progress, newest first, as visible catalogue items (finished titles leave Continue watching). */
  private static JSONArray saved(PanelState state, String[] scope, Map<String, JSONObject> saved, boolean progress) throws JSONException {
    List<JSONObject> records = new ArrayList<>(saved.values());
    Collections.reverse(records);
    Map<String, JSONObject> visible = new LinkedHashMap<>();
    for (String kind : new String[] {"live", "movies", "series", "episodes"}) {
      JSONArray items = state.items(scope[0], kind, scope[1]);
      for (int i = 0; i < items.length(); i++) visible.put(kind + "/" + items.getJSONObject(i).getString("id"), items.getJSONObject(i));
    }
    JSONArray out = new JSONArray();
    for (JSONObject record : records) {
      JSONObject item = visible.get(record.getString("kind") + "/" + record.getString("id"));
      if (item == null || progress && finished(record)) continue;
      if (progress) item.put("updatedAt", record.getLong("updatedAt"));
      else item.put("savedAt", record.getLong("savedAt"));
      out.put(item);
    }
    return out;
  }

  /** Watched to within the last 5 %. */
  private static boolean finished(JSONObject record) throws JSONException {
    return record.getLong("durationMs") > 0 && record.getLong("positionMs") >= record.getLong("durationMs") * 95 / 100;
  }

  /**
   * A content-refresh job as the dialog reads it. It moves one stage per poll, or per second when
   * polled less often: queued, then live, movies, series and the guide, then ready.
   */
  private static JSONObject job(PanelState state, JSONObject job, boolean poll) throws Exception {
    if (poll) bump(job, "polls");
    String sourceId = job.getString("sourceId"), profileId = job.getString("profileId");
    JSONObject source = find(state.seed.getJSONArray("sources"), "id", sourceId);
    int step = (int) Math.min(STAGES.length + 1, Math.max(job.getInt("polls"), (System.currentTimeMillis() - job.getLong("created")) / 1000));
    JSONObject stages = new JSONObject(), counts = new JSONObject();
    for (int i = 0; i < STAGES.length; i++) {
      String name = STAGES[i];
      boolean skipped = name.equals("epg") ? source.optString("type").equals("demo") : state.all(sourceId, name).isEmpty();
      String status = i + 1 < step ? (skipped ? "skipped" : "complete") : i + 1 == step ? "running" : "pending";
      stages.put(name, new JSONObject().put("status", status));
      if (name.equals("epg")) {
        // The guide holds the next day of programmes for every visible channel.
        JSONArray live = status.equals("complete") ? state.items(sourceId, "live", profileId) : new JSONArray();
        long now = System.currentTimeMillis() / 1000, programmes = 0;
        for (int c = 0; c < live.length(); c++) programmes += GuideRoutes.programmes(live.getJSONObject(c), now, now + 86_400, now).size();
        counts.put("epgChannels", live.length()).put("epg", programmes);
      } else counts.put(name, status.equals("complete") ? state.items(sourceId, name, profileId).length() : 0);
    }
    return new JSONObject().put("jobId", job.getString("jobId")).put("sourceId", sourceId).put("profileId", profileId)
        .put("status", step == 0 ? "queued" : step > STAGES.length ? "ready" : "running").put("progress", step * 100 / (STAGES.length + 1))
        .put("stage", STAGES[Math.max(0, Math.min(STAGES.length, step) - 1)]).put("stages", stages).put("counts", counts).put("errors", new JSONArray());
  }

  /** The whole body, or the part a "Range: bytes=a-b" header asks for (206). */
  private static Reply ranged(Call call, byte[] data, String type) {
    String range = call.header("Range");
    if (range == null || !range.matches("bytes=\\d+-\\d*")) return new Reply(200, type, data).header("Accept-Ranges", "bytes");
    String[] parts = range.substring(6).split("-", -1);
    long start = Long.parseLong(parts[0]), end = parts[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(parts[1]));
    if (start >= data.length || start > end) return new Reply(416, type, new byte[0]).header("Content-Range", "bytes */" + data.length);
    byte[] part = java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1);
    return new Reply(206, type, part).header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
  }

  /** A mono 16-bit 8 kHz PCM WAV holding a sine tone. */
  static byte[] wav(int hertz, int seconds) {
    int rate = 8000, samples = rate * seconds;
    ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    for (int i = 0; i < samples; i++) out.putShort((short) (Math.sin(2 * Math.PI * hertz * i / rate) * 6000));
    return out.array();
  }

  /** Dark solid colours that tell artwork apart and keep light text readable. */
  static final int[] PALETTE = {0x1f4e79, 0x5b2c6f, 0x1e6b52, 0x7a3b1d, 0x2e4053, 0x6e2c40, 0x35614a, 0x4a3f7a};

  /** A PNG of one solid colour. */
  static byte[] png(int width, int height, int rgb) throws Exception {
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
      for (int y = 0; y < height; y++) {
        deflate.write(0);
        for (int x = 0; x < width; x++) { deflate.write(rgb >> 16); deflate.write(rgb >> 8); deflate.write(rgb); }
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
    chunk(out, "IDAT", pixels.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
    byte[] name = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(name);
    crc.update(data);
    out.write(ByteBuffer.allocate(4).putInt(data.length).array());
    out.write(name);
    out.write(data);
    out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }
}
