package com.landevia.lumadock;

final class PlaybackStartPolicy {
  // Starts from the furthest known position unless a restart is requested.
  static long position(boolean restartFromBeginning, long storedPositionMs, long resumePositionMs) {
    if (restartFromBeginning) return 0;
    // Negative stored or resume positions clamp to 0.
    return Math.max(0, Math.max(storedPositionMs, resumePositionMs));
  }
}
