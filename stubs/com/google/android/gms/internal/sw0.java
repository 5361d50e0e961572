// Stand-in for Play Services code: the ad loader that an ad loader builder returns.
package com.google.android.gms.internal;

public interface sw0 {
}
