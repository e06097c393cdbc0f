// Stand-in for the obfuscated blur-dialog helper com.b.a.a.a.b_2 (not served by any registry).
// Written from the four BlurDialog* fragments, which call a() in onCreate, b() in
// onActivityCreated, c() in onStart and d() in onDismiss. No blur: c() only dims what is behind
// the dialog; the other steps need nothing.
package com.b.a.a.a;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;

public class b_2 {
    private static final float DIM_AMOUNT = 0.6f;

    private final DialogFragment fragment;

    public b_2(DialogFragment fragment) {
        this.fragment = fragment;
    }

    /** onCreate step: nothing to prepare. */
    public void a() {
    }

    /** onActivityCreated step: nothing to prepare. */
    public void b() {
    }

    /** onStart step: dims the background behind the dialog window. */
    public void c() {
        Dialog dialog = fragment.getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(DIM_AMOUNT);
        }
    }

    /** onDismiss step: nothing to undo. */
    public void d() {
    }
}
