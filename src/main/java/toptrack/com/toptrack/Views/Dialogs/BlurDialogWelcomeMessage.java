/*
 * Shows the general welcome layout as an AlertDialog in the AppThemeDialogBlur style. Both the
 * clicktoclose panel and the close image only dismiss it: they do not call callback or set any
 * AppCache flag. A b_2 helper created from this fragment is called a in onCreate, b in
 * onActivityCreated, c in onStart and d in onDismiss. Those later hooks therefore depend on
 * onCreate having run first.
 */
package toptrack.com.toptrack.Views.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.toptrack.R;

public class BlurDialogWelcomeMessage  extends DialogFragment {

    private com.b.a.a.a.b_2 blurHelper;
    /**
     * Kept in a field because the click listeners dismiss it after onCreateDialog has returned.
     */
    private AlertDialog dialog;
    public DialogHelper.ChoiceListener callback;

    public static BlurDialogWelcomeMessage newInstance() {
        return new BlurDialogWelcomeMessage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.blurHelper.b();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.blurHelper = new com.b.a.a.a.b_2(this);
        this.blurHelper.a();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Builder constructor that takes a theme appears at HONEYCOMB; below it the default
        // dialog is returned with no layout and no listeners.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppThemeDialogBlur);
            View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_welcome, null);
            builder.setView(v);

            dialog = builder.create();
            // In this layout clicktoclose is a LinearLayout, unlike the Button in the fan welcome
            // layout, so the cast has to match this layout.
            LinearLayout btn = (LinearLayout) v.findViewById(R.id.clicktoclose);
            ImageView btn_close = (ImageView) v.findViewById(R.id.imageCloseDialog);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     dialog.dismiss();
                }
            });

            // Both window dimensions use WRAP_CONTENT, so the window takes the size of the
            // inflated layout.
            dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;

            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // d runs before super.onDismiss, closing the sequence that a began in onCreate.
        this.blurHelper.d();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.blurHelper.c();
    }
}
