// Stand-in for the obfuscated sign-in callback com.twitter.sdk.android.core.e<T> (not served by
// any registry). Written from LoginActivity, which subclasses it anonymously.
package com.twitter.sdk.android.core;

public abstract class e<T> {
    /** Called with the result of a successful sign-in. */
    public abstract void a(l<T> result);

    /** Called when the sign-in fails. */
    public abstract void a(s error);
}
