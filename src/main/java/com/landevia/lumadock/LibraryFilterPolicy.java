/*
 * Static helpers for library filters. Quality selections are kept in the fixed order of QUALITIES
 * with other values dropped. Entries are labelled and matched against a search query, and restore
 * outcomes are summed up as a sentence.
 */
package com.landevia.lumadock;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class LibraryFilterPolicy {
    static final String[] QUALITIES = {"SD", "HD", "FHD", "UHD", "UNKNOWN"};
    static final int RESTORE_LIMIT = 100;

    /**
     * Iterates QUALITIES rather than values, so order is fixed, duplicates collapse and unknown
     * strings are ignored. Example: ["UHD", "x", "SD"] gives [SD, UHD].
     */
    static Set<String> normalized(Collection<String> values) {
        Set<String> result = new LinkedHashSet<>();
        for (String quality : QUALITIES) if (values.contains(quality)) result.add(quality);
        return result;
    }

    /**
     * add puts SD last in the LinkedHashSet, so normalizing again moves it back to first place.
     */
    static Set<String> hideSd(Collection<String> values) {
        Set<String> result = normalized(values);
        result.add("SD");
        return normalized(result);
    }

    /**
     * Both sides are normalized, so a different order or unknown entries do not count as a change.
     */
    static boolean dirty(Collection<String> saved, Collection<String> selected) {
        return !normalized(saved).equals(normalized(selected));
    }

    static String label(String type, String kind) {
        String first;
        // Any kind other than live or movies is labelled as TV series.
        if (kind.equals("live")) first = "Live TV";
        else if (kind.equals("movies")) first = "Movies";
        else first = "TV series";
        return first + " · " + (type.equals("category") ? "Category" : kind.equals("live") ? "Channel" : "Title");
    }

    static boolean matches(String identity, String type, String kind, String query,
                           String typeFilter, String kindFilter) {
        // An empty or blank query matches every entry, because contains("") is true.
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        return (typeFilter.isEmpty() || typeFilter.equals(type))
            && (kindFilter.isEmpty() || kindFilter.equals(kind))
            && (identity + " " + label(type, kind)).toLowerCase(Locale.ROOT).contains(normalized);
    }

    static String result(int total, int restored, int unconfirmed) {
        // Clamped at zero if the counts exceed total. Example: total 10, restored 6, unconfirmed 1
        // gives "Restored 6 of 10 choices · 1 could not be confirmed · 3 not attempted."
        int notAttempted = Math.max(0, total - restored - unconfirmed);
        return "Restored " + restored + " of " + total + " choices"
            + (unconfirmed > 0 ? " · " + unconfirmed + " could not be confirmed" : "")
            + (notAttempted > 0 ? " · " + notAttempted + " not attempted" : "")
            + ". Remaining choices stay listed. Quality filters still apply.";
    }
}
