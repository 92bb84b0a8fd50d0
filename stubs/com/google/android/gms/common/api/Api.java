// Stand-in for Google Play services (not to be had here): names an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
    /**
     * The name is not kept.
     */
    public Api(String name) {
    }
}
