/*
 * The constructor ignores all three arguments and only creates an em labelled "PrecacheManager",
 * keeping no reference to it.
 */
package app.cast;

import com.google.android.gms.internal.em;
import com.google.android.gms.internal.hl;

public class PrecacheManager {

    public PrecacheManager(CastOptions castOptions, SessionOptions sessionOptions, hl callbacks) {
        new em("PrecacheManager");
    }
}
