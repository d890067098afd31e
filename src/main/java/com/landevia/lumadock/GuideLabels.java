/*
 * Formats epoch-second times as London-time labels in the UK locale and builds time range strings,
 * caching each label by time and pattern.
 */
package com.landevia.lumadock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class GuideLabels {
    /**
     * Insertion-ordered, so cache hits do not reorder entries and eviction removes the
     * earliest-added label first; the cache holds at most 512 entries.
     */
    private final Map<String, String> cache = new LinkedHashMap<>();

    String time(long epochSeconds, String pattern) {
        String key = epochSeconds + "|" + pattern;
        String existing = cache.get(key);
        if (existing != null) return existing;
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.UK);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        String label = formatter.format(new Date(epochSeconds * 1000L));
        cache.put(key, label);
        if (cache.size() > 512) {
            // Drop the oldest cached label once the cache grows past its limit.
            String eldest = cache.keySet().iterator().next();
            cache.remove(eldest);
        }
        return label;
    }

    String range(long start, long end, boolean compact) {
        // Same day compares London calendar dates; same zone compares zone names, which differ
        // when a range crosses a clock change.
        boolean sameDay = time(start, "yyyyMMdd").equals(time(end, "yyyyMMdd"));
        boolean sameZone = time(start, "z").equals(time(end, "z"));
        if (compact) {
            // Compact example: a same-day range with no clock change reads like 20:00–21:30, while
            // an end on the next day adds weekday and zone, like 23:00–Tue 01:00 GMT.
            String left = time(start, sameZone ? "HH:mm" : "HH:mm z");
            String right = sameDay ? (sameZone ? "HH:mm" : "HH:mm z") : "EEE HH:mm z";
            return left + "–" + time(end, right);
        }
        // The full range always shows the zone on both the start and the finish.
        return time(start, "EEE d MMM HH:mm z") + " – "
                + time(end, sameDay ? "HH:mm z" : "EEE d MMM HH:mm z");
    }
}
