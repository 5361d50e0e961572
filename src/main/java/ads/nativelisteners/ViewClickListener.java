/*
 * Click listener that records the interaction on the tracker and then calls b() on the view
 * holder's interaction handler, if one is set.
 */
package ads.nativelisteners;

import android.view.View;

import com.google.android.gms.internal.w5;

final class ViewClickListener implements View.OnClickListener {
  private AdViewHolder viewHolder;
  private AdViewTracker tracker;

  ViewClickListener(AdViewHolder viewHolder, AdViewTracker tracker) {
    this.viewHolder = viewHolder;
    this.tracker = tracker;
  }

  @Override
  public final void onClick(View view) {
    tracker.recordInteraction();
    // The handler is read at click time, so one set after this listener was attached is still
    // used.
    w5 handler = viewHolder.interactionHandler;
    if (handler != null) {
      handler.b();
    }
  }
}
