/*
 * Remembers where the user was in each browse section: search text, category, page, letter, sort
 * and group. Sections never saved get a default first-page state, and only the 16 most recently
 * used sections are kept.
 */
package com.landevia.lumadock;

import java.util.LinkedHashMap;
import java.util.Map;

final class BrowseMemory {
    static final class State {
        final String query;
        final String category;
        final int page;
        final String letter;
        final String sort;
        final String group;

        State(String query, String category, int page) {
            this(query, category, page, "", "default");
        }

        State(String query, String category, int page, String letter, String sort) {
            this(query, category, page, letter, sort, "");
        }

        /**
         * Normalizes input: nulls become "", a page below 1 becomes 1, and any sort other than
         * "title" becomes "default".
         */
        State(String query, String category, int page, String letter, String sort, String group) {
            this.query = query == null ? "" : query;
            this.category = category == null ? "" : category;
            this.page = Math.max(1, page);
            this.letter = letter == null ? "" : letter;
            this.sort = "title".equals(sort) ? "title" : "default";
            this.group = group == null ? "" : group;
        }
    }

    // Access-ordered map that keeps only the 16 most recently used screens.
    private final LinkedHashMap<String, State> screens = new LinkedHashMap<String, State>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, State> eldest) {
            return size() > 16;
        }
    };

    /**
     * A miss returns a fresh default without storing it. A hit counts as use and moves the section
     * to the newest end, so it is evicted last.
     */
    State get(String section) {
        State state = screens.get(section);
        return state == null ? new State("", "", 1) : state;
    }

    void save(String section, State state) {
        screens.put(section, state);
    }

    void clear() { screens.clear(); }
    int size() { return screens.size(); }
}
