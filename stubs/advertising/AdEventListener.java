// Stand-in for Play Services code: the listener for an ad view's events.
package advertising;

public abstract class AdEventListener {
}
