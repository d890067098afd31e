// Part of the LumaDock panel stand-in: the programme guide (/api/guide) and now & next (/api/epg).
// Programmes are not stored: each channel's schedule is worked out from its id and the clock, in
// 30, 60 and 90 minute slots with an occasional empty slot, never at the current time.
package panel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideRoutes {
  private GuideRoutes() {}

  private static final long BLOCK = 3 * 3600L;
  private static final String[] SHOWS = {"Morning Harbour", "The Daily Briefing", "Coastal Kitchens", "Northern Lights Quiz",
    "Wild Estuaries", "City Desk", "Film: The Long Tide", "Workshop Weekly", "Late Headlines", "Rail Journeys", "The Garden Hour", "Comedy Lock-In"};
  private static final String[] SPORTS = {"Matchday Live", "Arena Classics", "Goals Round-Up", "Live: Cup Quarter-Final",
    "Paddock Preview", "Fight Night Build-Up", "Golf: Final Round", "Cricket Highlights"};

  static void register(PanelServer server) {
    server.route("/api/guide", call -> guide(server.state, call));
    server.route("/api/epg", call -> epg(server.state, call));
  }

  /**
   * A page of channels with their programmes over [start, start + hours). Filters: q (channel
   * name), group, category, favourites=1; the categories listed are those of the chosen group.
   * Without start the window begins at the current half hour.
   */
  private static JSONObject guide(PanelState state, PanelServer.Call call) throws Exception {
    String[] scope = CoreRoutes.scope(state, call);
    String sourceId = scope[0], profileId = scope[1];
    long now = System.currentTimeMillis() / 1000L;
    long start = number(call, "start", now - Math.floorMod(now, 1800L), 1, Long.MAX_VALUE / 2);
    long end = start + 3600L * number(call, "hours", 2, 1, 24);
    int page = (int) number(call, "page", 1, 1, 100000), pageSize = (int) number(call, "pageSize", 20, 1, 100);
    String q = call.q("q").trim().toLowerCase(Locale.ROOT), group = call.q("group"), category = call.q("category");
    boolean favourites = call.q("favourites").equals("1") || call.q("favourites").equals("true");
    JSONArray items = state.items(sourceId, "live", profileId);
    Set<String> groups = new LinkedHashSet<>(), categories = new LinkedHashSet<>();
    List<JSONObject> matched = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject channel = items.getJSONObject(i);
      String title = title(channel);
      if (!channel.optString("group").isEmpty()) groups.add(channel.optString("group"));
      if (!group.isEmpty() && !group.equals(channel.optString("group"))) continue;
      if (!channel.optString("category").isEmpty()) categories.add(channel.optString("category"));
      boolean favourite = state.favourite(profileId, sourceId, channel.optString("id"));
      if (!q.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(q)) continue;
      if (!category.isEmpty() && !category.equals(channel.optString("category"))) continue;
      if (favourites && !favourite) continue;
      matched.add(channel.put("title", title).put("kind", "live").put("sourceId", sourceId).put("isFavourite", favourite));
    }
    JSONArray channels = new JSONArray();
    int from = (int) Math.min(matched.size(), (long) (page - 1) * pageSize);
    for (JSONObject channel : matched.subList(from, Math.min(matched.size(), from + pageSize)))
      channels.put(channel.put("programmes", new JSONArray(programmes(channel, start, end, now))));
    return new JSONObject().put("now", now).put("start", start).put("end", end).put("page", page).put("pageSize", pageSize)
      .put("total", matched.size()).put("hasMore", from + pageSize < matched.size())
      .put("groups", new JSONArray(groups)).put("categories", new JSONArray(categories)).put("channels", channels);
  }

  /** Now & next for one channel: the programmes that have not ended, up to three. */
  private static JSONObject epg(PanelState state, PanelServer.Call call) throws Exception {
    String[] scope = CoreRoutes.scope(state, call);
    String channelId = call.q("channelId");
    JSONArray items = state.items(scope[0], "live", scope[1]);
    long now = System.currentTimeMillis() / 1000L;
    for (int i = 0; i < items.length(); i++) {
      JSONObject channel = items.getJSONObject(i);
      if (!channel.optString("id").equals(channelId)) continue;
      List<JSONObject> upcoming = programmes(channel, now, now + 6 * 3600L, now);
      return new JSONObject().put("channelId", channelId).put("now", now)
        .put("programmes", new JSONArray(upcoming.subList(0, Math.min(3, upcoming.size()))));
    }
    throw new PanelServer.Failure(404, "Channel not found.");
  }

  /**
   * The programmes overlapping [from, to). Time is cut into three-hour blocks (a quarter hour late
   * for half the channels), and each block is filled from a generator seeded by channel and block,
   * so a slot is the same whichever window asks for it.
   */
  static List<JSONObject> programmes(JSONObject channel, long from, long to, long now) throws Exception {
    String id = channel.optString("id");
    boolean sport = channel.optString("group").equalsIgnoreCase("Sports") || id.startsWith("ch-sport");
    String[] names = sport ? SPORTS : SHOWS;
    long offset = (id.hashCode() & 1) * 900L;
    List<JSONObject> out = new ArrayList<>();
    for (long block = Math.floorDiv(from - offset, BLOCK); block * BLOCK + offset < to; block++) {
      Random random = new Random(id.hashCode() * 31L + block);
      long at = block * BLOCK + offset, blockEnd = at + BLOCK;
      while (at < blockEnd) {
        long length = Math.min(blockEnd - at, (1 + random.nextInt(3)) * 1800L);
        String name = names[random.nextInt(names.length)];
        boolean gap = random.nextInt(9) == 0 && !(at <= now && now < at + length);
        if (!gap && at + length > from && at < to) out.add(new JSONObject().put("id", id + "-" + at).put("title", name)
          .put("description", name + " on " + title(channel) + ".").put("start", at).put("end", at + length));
        at += length;
      }
    }
    return out;
  }

  private static String title(JSONObject channel) { return channel.optString("title", channel.optString("name", "Channel")); }

  private static long number(PanelServer.Call call, String name, long fallback, long minimum, long maximum) {
    if (call.q(name).isEmpty()) return fallback;
    try {
      long value = Long.parseLong(call.q(name));
      if (value >= minimum && value <= maximum) return value;
    } catch (NumberFormatException ignored) {
      // Answered below.
    }
    throw new PanelServer.Failure(400, "Invalid " + name + ".");
  }
}
