/*
 * Supplies cast options and any extra session providers, each built from a given Context.
 */
package app.cast;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
