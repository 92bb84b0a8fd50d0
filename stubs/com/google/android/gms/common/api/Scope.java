// Stand-in for Google Play services (not to be had here): an OAuth scope a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped; the real Scope keeps it.
     */
    public Scope(String uri) {
    }
}
