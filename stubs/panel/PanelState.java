// Part of the LumaDock panel stand-in: the panel's state in memory (accounts, sessions, pairing
// codes, sources, profiles, catalogues, favourites, progress, hidden choices, quality rules and
// content-refresh jobs), seeded from seed.json.
package panel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PanelState {
  /** Pairing codes live five minutes, as the pairing screen tells the viewer. */
  static final long PAIR_LIFETIME_MS = 5 * 60_000;

  /** seed.json. */
  public final JSONObject seed;
  final Map<String, JSONObject> sessions = new HashMap<>(), pairings = new LinkedHashMap<>(), streams = new HashMap<>(), jobs = new HashMap<>();
  final Map<String, List<Long>> failedLogins = new HashMap<>();
  final JSONArray profiles;
  /** Catalogue items per "sourceId/kind", kinds live, movies, series and episodes, in provider order. */
  final Map<String, List<JSONObject>> catalogue = new HashMap<>();
  final List<JSONObject> categories = new ArrayList<>();
  /** Per "sourceId/profileId": favourites and progress keyed "kind/id", hidden choices keyed "scope/kind/value". */
  final Map<String, Map<String, JSONObject>> favourites = new HashMap<>(), progress = new HashMap<>(), hidden = new HashMap<>();
  final Map<String, JSONArray> hiddenQualities = new HashMap<>();
  /** Set by redirectStreams: where stream fetches are sent, and whether /api/play allows plain HTTP. */
  volatile String streamRedirect;
  volatile boolean allowHttpStreams;
  private final SecureRandom random = new SecureRandom();

  public PanelState(JSONObject seed) throws Exception {
    this.seed = seed;
    profiles = new JSONArray(seed.getJSONArray("profiles").toString());
    JSONArray list = seed.getJSONArray("categories");
    for (int i = 0; i < list.length(); i++) categories.add(list.getJSONObject(i));
    for (String kind : new String[] {"live", "movies", "series"}) {
      JSONArray rows = seed.getJSONArray(kind);
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i), item = new JSONObject(row.toString()).put("kind", kind);
        String source = row.getString("sourceId"), id = row.getString("id"), art = "/media/artwork/" + kind + "/" + id + ".png";
        JSONObject category = category(source, kind, row.getString("category"));
        item.put("categoryName", category.getString("name")).put("group", category.getString("group")).put("logo", art);
        if (kind.equals("live")) item.put("title", row.getString("name"));
        else item.put("name", row.getString("title")).put("poster", art);
        if (row.has("durationMin")) item.put("durationMs", row.getLong("durationMin") * 60_000);
        item.remove("seasons");
        catalogue.computeIfAbsent(source + "/" + kind, k -> new ArrayList<>()).add(item);
        JSONArray seasons = row.optJSONArray("seasons");
        if (seasons != null) item.put("seasonCount", seasons.length());
        if (seasons != null) for (int s = 0; s < seasons.length(); s++) for (int e = 0; e < seasons.getJSONArray(s).length(); e++) {
          String episodeId = "ep-" + id.substring(3) + "-" + (s + 1) + "-" + (e + 1), title = seasons.getJSONArray(s).getString(e);
          catalogue.computeIfAbsent(source + "/episodes", k -> new ArrayList<>()).add(new JSONObject()
              .put("id", episodeId).put("kind", "episodes").put("sourceId", source).put("seriesId", id)
              .put("seriesTitle", row.getString("title")).put("title", title).put("name", title).put("episodeTitle", title)
              .put("seasonNumber", s + 1).put("episodeNumber", e + 1).put("category", row.getString("category"))
              .put("categoryName", category.getString("name")).put("group", category.getString("group"))
              .put("durationMs", (40 + (e * 7 + s * 3) % 20) * 60_000L).put("year", row.optInt("year"))
              .put("logo", "/media/artwork/episodes/" + episodeId + ".png").put("seriesPoster", art));
        }
      }
    }
  }

  /** Test hook: back to the seeded state (no sessions, codes, streams or jobs; seed profiles; nothing saved, hidden or filtered). */
  public synchronized void reset() throws JSONException {
    for (Map<?, ?> map : List.of(sessions, pairings, streams, jobs, failedLogins, favourites, progress, hidden, hiddenQualities)) map.clear();
    while (profiles.length() > 0) profiles.remove(0);
    JSONArray seeded = seed.getJSONArray("profiles");
    for (int i = 0; i < seeded.length(); i++) profiles.put(new JSONObject(seeded.getJSONObject(i).toString()));
    streamRedirect = null;
    allowHttpStreams = false;
  }

  /**
   * Test hook: stream fetches answer 302 to location ("{path}" = the stream's own path), as a hop to a provider's CDN
   * would; /api/play marks its streams as allowing plain HTTP when allowHttp is set. A null location ends it.
   */
  public synchronized void redirectStreams(String location, boolean allowHttp) {
    streamRedirect = location;
    allowHttpStreams = allowHttp;
  }

  // ---- sessions and pairing ----

  /** The session of the call's bearer token (username, accountId, name, provider, token), else 401. */
  public synchronized JSONObject session(PanelServer.Call call) throws JSONException {
    JSONObject session = call.token.isEmpty() ? null : sessions.get(call.token);
    if (session == null) throw new PanelServer.Failure(401, "Your session has ended. Sign in again.");
    return session;
  }

  /** Issues a bearer token for a seed account; a provider viewer's session sees only that provider's sources. */
  synchronized String issue(JSONObject account, String device) throws JSONException {
    String token = token(32);
    sessions.put(token, new JSONObject().put("token", token).put("username", account.getString("username"))
        .put("accountId", account.getString("id")).put("name", account.optString("name"))
        .put("provider", account.optString("provider")).put("device", device).put("since", System.currentTimeMillis()));
    return token;
  }

  /** The seed account with this username, or null. */
  JSONObject account(String username) throws JSONException {
    JSONArray accounts = seed.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).getString("username").equalsIgnoreCase(username)) return accounts.getJSONObject(i);
    return null;
  }

  /** True when this name had five refused sign-ins in the last minute; a refusal is counted when refused is set. */
  synchronized boolean throttled(String username, boolean refused) {
    long now = System.currentTimeMillis();
    List<Long> times = failedLogins.computeIfAbsent(username.toLowerCase(), k -> new ArrayList<>());
    times.removeIf(time -> time < now - 60_000);
    if (refused) times.add(now);
    return times.size() >= 5;
  }

  synchronized JSONObject startPairing(String deviceName) throws JSONException {
    String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
    do {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < 8; i++) out.append(i == 4 ? "-" : "").append(alphabet.charAt(random.nextInt(alphabet.length())));
      code = out.toString();
    } while (pairing(code) != null);
    JSONObject pair = new JSONObject().put("pairId", "pair-" + token(8)).put("pairingToken", token(24)).put("code", code)
        .put("deviceName", deviceName).put("expiresAtMs", System.currentTimeMillis() + PAIR_LIFETIME_MS);
    pairings.put(pair.getString("pairId"), pair);
    return pair;
  }

  private JSONObject pairing(String code) throws JSONException {
    for (JSONObject pair : pairings.values()) if (pair.getString("code").equalsIgnoreCase(code)) return pair;
    return null;
  }

  /** Test hook: approves a pairing code as the viewer would in the panel's Devices page. */
  public synchronized void approvePairing(String code, String username) throws JSONException {
    JSONObject pair = pairing(code), account = account(username);
    if (pair == null || account == null) throw new IllegalArgumentException("Unknown pairing code or user");
    if (pair.getLong("expiresAtMs") <= System.currentTimeMillis()) throw new IllegalStateException("Pairing code expired");
    pair.put("accountId", account.getString("id"));
  }

  /** Test hook: lets a pairing code run out now. */
  public synchronized void expirePairing(String code) throws JSONException {
    JSONObject pair = pairing(code);
    if (pair != null) pair.put("expiresAtMs", System.currentTimeMillis() - 1);
  }

  String token(int bytes) {
    byte[] data = new byte[bytes];
    random.nextBytes(data);
    StringBuilder out = new StringBuilder();
    for (byte b : data) out.append(String.format("%02x", b));
    return out.toString();
  }

  // ---- sources, profiles and catalogues ----

  /** The sources this session may use (a provider viewer sees only its provider's source). */
  synchronized JSONArray sources(JSONObject session) throws JSONException {
    JSONArray all = seed.getJSONArray("sources"), out = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject source = all.getJSONObject(i);
      if (session.optString("provider").isEmpty() || session.getString("provider").equals(source.optString("provider"))) out.put(new JSONObject(source.toString()));
    }
    return out;
  }

  /** An enabled source of the session by id: 404 when unknown, 409 when disabled. */
  synchronized JSONObject source(JSONObject session, String sourceId) throws JSONException {
    JSONArray list = sources(session);
    for (int i = 0; i < list.length(); i++) {
      JSONObject source = list.getJSONObject(i);
      if (!source.getString("id").equals(sourceId)) continue;
      if (!source.optBoolean("enabled", true)) throw new PanelServer.Failure(409, "This source is disabled in your panel.");
      return source;
    }
    throw new PanelServer.Failure(404, "That source was not found.");
  }

  /** A profile by id, else 404. */
  synchronized JSONObject profile(String profileId) throws JSONException {
    for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).getString("id").equals(profileId)) return profiles.getJSONObject(i);
    throw new PanelServer.Failure(404, "That profile was not found.");
  }

  /**
   * Visible catalogue items of a source for kind "live"|"movies"|"series"|"episodes", in provider
   * order, as fresh copies: hidden titles, hidden categories and hidden quality groups are left out.
   * Each has isFavourite, and positionMs/durationMs when the profile has progress on it.
   */
  public synchronized JSONArray items(String sourceId, String kind, String profileId) throws JSONException {
    JSONArray out = new JSONArray();
    String scope = sourceId + "/" + profileId, owner = kind.equals("episodes") ? "series" : kind;
    Map<String, JSONObject> hiddenHere = hidden.getOrDefault(scope, Map.of()), saved = progress.getOrDefault(scope, Map.of());
    String qualities = hiddenQualities.getOrDefault(scope, new JSONArray()).toString();
    for (JSONObject item : catalogue.getOrDefault(sourceId + "/" + kind, List.of())) {
      String id = item.getString("id"), ownerId = kind.equals("episodes") ? item.getString("seriesId") : id;
      if (hiddenHere.containsKey("item/" + owner + "/" + ownerId) || hiddenHere.containsKey("category/" + owner + "/" + item.getString("category"))) continue;
      if (kind.equals("live") && qualities.contains("\"" + quality(item) + "\"")) continue;
      JSONObject copy = new JSONObject(item.toString()).put("isFavourite", favourites.getOrDefault(scope, Map.of()).containsKey(kind + "/" + id));
      JSONObject record = saved.get(kind + "/" + id);
      if (record != null) copy.put("positionMs", record.getLong("positionMs")).put("durationMs", record.getLong("durationMs"));
      out.put(copy);
    }
    return out;
  }

  /** The quality key of a live channel: its label, or UNKNOWN without one. */
  static String quality(JSONObject channel) {
    String label = channel.optString("quality");
    return label.isEmpty() ? "UNKNOWN" : label;
  }

  /** Every catalogue item of a source and kind, hidden or not (fresh copies). */
  synchronized List<JSONObject> all(String sourceId, String kind) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject item : catalogue.getOrDefault(sourceId + "/" + kind, List.of())) out.add(new JSONObject(item.toString()));
    return out;
  }

  /** One catalogue item (hidden or not) by kind and id, or null. */
  synchronized JSONObject item(String sourceId, String kind, String id) throws JSONException {
    for (JSONObject item : catalogue.getOrDefault(sourceId + "/" + kind, List.of())) if (item.getString("id").equals(id)) return new JSONObject(item.toString());
    return null;
  }

  /** A category (id, name, group) of a source and kind, or null. */
  synchronized JSONObject category(String sourceId, String kind, String id) throws JSONException {
    for (JSONObject c : categories) if (c.getString("sourceId").equals(sourceId) && c.getString("kind").equals(kind) && c.getString("id").equals(id)) return c;
    return null;
  }

  // ---- favourites, progress, hidden choices, quality rules ----

  /** True when the item (any kind) is a favourite of the profile in the source. */
  public synchronized boolean favourite(String profileId, String sourceId, String id) {
    for (String key : favourites.getOrDefault(sourceId + "/" + profileId, Map.of()).keySet()) if (key.endsWith("/" + id)) return true;
    return false;
  }

  /** Favourites of a source and profile keyed "kind/id", oldest first (values: kind, id, savedAt). */
  synchronized Map<String, JSONObject> favourites(String sourceId, String profileId) {
    return favourites.computeIfAbsent(sourceId + "/" + profileId, k -> new LinkedHashMap<>());
  }

  /** Progress of a source and profile keyed "kind/id" (values: kind, id, positionMs, durationMs, updatedAt). */
  synchronized Map<String, JSONObject> progress(String sourceId, String profileId) {
    return progress.computeIfAbsent(sourceId + "/" + profileId, k -> new LinkedHashMap<>());
  }

  /** Hidden choices of a source and profile keyed "scope/kind/value". */
  synchronized Map<String, JSONObject> hidden(String sourceId, String profileId) {
    return hidden.computeIfAbsent(sourceId + "/" + profileId, k -> new LinkedHashMap<>());
  }

  /** Hides or restores a title ("item") or a category ("category") of kind live, movies or series. */
  public synchronized void hide(String sourceId, String profileId, String scope, String kind, String value, String title, boolean hide) throws JSONException {
    String key = scope + "/" + kind + "/" + value;
    if (hide) hidden(sourceId, profileId).put(key, new JSONObject().put("scope", scope).put("kind", kind)
        .put(scope.equals("category") ? "category" : "itemId", value).put("title", title));
    else hidden(sourceId, profileId).remove(key);
  }

  /** The live quality groups (SD, HD, FHD, UHD, UNKNOWN) hidden for a source and profile. */
  synchronized JSONArray hiddenQualities(String sourceId, String profileId) {
    return hiddenQualities.computeIfAbsent(sourceId + "/" + profileId, k -> new JSONArray());
  }
}
