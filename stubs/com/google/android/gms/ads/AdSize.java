// Stand-in for Play Services code: an ad size in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts dp to pixels, without Play Services' full-width and auto-height handling.
 */
public class AdSize {
    private final int widthDp;
    private final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthInPixels(Context context) {
        return toPixels(context, widthDp);
    }

    public int getHeightInPixels(Context context) {
        return toPixels(context, heightDp);
    }

    private static int toPixels(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
