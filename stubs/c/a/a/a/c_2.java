// Stand-in for the obfuscated kit-registry class c.a.a.a.c_2 (not served by any registry).
// Written from the caller: SplashActivity calls c_2.a(this, new Twitter(authConfig)) on each start.
package c.a.a.a;

import android.content.Context;

public final class c_2 {

    /** A component handed to {@link #a(Context, Kit...)}. */
    public interface Kit {
    }

    private c_2() {
    }

    /** Registers the given kits: nothing here keeps or starts them. */
    public static void a(Context context, Kit... given) {
    }
}
