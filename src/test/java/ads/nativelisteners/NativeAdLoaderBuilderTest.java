/*
 * Builds a native ad loader through NativeAdLoaderBuilder with two listeners registered, then
 * checks that the notifier and dispatcher runnables deliver to those same listeners when given an
 * AdHolder around the built loader. It then checks that ViewClickListener and ViewTouchListener
 * both run the AdViewHolder's handler, and that AdSignalDispatcher sends one object through the
 * holder's sender.
 */
package ads.nativelisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.internal.b31;
import com.google.android.gms.internal.h71;
import com.google.android.gms.internal.k6;
import com.google.android.gms.internal.l01;
import com.google.android.gms.internal.la;
import com.google.android.gms.internal.n01;
import com.google.android.gms.internal.u21;
import com.google.android.gms.internal.vv0;
import com.google.android.gms.internal.x21;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderBuilderTest {

  @Test
  public void builtLoaderReachesTheBuildersListeners() {
    List<Object> delivered = new ArrayList<>();
    // Both listeners append to one list, so the final assertion checks the order of the deliveries
    // as well as their content.
    u21 contentListener = delivered::add;
    // Template deliveries are recorded as strings, which keeps them distinct from the content ad,
    // which is stored as the object itself.
    b31 templateListener = ad -> delivered.add("template " + ad.M());
    NativeAdLoaderBuilder builder =
        new NativeAdLoaderBuilder(null, "unit-1", new h71(), new la(), null);
    builder.X6(contentListener);
    builder.I7("tpl", templateListener, new x21());
    // An empty template id is rejected, and the valid "tpl" registration made just before still
    // reaches the built loader.
    assertThrows(IllegalArgumentException.class, () -> builder.I7("", templateListener, null));

    NativeAdLoader loader = (NativeAdLoader) builder.U4();

    // The notifiers reach the listeners registered on the builder.
    AdHolder holder = new AdHolder(loader);
    l01 contentAd = new l01();
    new ContentAdLoadedNotifier(holder, contentAd).run();
    // The dispatcher and the loaded notifier each give one template delivery, so "template tpl" is
    // expected twice.
    new CustomTemplateDispatcher(holder, new n01("tpl")).run();
    new CustomTemplateLoadedNotifier(holder, "tpl",
        new k6(null, new n01("tpl"), null, null, null, null, null, null)).run();
    assertEquals(Arrays.asList(contentAd, "template tpl", "template tpl"), delivered);

    // Clicks and touches are handled; the touch is not consumed.
    int[] handled = {0};
    List<k6> sent = new ArrayList<>();
    vv0 request = new vv0();
    // sent::add collects whatever the holder sends, so the dispatcher's output can be inspected
    // below.
    AdViewHolder viewHolder = new AdViewHolder(sent::add, request, () -> handled[0]++);
    AdViewTracker tracker = new AdViewTracker();
    new ViewClickListener(viewHolder, tracker).onClick(null);
    assertFalse(new ViewTouchListener(viewHolder, tracker).onTouch(null, null));
    assertEquals(2, handled[0]);

    new AdSignalDispatcher(viewHolder).run();
    assertSame(request, sent.get(0).A);
    // The single sent object carries the holder's request in A and nothing in B.
    assertNull(sent.get(0).B);
  }
}
