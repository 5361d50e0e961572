package ads.nativelisteners;

/**
 * Counts the clicks and touches on an ad view.
 */
final class AdViewTracker {
  int interactions;

  /**
   * This is not synchronized, so calls from more than one thread can lose counts.
   */
  void recordInteraction() {
    interactions++;
  }
}
