// Stand-in for play-services-maps (only the androidx 17.0.0 is served, which does not fit support 25): no map is rendered.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        // Always 0 with no setup; the real one initializes Maps and may return an error code.
        return 0;
    }
}
