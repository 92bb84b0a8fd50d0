// Stand-in for Google+ sign-in (not rebuilt here): the signed-in person is known by the account's
// name, and there is none while nobody is signed in.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    public static final class PeopleApi {
        public static Person getCurrentPerson(final GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            // The id here is the account name, unlike Google+, which gives a profile id.
            final String id = client.getAccountName();
            return new Person() {
                public String getId() {
                    return id;
                }
            };
        }
    }
}
