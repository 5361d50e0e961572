// Stand-in for Play Services code: a logger named by its tag.
package com.google.android.gms.internal;

public class em {
    private final String tag;

    public em(String tag) {
        this.tag = tag;
    }
}
