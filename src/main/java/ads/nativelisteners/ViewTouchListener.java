/*
 * Touch listener that does the same as the click listener for each touch event: it records the
 * interaction, then calls b() on the holder's handler if one is present.
 */
package ads.nativelisteners;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.internal.w5;

final class ViewTouchListener implements View.OnTouchListener {
  private AdViewHolder viewHolder;
  private AdViewTracker tracker;

  ViewTouchListener(AdViewHolder viewHolder, AdViewTracker tracker) {
    this.viewHolder = viewHolder;
    this.tracker = tracker;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    tracker.recordInteraction();
    w5 handler = viewHolder.interactionHandler;
    if (handler != null) {
      handler.b();
    }

    // Returning false leaves the event unconsumed, so the view still handles the touch normally.
    return false;
  }
}
