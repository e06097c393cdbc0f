// Stand-in for the obfuscated memory-policy enum com.c.a.p (not served by any registry).
// Callers pass p.NO_CACHE, p.NO_STORE to t's request builder; t hands them on to Picasso 2.5.2.
package com.c.a;

public enum p {
    /** Do not read the image from the memory cache. */
    NO_CACHE,
    /** Do not keep the loaded image in the memory cache. */
    NO_STORE
}
