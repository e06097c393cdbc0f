// Stand-in for the obfuscated load target com.c.a.ac (not served by any registry).
// AccountActivity, FanAccountActivity and UserAccountActivity implement it anonymously: the
// callers hide their progress bar in a(Drawable) (the load failed) and show it in b(Drawable)
// (the load is starting).
package com.c.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ac {
    /** The image was loaded. */
    void a(Bitmap bitmap, t.d from);

    /** The load failed; errorDrawable is the error image, if one was set. */
    void a(Drawable errorDrawable);

    /** The load is starting; placeHolderDrawable is the placeholder, if one was set. */
    void b(Drawable placeHolderDrawable);
}
