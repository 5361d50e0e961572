/*
 * Checks CastOptions parcelling: a direct writeToParcel and CREATOR round trip gives back every
 * field, null constructor inputs come back normalised through readParcelable, and a parcel whose
 * content isn't a written CastOptions is rejected with IllegalArgumentException.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CastOptionsTest {

  @Test
  public void parcelRoundTripGivesBackEveryFieldAndNormalisesNulls() {
    CastOptions options = new CastOptions("APP1", Arrays.asList("urn:a", "urn:b"), true,
        new LaunchOptions(), false, new CastMediaOptions(), true, 0.25);
    Parcel parcel = Parcel.obtain();
    options.writeToParcel(parcel, 0);
    // A sentinel follows the options; reading 77 back afterwards proves createFromParcel consumed
    // exactly the bytes that writeToParcel wrote.
    parcel.writeInt(77);
    // Rewinds so that reading starts at the options.
    parcel.setDataPosition(0);
    CastOptions back = CastOptions.CREATOR.createFromParcel(parcel);
    assertEquals(77, parcel.readInt());
    assertEquals("APP1", back.getApplicationId());
    assertEquals(Arrays.asList("urn:a", "urn:b"), back.getSupportedNamespaces());
    assertTrue(back.isResumeSavedSession());
    assertNotNull(back.getLaunchOptions());
    assertFalse(back.isMediaNotificationsEnabled());
    assertNotNull(back.getMediaOptions());
    assertTrue(back.isStopReceiverApplication());
    assertEquals(0.25, back.getVolumeDelta(), 0);

    // Through the Parcelable machinery, with null inputs.
    parcel = Parcel.obtain();
    // Application id, namespaces, launch options and media options are all null here.
    parcel.writeParcelable(new CastOptions(null, null, false, null, true, null, false, 1.5), 0);
    parcel.setDataPosition(0);
    CastOptions normalised =
        parcel.readParcelable(CastOptions.class.getClassLoader(), CastOptions.class);
    // The null id reads back as "" and the null namespace list as an empty list.
    assertEquals("", normalised.getApplicationId());
    assertEquals(Collections.emptyList(), normalised.getSupportedNamespaces());
    // Launch options are non-null even though null was passed, while the null media options stay
    // null.
    assertNotNull(normalised.getLaunchOptions());
    assertTrue(normalised.isMediaNotificationsEnabled());
    assertNull(normalised.getMediaOptions());
    assertEquals(1.5, normalised.getVolumeDelta(), 0);

    Parcel bad = Parcel.obtain();
    // The parcel holds a single int and nothing else, so it cannot be read as a CastOptions.
    bad.writeInt(0x1234);
    bad.setDataPosition(0);
    assertThrows(IllegalArgumentException.class, () -> CastOptions.CREATOR.createFromParcel(bad));
  }
}
