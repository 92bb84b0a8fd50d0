// Stand-in for the Google Maps Android API: nothing needs to be set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Always 0, success; the real one can return an error code.
     */
    public static int initialize(Context context) {
        return 0;
    }
}
