package ads.nativelisteners;

/**
 * Gives the notifiers the loader whose listeners they call.
 */
final class AdHolder {
  /**
   * Never reassigned; the notifiers reach the loader's listeners through it.
   */
  final NativeAdLoader adState;

  AdHolder(NativeAdLoader adState) {
    this.adState = adState;
  }
}
