/*
 * Checks AdView's measuring and layout at 2 pixels per dp: with no ad size it measures 0 by 0,
 * with an AdSize it measures to that size in pixels, a visible child is centred in the laid-out
 * bounds, and a gone child no longer counts.
 */
package ads.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdViewTest {

  @Test
  public void measuresToTheAdSizeWithoutAChildAndCentresAVisibleChild() {
    Context context = RuntimeEnvironment.getApplication();
    // UNSPECIFIED specs let AdView choose its own size, so the results show what it derives.
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    AdView adView = new AdView(context);

    adView.measure(unspecified, unspecified);
    assertEquals(0, adView.getMeasuredWidth());
    assertEquals(0, adView.getMeasuredHeight());

    // xhdpi: 2 pixels per dp.
    adView.setAdSize(new AdSize(320, 50));
    adView.measure(unspecified, unspecified);
    // 320 dp times 2 gives 640, and 50 dp times 2 gives 100.
    assertEquals(640, adView.getMeasuredWidth());
    assertEquals(100, adView.getMeasuredHeight());

    View child = new View(context);
    adView.addView(child, new ViewGroup.LayoutParams(40, 20));
    adView.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
    adView.layout(0, 0, 100, 50);
    // The child is 40 by 20 in 100 by 50, so left = (100 - 40) / 2 = 30, top = (50 - 20) / 2 = 15,
    // right = 30 + 40 = 70 and bottom = 15 + 20 = 35.
    assertEquals(30, child.getLeft());
    assertEquals(15, child.getTop());
    assertEquals(70, child.getRight());
    assertEquals(35, child.getBottom());

    // A gone child leaves the size to the ad size again.
    child.setVisibility(View.GONE);
    adView.measure(unspecified, unspecified);
    // The width is back to 640 even though the child is still attached.
    assertEquals(640, adView.getMeasuredWidth());
  }
}
