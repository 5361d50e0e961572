package ads.nativelisteners;

/**
 * Receives the events of the ads a NativeAdLoader loads.
 */
public interface AdEventDelegate {
}
