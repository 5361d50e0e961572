/*
 * Hosts one ad view as child 0, centering it and sizing itself from it, or from the delegate's ad
 * size when that child is missing or gone. Listener, size and ad unit id all live in the by0
 * delegate. Children after index 0 are neither measured nor placed.
 */
package ads.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdListener;

import com.google.android.gms.internal.by0;
import com.google.android.gms.internal.ia;
import com.google.android.gms.internal.k0_2;

/**
 * Every accessor forwards to the delegate that the constructor creates.
 */
@k0_2
public final class AdView extends ViewGroup {
    /**
     * Created once in the constructor; accessors dereference it without a null check.
     */
    private by0 delegate;

    public final AdListener getAdListener() {
        return this.delegate.b();
    }

    public final AdSize getAdSize() {
        return this.delegate.c();
    }

    public final String getAdUnitId() {
        return this.delegate.e();
    }

    // Centers the first visible child within this view's bounds.
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View childAt = getChildAt(0);
        if (childAt == null || childAt.getVisibility() == View.GONE) {
            return;
        }
        int measuredWidth = childAt.getMeasuredWidth();
        int measuredHeight = childAt.getMeasuredHeight();
        // Negative when the child is larger than this view, giving a negative offset so the child
        // overflows on both sides.
        int freeWidth = (right - left) - measuredWidth;
        int freeHeight = (bottom - top) - measuredHeight;
        // Example: width 320 with a 300 child leaves 20, so childLeft is 10; an odd 21 also gives
        // 10, putting the spare pixel on the right.
        int childLeft = freeWidth / 2;
        int childTop = freeHeight / 2;
        childAt.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
    }

    // Without a visible child, the size falls back to the configured ad size.
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize adSize;
        int width;
        int height;
        View childAt = getChildAt(0);
        if (childAt == null || childAt.getVisibility() == View.GONE) {
            // With no ad size set, measuring reports 0 by 0.
            try {
                // A NullPointerException here is logged and handled like an unset size.
                adSize = getAdSize();
            } catch (NullPointerException e) {
                ia.d("Unable to retrieve ad size.", e);
                adSize = null;
            }
            if (adSize != null) {
                Context context = getContext();
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            } else {
                width = 0;
                height = 0;
            }
        } else {
            // Applies this view's padding and the child's layout params before the child's size is
            // read.
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            width = childAt.getMeasuredWidth();
            height = childAt.getMeasuredHeight();
        }
        // Example: a desired 320 under AT_MOST 300 resolves to 300, under EXACTLY 400 to 400, and
        // under UNSPECIFIED stays 320.
        setMeasuredDimension(View.resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), View.resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public final void setAdListener(AdListener listener) {
        this.delegate.m(listener);
    }

    public final void setAdSize(AdSize adSize) {
        this.delegate.n(adSize);
    }

    public final void setAdUnitId(String adUnitId) {
        this.delegate.o(adUnitId);
    }

    /**
     * Creates the delegate that holds the listener, ad size and ad unit id.
     */
    public AdView(Context context) {
        super(context);
        this.delegate = new by0();
    }
}
