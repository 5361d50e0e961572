package app.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

/**
 * Reads back the SafeParcel layout CastOptions.writeToParcel writes: an object header (magic
 * 0x4F45 and size), then fields 2 to 9, each with a header of {@code size << 16 | id} (or
 * {@code 0xFFFF0000 | id} and the size as the next int). Unknown fields are skipped and absent
 * ones keep their defaults.
 */
public final class CastOptionsCreator implements Parcelable.Creator<CastOptions> {

    @Override
    public CastOptions createFromParcel(Parcel in) {
        int header = in.readInt();
        // Only the low 16 bits hold the magic; the high half is the size or 0xFFFF.
        if ((header & 0xFFFF) != 0x4F45) {
            throw new IllegalArgumentException("not a CastOptions parcel, header 0x"
                    + Integer.toHexString(header));
        }
        int size = readSize(in, header);
        // end counts from just after the size. For example, header 0x00204F45 read at position 0
        // gives size 32 and end 36.
        int end = in.dataPosition() + size;

        String applicationId = null;
        List<String> supportedNamespaces = null;
        boolean resumeSavedSession = false;
        LaunchOptions launchOptions = null;
        boolean mediaNotificationsEnabled = false;
        CastMediaOptions mediaOptions = null;
        boolean stopReceiverApplication = false;
        double volumeDelta = 0;

        // Fields are read only up to end, so a parcel carrying more data after this object is left
        // intact.
        while (in.dataPosition() < end) {
            int field = in.readInt();
            int fieldSize = readSize(in, field);
            int fieldStart = in.dataPosition();
            switch (field & 0xFFFF) {
                case 2:
                    applicationId = in.readString();
                    break;
                case 3:
                    supportedNamespaces = in.createStringArrayList();
                    break;
                case 4:
                    // Any nonzero int reads as true.
                    resumeSavedSession = in.readInt() != 0;
                    break;
                case 5:
                    launchOptions = LaunchOptions.CREATOR.createFromParcel(in);
                    break;
                case 6:
                    mediaNotificationsEnabled = in.readInt() != 0;
                    break;
                case 7:
                    mediaOptions = CastMediaOptions.CREATOR.createFromParcel(in);
                    break;
                case 8:
                    stopReceiverApplication = in.readInt() != 0;
                    break;
                case 9:
                    volumeDelta = in.readDouble();
                    break;
                default:
                    break;
            }
            // The reader jumps to the field's declared end whatever its reader consumed, so
            // unknown fields are skipped and the next header stays aligned.
            in.setDataPosition(fieldStart + fieldSize);
        }
        // This leaves the parcel just after this object for any later reads.
        in.setDataPosition(end);

        return new CastOptions(applicationId, supportedNamespaces, resumeSavedSession,
                launchOptions, mediaNotificationsEnabled, mediaOptions, stopReceiverApplication,
                volumeDelta);
    }

    @Override
    public CastOptions[] newArray(int size) {
        return new CastOptions[size];
    }

    // The size is in the header's high half, or in the next int when that half is 0xFFFF.
    private static int readSize(Parcel in, int header) {
        // For example, 0x00084F45 gives 8, while 0xFFFF0005 takes the size from the following int.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : header >>> 16;
    }
}
