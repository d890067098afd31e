// Part of the LumaDock panel stand-in: the sports dock (SportsGuideView, MainActivity.showSports).
// Listings, overview and news are computed from the "sports" and "news" seed data and the clock at
// request time, in UK time; an event resolves to the live channels of the source that carry it.
package panel;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SportsRoutes {
  private static final ZoneId UK = ZoneId.of("Europe/London");
  private static final int NEWS_PAGE = 6;
  private static final int MAX_EVENTS = 100;
  private static final int[] RACE_POINTS = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1};

  private SportsRoutes() {}

  static void register(PanelServer server) {
    server.route("/api/sports", call -> listings(server, call));
    server.route("/api/sports/overview", call -> overview(server, call));
    server.route("/api/sports/news", call -> news(server, call));
    server.route("/api/sports/resolve", call -> resolve(server, call));
  }

  /** GET ?day=today|tomorrow|week&sport=…&sourceId&profileId: fixtures of those UK days, each with a channelMatch when one channel of the source carries it. */
  private static JSONObject listings(PanelServer server, PanelServer.Call call) throws Exception {
    JSONObject session = server.state.session(call);
    String day = call.q("day").isEmpty() ? "today" : call.q("day"), sport = call.q("sport").isEmpty() ? "all" : call.q("sport");
    int from = day.equals("tomorrow") ? 1 : 0, to = day.equals("today") ? 1 : day.equals("tomorrow") ? 2 : day.equals("week") ? 7 : -1;
    if (to < 0) throw new PanelServer.Failure(400, "Unknown day filter.");
    if (!List.of("all", "football", "motorsport", "golf", "cricket", "combat", "ppv").contains(sport)) throw new PanelServer.Failure(400, "Unknown sport filter.");
    String sourceId = call.q("sourceId");
    JSONArray live = sourceId.isEmpty() ? new JSONArray() : live(server, session, sourceId, call.q("profileId"));
    LocalDate today = LocalDate.now(UK);
    JSONArray events = new JSONArray();
    int matched = 0;
    for (JSONObject event : events(server)) {
      LocalDate date = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(event.getLong("start")), UK).toLocalDate();
      if (date.isBefore(today.plusDays(from)) || !date.isBefore(today.plusDays(to))) continue;
      if (!sport.equals("all") && !(sport.equals("ppv") ? event.optBoolean("ppv") : event.getString("sport").equals(sport))) continue;
      if (++matched > MAX_EVENTS) continue;
      List<JSONObject> channels = channels(event, live, sourceId);
      if (channels.size() == 1) event.put("channelMatch", channels.get(0));
      events.put(event);
    }
    return new JSONObject().put("day", day).put("sport", sport).put("events", events).put("total", matched)
        .put("truncated", matched > MAX_EVENTS).put("status", "ok");
  }

  /** POST {eventId, sourceId, profileId}: echoes them with status ready (one channel), choose (several) or none (message). */
  private static JSONObject resolve(PanelServer server, PanelServer.Call call) throws Exception {
    JSONObject session = server.state.session(call);
    if (!call.method.equals("POST")) throw new PanelServer.Failure(405, "Use POST.");
    String eventId = call.body.optString("eventId"), sourceId = call.body.optString("sourceId"), profileId = call.body.optString("profileId");
    JSONObject event = null;
    for (JSONObject candidate : events(server)) if (candidate.getString("id").equals(eventId)) event = candidate;
    if (event == null) throw new PanelServer.Failure(404, "That event is no longer listed.");
    List<JSONObject> channels = channels(event, live(server, session, sourceId, profileId), sourceId);
    JSONObject reply = new JSONObject().put("eventId", eventId).put("sourceId", sourceId).put("profileId", profileId)
        .put("status", channels.isEmpty() ? "none" : channels.size() == 1 ? "ready" : "choose").put("channels", new JSONArray(channels));
    if (channels.isEmpty()) reply.put("message", "None of your provider's live channels carries " + String.join(" or ", strings(event.getJSONArray("broadcasters")))
        + ". Choose a broadcaster to search your library.");
    return reply;
  }

  /** GET ?sport=football|motorsport&competition=: table(s), next event, calendar, last result and stories, computed from results and fixtures. */
  private static JSONObject overview(PanelServer server, PanelServer.Call call) throws Exception {
    server.state.session(call);
    String sport = call.q("sport");
    if (!sport.equals("football") && !sport.equals("motorsport")) throw new PanelServer.Failure(400, "The overview covers football and Formula 1.");
    JSONObject sports = server.state.seed.getJSONObject("sports");
    JSONArray competitions = new JSONArray();
    String competition = "", title = "";
    for (JSONObject item : objects(sports.getJSONArray("competitions"))) {
      if (!item.getString("sport").equals(sport)) continue;
      competitions.put(new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")));
      if (competition.isEmpty() || item.getString("id").equals(call.q("competition"))) { competition = item.getString("id"); title = item.getString("name"); }
    }
    List<JSONObject> results = new ArrayList<>();
    for (JSONObject result : objects(sports.getJSONArray("results"))) if (result.getString("competition").equals(competition)) results.add(result);
    results.sort(Comparator.comparingInt(result -> -result.optInt("daysAgo")));
    LocalDate today = LocalDate.now(UK);
    JSONArray calendar = new JSONArray();
    for (JSONObject result : results) calendar.put(new JSONObject().put("title", sport.equals("football") ? score(result) : result.getString("title"))
        .put("start", noon(today.minusDays(result.getInt("daysAgo")))).put("dateOnly", true).put("status", "finished"));
    JSONObject next = null;
    int ahead = 0;
    for (JSONObject event : events(server)) {
      if (!event.getString("competitionId").equals(competition) || event.getString("status").equals("finished")) continue;
      calendar.put(new JSONObject().put("title", event.getString("title")).put("start", event.getLong("start"))
          .put("dateOnly", event.optBoolean("dateOnly")).put("status", event.getString("status")));
      ahead++;
      if (next == null && !event.getString("status").equals("postponed")) next = event;
    }
    JSONArray standings = new JSONArray();
    JSONObject last = new JSONObject();
    int latest = results.isEmpty() ? -1 : results.get(results.size() - 1).getInt("daysAgo");
    if (sport.equals("football")) {
      Map<String, int[]> table = new LinkedHashMap<>(); // played, won, drawn, lost, for, against, points
      for (JSONObject result : results) {
        String[] goals = result.getString("score").split("-");
        int home = Integer.parseInt(goals[0]), away = Integer.parseInt(goals[1]);
        record(table, result.getString("home"), home, away);
        record(table, result.getString("away"), away, home);
      }
      List<Map.Entry<String, int[]>> order = new ArrayList<>(table.entrySet());
      order.sort(Comparator.<Map.Entry<String, int[]>>comparingInt(entry -> -entry.getValue()[6])
          .thenComparingInt(entry -> entry.getValue()[5] - entry.getValue()[4]).thenComparingInt(entry -> -entry.getValue()[4]).thenComparing(Map.Entry::getKey));
      JSONArray rows = new JSONArray();
      for (Map.Entry<String, int[]> entry : order) {
        int[] t = entry.getValue();
        rows.put(new JSONArray().put(String.valueOf(rows.length() + 1)).put(entry.getKey()).put(String.valueOf(t[0])).put(String.valueOf(t[1]))
            .put(String.valueOf(t[2])).put(String.valueOf(t[3])).put(String.format("%+d", t[4] - t[5])).put(String.valueOf(t[6])));
      }
      standings.put(new JSONObject().put("title", title + " table").put("columns", new JSONArray(List.of("Pos", "Club", "P", "W", "D", "L", "GD", "Pts"))).put("rows", rows));
      JSONArray lines = new JSONArray();
      for (JSONObject result : results) if (result.getInt("daysAgo") == latest) lines.put(score(result));
      last.put("title", "Latest results").put("lines", lines);
    } else {
      Map<String, String> teams = new LinkedHashMap<>();
      for (JSONObject driver : objects(sports.getJSONArray("drivers"))) teams.put(driver.getString("name"), driver.getString("team"));
      Map<String, Integer> drivers = new LinkedHashMap<>(), constructors = new LinkedHashMap<>();
      JSONArray lines = new JSONArray();
      for (JSONObject result : results) {
        List<String> order = strings(result.getJSONArray("order"));
        for (int place = 0; place < order.size(); place++) {
          int points = place < RACE_POINTS.length ? RACE_POINTS[place] : 0;
          drivers.merge(order.get(place), points, Integer::sum);
          constructors.merge(teams.getOrDefault(order.get(place), "Independent"), points, Integer::sum);
          if (result.getInt("daysAgo") == latest) lines.put((place + 1) + ". " + order.get(place) + " · " + teams.getOrDefault(order.get(place), "Independent"));
        }
        if (result.getInt("daysAgo") == latest) last.put("title", result.getString("title") + " result");
      }
      standings.put(ranking("Drivers' standings", List.of("Pos", "Driver", "Team", "Pts"), drivers, teams));
      standings.put(ranking("Constructors' standings", List.of("Pos", "Constructor", "Pts"), constructors, null));
      last.put("lines", lines);
    }
    JSONArray articles = new JSONArray();
    for (JSONObject story : stories(server, sport)) articles.put(story);
    JSONObject reply = new JSONObject().put("sport", sport).put("competition", competition).put("title", title)
        .put("subtitle", results.size() + (sport.equals("football") ? " matches played" : " rounds completed") + " · " + ahead + " scheduled ahead · UK time")
        .put("competitions", competitions).put("standings", standings).put("calendar", calendar).put("articles", articles).put("status", "ok");
    if (next != null) reply.put("nextEvent", next);
    if (latest >= 0) reply.put("lastResult", last);
    return reply;
  }

  /** GET ?sport=all|football|motorsport|golf|cricket&page=N: newest stories first, NEWS_PAGE a page. */
  private static JSONObject news(PanelServer server, PanelServer.Call call) throws Exception {
    server.state.session(call);
    String sport = call.q("sport").isEmpty() ? "all" : call.q("sport");
    if (!List.of("all", "football", "motorsport", "golf", "cricket").contains(sport)) throw new PanelServer.Failure(400, "Unknown sport filter.");
    int page;
    try { page = Math.max(1, call.q("page").isEmpty() ? 1 : Integer.parseInt(call.q("page"))); }
    catch (NumberFormatException error) { throw new PanelServer.Failure(400, "Invalid page."); }
    List<JSONObject> stories = stories(server, sport);
    int from = Math.min(stories.size(), (page - 1) * NEWS_PAGE), to = Math.min(stories.size(), from + NEWS_PAGE);
    return new JSONObject().put("sport", sport).put("page", page).put("total", stories.size())
        .put("hasMore", to < stories.size()).put("articles", new JSONArray(stories.subList(from, to))).put("status", "ok");
  }

  /** The fixtures with start (epoch seconds), status and competition name computed for now, by start. */
  private static List<JSONObject> events(PanelServer server) throws Exception {
    JSONObject sports = server.state.seed.getJSONObject("sports");
    Map<String, String> names = new LinkedHashMap<>();
    for (JSONObject competition : objects(sports.getJSONArray("competitions"))) names.put(competition.getString("id"), competition.getString("name"));
    ZonedDateTime now = ZonedDateTime.now(UK);
    long seconds = now.toEpochSecond(), midnight = now.toLocalDate().atStartOfDay(UK).toEpochSecond();
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject fixture : objects(sports.getJSONArray("fixtures"))) {
      // "minutesFromNow" fixtures stay on today's UK date; the others sit at a day offset and UK clock time.
      long start = fixture.has("minutesFromNow") ? Math.max(midnight, seconds + fixture.getLong("minutesFromNow") * 60)
          : fixture.optBoolean("dateOnly") ? noon(now.toLocalDate().plusDays(fixture.getInt("day")))
          : now.toLocalDate().plusDays(fixture.getInt("day")).atTime(LocalTime.parse(fixture.getString("time"))).atZone(UK).toEpochSecond();
      long end = start + fixture.getLong("minutes") * 60;
      JSONObject event = new JSONObject(fixture.toString());
      for (String field : new String[] {"minutesFromNow", "day", "time", "minutes"}) event.remove(field);
      event.put("competitionId", fixture.getString("competition")).put("competition", names.getOrDefault(fixture.getString("competition"), ""))
          .put("start", start).put("end", end).put("searchQuery", fixture.getJSONArray("broadcasters").optString(0))
          .put("status", fixture.optString("status", seconds >= end ? "finished" : seconds >= start ? "live" : "upcoming"));
      events.add(event);
    }
    events.sort(Comparator.comparingLong(event -> event.optLong("start")));
    return events;
  }

  /** Stories of a sport ("all" for every one), newest first, with "published" in epoch seconds. */
  private static List<JSONObject> stories(PanelServer server, String sport) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    List<JSONObject> stories = new ArrayList<>();
    for (JSONObject story : objects(server.state.seed.getJSONArray("news"))) {
      if (!sport.equals("all") && !story.getString("sport").equals(sport)) continue;
      JSONObject copy = new JSONObject(story.toString()).put("published", now - story.getLong("hoursAgo") * 3600);
      copy.remove("hoursAgo");
      stories.add(copy);
    }
    stories.sort(Comparator.comparingLong(story -> -story.optLong("published")));
    return stories;
  }

  /** Visible live channels of a source of this session for a profile (404 for others). */
  private static JSONArray live(PanelServer server, JSONObject session, String sourceId, String profileId) throws Exception {
    server.state.source(session, sourceId);
    server.state.profile(profileId);
    return server.state.items(sourceId, "live", profileId);
  }

  /** Live channels whose name, without its quality label, is one of the event's broadcasters. */
  private static List<JSONObject> channels(JSONObject event, JSONArray live, String sourceId) throws Exception {
    List<String> wanted = new ArrayList<>();
    for (String broadcaster : strings(event.getJSONArray("broadcasters"))) wanted.add(plain(broadcaster));
    List<JSONObject> channels = new ArrayList<>();
    for (JSONObject channel : objects(live)) if (wanted.contains(plain(channel.getString("name"))))
      channels.add(channel.put("kind", "live").put("sourceId", sourceId).put("verified", true));
    return channels;
  }

  private static String plain(String name) {
    return name.toLowerCase(Locale.ROOT).replaceAll("\\b(sd|hd|fhd|uhd|4k)\\b", " ").replaceAll("[^a-z0-9]+", " ").trim();
  }

  private static void record(Map<String, int[]> table, String team, int scored, int conceded) {
    int[] row = table.computeIfAbsent(team, key -> new int[7]);
    row[0]++;
    row[scored > conceded ? 1 : scored == conceded ? 2 : 3]++;
    row[4] += scored;
    row[5] += conceded;
    row[6] += scored > conceded ? 3 : scored == conceded ? 1 : 0;
  }

  private static JSONObject ranking(String title, List<String> columns, Map<String, Integer> points, Map<String, String> teams) throws Exception {
    List<Map.Entry<String, Integer>> order = new ArrayList<>(points.entrySet());
    order.sort(Comparator.<Map.Entry<String, Integer>>comparingInt(entry -> -entry.getValue()).thenComparing(Map.Entry::getKey));
    JSONArray rows = new JSONArray();
    for (Map.Entry<String, Integer> entry : order) {
      JSONArray row = new JSONArray().put(String.valueOf(rows.length() + 1)).put(entry.getKey());
      if (teams != null) row.put(teams.getOrDefault(entry.getKey(), "Independent"));
      rows.put(row.put(String.valueOf(entry.getValue())));
    }
    return new JSONObject().put("title", title).put("columns", new JSONArray(columns)).put("rows", rows);
  }

  private static String score(JSONObject result) throws Exception {
    return result.getString("home") + " " + result.getString("score").replace("-", "–") + " " + result.getString("away");
  }

  private static long noon(LocalDate date) { return date.atTime(LocalTime.NOON).atZone(UK).toEpochSecond(); }

  private static List<JSONObject> objects(JSONArray array) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
    return out;
  }

  private static List<String> strings(JSONArray array) throws Exception {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
    return out;
  }
}
