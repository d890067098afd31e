package com.landevia.lumadock;

import androidx.media3.common.PlaybackException;

import java.net.UnknownHostException;

import okhttp3.HttpUrl;

/**
 * Decides which stream addresses and redirect hops the player may fetch.
 */
final class StreamAddressPolicy {
    /** The message PlaybackController gives a hop that this policy refused. */
    private static final String REFUSED = "The stream request could not be prepared safely.";
    /** The message NetSecurity.PUBLIC_DNS gives a host with a non-public address. */
    private static final String PRIVATE = "Private network destinations are blocked";

    /**
     * Returns the parsed address; a refusal comes from NetSecurity.https. An allowed HTTP address
     * is returned as HTTP, with only its HTTPS form checked.
     */
    static HttpUrl require(String value, boolean allowHttpStreams) {
        HttpUrl url = HttpUrl.parse(value);
        // Plain HTTP is taken only when the stream allows it, and then its HTTPS form must pass
        // NetSecurity.https, so credentials, fragments and local or single-label hosts are refused
        // for both schemes.
        if (url != null && allowHttpStreams && url.scheme().equals("http")) {
            NetSecurity.https(url.newBuilder().scheme("https").build().toString());
            return url;
        }
        return NetSecurity.https(value);
    }

    static HttpUrl resolve(HttpUrl current, String location, boolean allowHttpStreams) {
        // A relative Location resolves against the current hop, and every hop passes require
        // again, so a redirect cannot leave the policy.
        HttpUrl next = location == null ? null : current.resolve(location);
        if (next == null) throw new IllegalArgumentException("Stream redirect unavailable");
        return require(next.toString(), allowHttpStreams);
    }

    static boolean isBlocked(PlaybackException error) {
        // The refusal can come back wrapped by the player, so the whole cause chain is searched.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (REFUSED.equals(cause.getMessage())
                    || cause instanceof UnknownHostException && PRIVATE.equals(cause.getMessage())) {
                return true;
            }
        }
        return false;
    }
}
