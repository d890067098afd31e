/*
 * Pure checks and labels for the content refresh dialog: whether a panel supports refresh, whether
 * a job id or status is acceptable, and display names for stages and stage outcomes.
 */
package com.landevia.lumadock;

final class ContentRefreshPolicy {
  // Panels that don't advertise the capability still support it from version 1.0.15 on.
  static boolean supported(String version, boolean advertised) {
    // The version must be exactly three dot-separated groups of 1–4 digits, so "1.0.15-beta"
    // counts as unsupported unless advertised.
    if (advertised) return true; if (version == null || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) return false;
    String[] part = version.split("\\."); int major = Integer.parseInt(part[0]), minor = Integer.parseInt(part[1]), patch = Integer.parseInt(part[2]);
    // For example 1.0.14 gives false, while 1.0.15, 1.1.0 and 2.0.0 give true.
    return major > 1 || major == 1 && (minor > 0 || patch >= 15);
  }
  /**
   * Accepts 16 to 96 letters, digits, underscores or hyphens.
   */
  static boolean jobId(String id) { return id != null && id.matches("[A-Za-z0-9_-]{16,96}"); }
  static boolean terminal(String status) { return "ready".equals(status) || "partial".equals(status) || "failed".equals(status); }
  /**
   * Null and unknown names fall back to "Content".
   */
  static String stage(String name) { switch (name == null ? "" : name) {
    case "live": return "Live TV"; case "movies": return "Movies"; case "series": return "TV series";
    case "epg": return "Programme guide"; default: return "Content"; } }
  static String outcome(String status) { switch (status == null ? "" : status) {
    case "running": return "Updating…"; case "complete": return "Updated"; case "failed": return "Could not update";
    case "skipped": return "Not supplied by this source"; default: return "Waiting"; } }
}
