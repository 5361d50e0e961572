// Stand-in for Play Services code: the listener for an ad view's events.
package com.google.android.gms.ads;

/**
 * No callbacks in this stub; the real class has onAdLoaded and others.
 */
public abstract class AdListener {
}
