/*
 * Sends JSON requests to a single panel origin over OkHttp and hands back the parsed reply. get,
 * post and anonymous all go through call. call checks the route, builds the URL from the stored
 * origin and adds the bearer token when asked. It turns redirects, unparseable bodies and non-2xx
 * replies into IOExceptions. readBounded, safeMessage, query and json are static helpers that need
 * no instance state.
 */
package com.landevia.lumadock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    static final String DEFAULT_ORIGIN = "https://panel.example";
    /**
     * Redirects are not followed and no cookies are kept, so a 3xx reply comes back to call, which
     * rejects it. Host lookups go through NetSecurity.PUBLIC_DNS.
     */
    final OkHttpClient http = new OkHttpClient.Builder()
            .dns(NetSecurity.PUBLIC_DNS).followRedirects(false).followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).callTimeout(60, TimeUnit.SECONDS).build();

    final String origin;
    /**
     * volatile so a token replaced on one thread is seen by requests made on another; null or
     * empty means no Authorization header is sent.
     */
    volatile String bearer;

    ApiClient(String baseUrl, String bearerToken) {
        origin = NetSecurity.panelOrigin(baseUrl);
        bearer = bearerToken;
    }

    JSONObject get(String path) throws Exception {
        return call("GET", path, null, true);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return call("POST", path, body, true);
    }

    /**
     * Always a POST, and never carries the Authorization header even when a token is set.
     */
    JSONObject anonymous(String path, JSONObject body) throws Exception {
        return call("POST", path, body, false);
    }

    JSONObject call(String method, String path, JSONObject body, boolean withToken) throws Exception {
        // Only paths under /api/ or exactly /health pass; for example "/media/x" throws before any
        // network call.
        if (!path.startsWith("/api/") && !path.equals("/health")) {
            throw new IllegalArgumentException("Invalid API route.");
        }
        HttpUrl url = NetSecurity.https(origin + path);
        // Rechecks that joining origin and path still points at the origin itself, and refuses the
        // request otherwise.
        if (!NetSecurity.sameOrigin(url, NetSecurity.https(origin))) {
            throw new SecurityException("API origin changed.");
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-LumaDock-Client", "android");
        if (withToken && bearer != null && !bearer.isEmpty()) {
            builder.header("Authorization", "Bearer " + bearer);
        }
        // Every method except GET carries a JSON body, sending "{}" when body is null.
        if (!method.equals("GET")) {
            builder.method(method, RequestBody.create(body == null ? "{}" : body.toString(), MediaType.get("application/json; charset=utf-8")));
        }
        try (Response response = http.newCall(builder.build()).execute()) {
            // Checked before the body is read, because the client does not follow redirects on its
            // own.
            if (response.code() >= 300 && response.code() < 400) {
                throw new IOException("Panel redirects are blocked. Enter the final HTTPS panel origin.");
            }
            if (response.body() == null) {
                throw new IOException("The panel returned an empty response.");
            }
            String text = readBounded(response.body().byteStream(), 8 * 1024 * 1024);
            JSONObject json;
            // Error replies must also be JSON; otherwise only the status code is reported, never
            // the raw body.
            try {
                json = new JSONObject(text);
            } catch (JSONException error) {
                throw new IOException("The panel returned an invalid response (HTTP " + response.code() + ").");
            }
            // For a non-2xx reply the "error" field, passed through safeMessage, becomes the
            // message, and the status travels in ApiException.
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), safeMessage(json.optString("error", "Request failed (HTTP " + response.code() + ").")));
            }
            return json;
        }
    }

    /**
     * Buffers the whole stream and decodes it once as UTF-8, so characters split across reads come
     * out intact. The limit is checked before each write: with maximum 10000, a second 8192-byte
     * read brings total to 16384 and throws, and that chunk is never kept.
     */
    static String readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maximum) {
                throw new IOException("Response exceeded the safe size limit.");
            }
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Null or blank text gets a fixed fallback. Otherwise URLs become "[address hidden]", the
     * value after bearer, token, password or authorization becomes "[hidden]" with the keyword
     * kept, and the result is cut to 240 characters.
     */
    static String safeMessage(String value) {
        if (value == null || value.trim().isEmpty()) return "Connection failed. Check the panel and try again.";
        // Hides addresses and credential-like values before the text reaches the user.
        String clean = value.replaceAll("https?://[^\\s]+", "[address hidden]")
                .replaceAll("(?i)(bearer|token|password|authorization)[=: ]+[^\\s,]+", "$1 [hidden]");
        return clean.substring(0, Math.min(240, clean.length()));
    }

    /**
     * Form-encodes for a query string, so a space becomes "+". UTF-8 is always present, so the
     * checked exception is only rethrown unchecked.
     */
    static String query(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Arguments alternate key, value, as in json("id", 5, "name", "x"), and keys go through
     * String.valueOf. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
     * JSONException from put is rethrown as IllegalArgumentException.
     */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                object.put(String.valueOf(pairs[index]), pairs[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    /**
     * Keeps the HTTP status next to the cleaned message, so callers can branch on codes such as
     * 401.
     */
    static final class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }
}
