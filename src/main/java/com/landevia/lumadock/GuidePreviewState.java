/*
 * Tracks the channel preview for one guide scope as a small state machine with a revision counter.
 * select returns START with a new revision when loading must begin. Async results pass that
 * revision to ready or fail, which ignore it once a newer select, stop or close has moved the
 * counter on. CLOSED is final: select returns NONE, current returns false and stop does nothing.
 */
package com.landevia.lumadock;

final class GuidePreviewState {
    enum Mode { EMPTY, LOADING, PREVIEW, FULLSCREEN, FAILED, CLOSED }
    enum Action { NONE, START, EXPAND }
    static final class Decision {
        final Action action;
        final long revision;
        Decision(Action action, long revision) { this.action = action; this.revision = revision; }
    }

    private final String scope;
    private String channel = "";
    private long revision;
    private Mode mode = Mode.EMPTY;

    GuidePreviewState(String scope) {
        if (scope == null || scope.isEmpty()) throw new IllegalArgumentException("A guide scope is required");
        this.scope = scope;
    }

    Decision select(String candidateScope, String candidateChannel) {
        if (mode == Mode.CLOSED || !scope.equals(candidateScope) || candidateChannel == null
                || candidateChannel.isEmpty()) return new Decision(Action.NONE, revision);
        // For the same channel, nothing restarts while loading, and with media showing the caller
        // is told to expand; after FAILED or EMPTY it falls through and reloads. Example: from
        // EMPTY, selecting a gives START 1, ready(1) gives PREVIEW, selecting a again gives EXPAND
        // 1, and selecting b gives START 2, after which ready(1) returns false.
        if (channel.equals(candidateChannel) && mode == Mode.LOADING) return new Decision(Action.NONE, revision);
        if (channel.equals(candidateChannel) && (mode == Mode.PREVIEW || mode == Mode.FULLSCREEN))
            return new Decision(Action.EXPAND, revision);
        channel = candidateChannel;
        mode = Mode.LOADING;
        return new Decision(Action.START, ++revision);
    }

    boolean current(String candidateScope, long candidateRevision) {
        return mode != Mode.CLOSED && scope.equals(candidateScope) && candidateRevision == revision
                && !channel.isEmpty();
    }

    boolean ready(long candidateRevision) {
        if (mode != Mode.LOADING || candidateRevision != revision) return false;
        mode = Mode.PREVIEW; return true;
    }

    boolean fail(long candidateRevision) {
        if (candidateRevision != revision || mode == Mode.EMPTY || mode == Mode.CLOSED) return false;
        mode = Mode.FAILED; return true;
    }

    boolean expand() { if (mode != Mode.PREVIEW) return false; mode = Mode.FULLSCREEN; return true; }
    boolean collapse() { if (mode != Mode.FULLSCREEN) return false; mode = Mode.PREVIEW; return true; }
    void stop() { if (mode == Mode.CLOSED) return; revision++; channel = ""; mode = Mode.EMPTY; }
    void close() { revision++; channel = ""; mode = Mode.CLOSED; }
    boolean hasMedia() { return mode == Mode.PREVIEW || mode == Mode.FULLSCREEN; }
    String channel() { return channel; }
    Mode mode() { return mode; }
    long revision() { return revision; }
}
