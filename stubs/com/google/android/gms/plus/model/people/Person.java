// Stand-in for Google+ sign-in (not rebuilt here): a signed-in person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();
}
