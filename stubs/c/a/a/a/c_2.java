// Stand-in for the obfuscated kit-registry class c.a.a.a.c_2 (not served by any registry).
// Written from the caller: SplashActivity calls c_2.a(this, new Twitter(authConfig)) on each start.
package c.a.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class c_2 {

    /** A component handed to {@link #a(Context, Kit...)}. */
    public interface Kit {
    }

    // One kit per class: a later registration replaces the earlier one.
    private static final Map<Class<?>, Kit> kits = new HashMap<>();

    private c_2() {
    }

    /** Registers the given kits. */
    public static synchronized void a(Context context, Kit... given) {
        for (Kit kit : given) {
            if (kit != null) {
                kits.put(kit.getClass(), kit);
            }
        }
    }
}
