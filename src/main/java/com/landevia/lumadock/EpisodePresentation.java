/*
 * Builds display strings for an episode, treating null, the literal "null" and blank text as
 * missing and falling back to the series or alternative value.
 */
package com.landevia.lumadock;

final class EpisodePresentation {
  private static String clean(String value) { return value == null || value.equals("null") ? "" : value.trim(); }

  static String heading(String seriesTitle, String episodeTitle) {
    String series = clean(seriesTitle);
    return series.isEmpty() ? clean(episodeTitle) : series;
  }

  /**
   * Returns empty when there is no series title; season 2, number 5 and title "Pilot" give "S2 ·
   * E5 · Pilot", and a negative season or number is left out.
   */
  static String episode(String seriesTitle, String title, String fallback, int season, int number) {
    if (clean(seriesTitle).isEmpty()) return "";
    String episode = clean(title); if (episode.isEmpty()) episode = clean(fallback);
    StringBuilder label = new StringBuilder();
    if (season >= 0) label.append("S").append(season);
    // The separator is added only when an earlier part was written.
    if (number >= 0) label.append(label.length() > 0 ? " · " : "").append("E").append(number);
    if (!episode.isEmpty()) label.append(label.length() > 0 ? " · " : "").append(episode);
    return label.toString();
  }

  static String artwork(String episodeArtwork, String seriesArtwork) {
    String episode = clean(episodeArtwork);
    return episode.isEmpty() ? clean(seriesArtwork) : episode;
  }
}
