// Stand-in for Play Services code: the SafeParcel writer.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes an object as a header (magic 0x4F45 and its size) followed by fields. A fixed-size field
 * starts with {@code size << 16 | id}, any other with {@code 0xFFFF0000 | id} and then the size as
 * an int. A null value is left out.
 */
public final class xm {
    private static final int OBJECT_HEADER = 0x4F45;

    private xm() {
    }

    /** Opens the object header; returns the position its size is counted from. */
    public static int A(Parcel p) {
        return begin(p, OBJECT_HEADER);
    }

    /** Closes the object header opened at start. */
    public static void v(Parcel p, int start) {
        finish(p, start);
    }

    public static void k(Parcel p, int id, String value, boolean writeNull) {
        // writeNull is ignored here and in x and g: null is always left out, while the real writer
        // writes an empty field when writeNull is true.
        if (value == null) {
            return;
        }
        int start = begin(p, id);
        p.writeString(value);
        finish(p, start);
    }

    public static void x(Parcel p, int id, List<String> value, boolean writeNull) {
        if (value == null) {
            return;
        }
        int start = begin(p, id);
        p.writeStringList(value);
        finish(p, start);
    }

    public static void m(Parcel p, int id, boolean value) {
        header(p, id, 4);
        p.writeInt(value ? 1 : 0);
    }

    public static void g(Parcel p, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            return;
        }
        int start = begin(p, id);
        value.writeToParcel(p, flags);
        finish(p, start);
    }

    public static void b(Parcel p, int id, double value) {
        header(p, id, 8);
        p.writeDouble(value);
    }

    private static void header(Parcel p, int id, int size) {
        p.writeInt(size << 16 | id);
    }

    // Writes a long header with a size placeholder, patched by finish.
    private static int begin(Parcel p, int id) {
        p.writeInt(0xFFFF0000 | id);
        p.writeInt(0);
        return p.dataPosition();
    }

    private static void finish(Parcel p, int start) {
        int end = p.dataPosition();
        p.setDataPosition(start - 4);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }
}
