// Stand-in for Google Maps' MapsInitializer (play-services-maps): nothing to load, so it always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
