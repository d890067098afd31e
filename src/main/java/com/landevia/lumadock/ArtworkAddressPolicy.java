/*
 * Turns an artwork reference into a URL on the panel's origin. It accepts a path starting with
 * /media/artwork/ or a full URL that NetSecurity.https parses. The result must stay on the same
 * origin, name something under /media/artwork/, and carry no query, fragment, username or
 * password; otherwise it throws.
 */
package com.landevia.lumadock;

import okhttp3.HttpUrl;

final class ArtworkAddressPolicy {
    static HttpUrl resolve(String panelOrigin, String reference) {
        if (reference == null || reference.trim().isEmpty()) throw new IllegalArgumentException("Artwork unavailable");
        HttpUrl panel = NetSecurity.https(panelOrigin);
        HttpUrl resolved = reference.startsWith("/media/artwork/")
                ? panel.resolve(reference) : NetSecurity.https(reference);
        if (resolved == null || !NetSecurity.sameOrigin(panel, resolved)
                || !resolved.encodedPath().startsWith("/media/artwork/")
                || resolved.encodedPath().substring("/media/artwork/".length()).isEmpty()
                || resolved.query() != null || resolved.fragment() != null
                || !resolved.username().isEmpty() || !resolved.password().isEmpty()) {
            throw new IllegalArgumentException("Artwork unavailable");
        }
        return resolved;
    }
}
