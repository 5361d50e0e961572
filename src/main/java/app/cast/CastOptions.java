/*
 * Holds the settings for a cast session: an application id, a list of namespaces, three flags,
 * launch and media options, and a volume step. The package-private constructor normalizes its
 * inputs so the id, the namespace list and the launch options are never null, while media options
 * are stored as given. The getters expose the stored values. writeToParcel writes each value under
 * ids 2 through 9, between an opening call to xm.A and a closing call to xm.v.
 */
package app.cast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.internal.um;
import com.google.android.gms.internal.xm;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CastOptions extends um {

    /**
     * Under the Parcelable contract, Android uses this creator to rebuild instances that were
     * written to a Parcel.
     */
    public static final Parcelable.Creator<CastOptions> CREATOR = new CastOptionsCreator();

    private String applicationId;
    private final List<String> supportedNamespaces;
    private final boolean resumeSavedSession;
    private final LaunchOptions launchOptions;
    private final boolean mediaNotificationsEnabled;
    private final CastMediaOptions mediaOptions;
    private final boolean stopReceiverApplication;
    private final double volumeDelta;

    CastOptions(String applicationId, List<String> supportedNamespaces,
            boolean resumeSavedSession, LaunchOptions launchOptions,
            boolean mediaNotificationsEnabled, CastMediaOptions mediaOptions,
            boolean stopReceiverApplication, double volumeDelta) {
        // TextUtils.isEmpty is true for both null and zero length, so the stored id is never null.
        this.applicationId = (TextUtils.isEmpty(applicationId) ? "" : applicationId);
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // appear here. A null list gives size 0, which skips addAll and leaves an empty list.
        final int size = (supportedNamespaces == null ? 0 : supportedNamespaces.size());
        this.supportedNamespaces = new ArrayList<>(size);
        if (size > 0) {
            this.supportedNamespaces.addAll(supportedNamespaces);
        }
        this.resumeSavedSession = resumeSavedSession;
        // A null argument is replaced by a default LaunchOptions, so getLaunchOptions never
        // returns null; mediaOptions below gets no such default and may be null.
        this.launchOptions = (launchOptions == null ? new LaunchOptions() : launchOptions);
        this.mediaNotificationsEnabled = mediaNotificationsEnabled;
        this.mediaOptions = mediaOptions;
        this.stopReceiverApplication = stopReceiverApplication;
        this.volumeDelta = volumeDelta;
    }

    public CastMediaOptions getMediaOptions() {
        return mediaOptions;
    }

    public boolean isStopReceiverApplication() {
        return stopReceiverApplication;
    }

    public LaunchOptions getLaunchOptions() {
        return launchOptions;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isMediaNotificationsEnabled() {
        return mediaNotificationsEnabled;
    }

    public boolean isResumeSavedSession() {
        return resumeSavedSession;
    }

    /**
     * Returns a read-only view of the supported namespaces.
     */
    public List<String> getSupportedNamespaces() {
        return Collections.unmodifiableList(supportedNamespaces);
    }

    public double getVolumeDelta() {
        return volumeDelta;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value returned by xm.A is handed to xm.v after the last field write.
        int safeParcelStart = xm.A(dest);

        xm.k(dest, 2, getApplicationId(), false);
        // The unmodifiable view from the getter is written, not the internal list itself.
        xm.x(dest, 3, getSupportedNamespaces(), false);
        xm.m(dest, 4, isResumeSavedSession());
        xm.g(dest, 5, getLaunchOptions(), flags, false);
        xm.m(dest, 6, isMediaNotificationsEnabled());
        xm.g(dest, 7, getMediaOptions(), flags, false);
        xm.m(dest, 8, isStopReceiverApplication());
        xm.b(dest, 9, getVolumeDelta());

        xm.v(dest, safeParcelStart);
    }
}
