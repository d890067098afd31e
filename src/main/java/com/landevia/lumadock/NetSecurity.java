/*
 * Validates network destinations for the app's HTTP clients. https() and panelOrigin() accept only
 * HTTPS URLs that have no credentials or fragment and a dotted or IPv6-literal host that is not
 * local. sameOrigin() compares scheme, host and port. PUBLIC_DNS resolves names through the system
 * resolver but fails the whole lookup if any returned address is rejected by isPublic(), so
 * destinations are checked both when a URL is parsed and when a connection resolves its host.
 */
package com.landevia.lumadock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import okhttp3.Dns;
import okhttp3.HttpUrl;

final class NetSecurity {
  /**
   * A single non-public address among the results fails the lookup; the resolver does not filter
   * it out and continue.
   */
  static final Dns PUBLIC_DNS = hostname -> {
    List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
    if (addresses.isEmpty()) throw new UnknownHostException("Host unavailable");
    for (InetAddress address : addresses) {
      if (!isPublic(address)) throw new UnknownHostException(
          "Private network destinations are blocked");
    }
    return addresses;
  };

  static boolean isPublic(InetAddress address) {
    if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
        || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
    byte[] bytes = address.getAddress();
    if (bytes.length == 4) {
      int a = bytes[0] & 0xff, b = bytes[1] & 0xff;
      if (a == 0 || a == 10 || a == 127 || a >= 224) return false;
      if (a == 100 && b >= 64 && b <= 127) return false;
      if (a == 169 && b == 254) return false;
      if (a == 172 && b >= 16 && b <= 31) return false;
      if (a == 192 && b == 168) return false;
      if (a == 198 && (b == 18 || b == 19)) return false;
      if (a == 192 && (b == 0 || b == 88)) return false;
      if (a == 198 && b == 51) return false;
      if (a == 203 && b == 0) return false;
      return true;
    }
    if (bytes.length == 16) {
      if ((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x02) return false;
      if ((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x01) {
        int c = bytes[2] & 0xff, d = bytes[3] & 0xff;
        if (c == 0 || (c == 0x0d && d == 0xb8) || (c == 0 && d == 2)) return false;
      }
      return (bytes[0] & 0xe0) == 0x20;
    }
    // Any address length other than 4 or 16 bytes counts as not public.
    return false;
  }

  static HttpUrl https(String value) {
    HttpUrl url = HttpUrl.parse(value);
    if (url == null || !url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty()
        || url.fragment() != null) throw new IllegalArgumentException(
        "A valid HTTPS address is required.");
    String host = url.host().toLowerCase(Locale.ROOT);
    // A host with no dot and no colon, such as a bare intranet name, is rejected; IPv6 literals
    // pass because they contain colons.
    if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")
        || (!host.contains(".") && !host.contains(":"))) throw new IllegalArgumentException(
        "Use a public HTTPS hostname.");
    return url;
  }

  static String panelOrigin(String value) {
    HttpUrl url = https(value.trim());
    if (!url.encodedPath().equals("/") || url.query() != null) {
      throw new IllegalArgumentException(
          "Enter only the panel origin, for example https://panel.example.com");
    }
    String text = url.toString();
    return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
  }

  static boolean sameOrigin(HttpUrl left, HttpUrl right) {
    return left.scheme().equals(right.scheme()) && left.host().equals(right.host())
        && left.port() == right.port();
  }
}
