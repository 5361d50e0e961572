// Stand-in for Play Services code: the media options of a cast session.
package com.google.android.gms.cast.framework.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels nothing; Play Services parcels its notification, receiver and controller settings.
 */
public class CastMediaOptions implements Parcelable {
    public static final Parcelable.Creator<CastMediaOptions> CREATOR = new Parcelable.Creator<CastMediaOptions>() {
        @Override
        public CastMediaOptions createFromParcel(Parcel in) {
            return new CastMediaOptions();
        }

        @Override
        public CastMediaOptions[] newArray(int size) {
            return new CastMediaOptions[size];
        }
    };

    public CastMediaOptions() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
