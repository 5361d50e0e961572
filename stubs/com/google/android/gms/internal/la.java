// Stand-in for Play Services code: a type the ads and cast code only pass around.
package com.google.android.gms.internal;

public class la {
}
