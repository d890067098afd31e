/*
 * Remembers guide screen state for up to 16 scopes, handing out and storing copies so callers
 * never share a stored State.
 */
package com.landevia.lumadock;

import java.util.LinkedHashMap;
import java.util.Map;

final class GuideMemory {
    static final class State {
        String query = "", group = "", category = "", channelId = "";
        int page = 1; long start; long anchor; boolean favourites; boolean followNow = true;
        State copy() {
            State copy = new State();
            copy.query = query; copy.group = group; copy.category = category; copy.channelId = channelId;
            copy.page = page; copy.start = start; copy.anchor = anchor; copy.favourites = favourites;
            copy.followNow = followNow;
            return copy;
        }
    }

    /**
     * Access order plus removeEldestEntry evicts the least recently read or saved scope when a
     * 17th is added.
     */
    private final LinkedHashMap<String, State> values = new LinkedHashMap<String, State>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, State> eldest) { return size() > 16; }
    };

    State get(String scope) {
        State state = values.get(scope);
        // An unknown scope gets fresh defaults: page 1, empty filters and followNow true.
        return state == null ? new State() : state.copy();
    }
    void save(String scope, State state) { values.put(scope, state.copy()); }
    void clear() { values.clear(); }
    int size() { return values.size(); }
}
