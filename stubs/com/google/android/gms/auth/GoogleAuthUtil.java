// Stand-in for Google sign-in tokens (not rebuilt here): no account is signed in, so no token is
// ever given.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException {
        // Always throws here; the real call returns a token.
        throw new IOException("No signed-in account: " + accountName);
    }
}
