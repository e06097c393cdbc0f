/*
 * Shows the fan welcome layout as an AlertDialog in the AppThemeDialogBlur style, and records that
 * it was shown in AppCache.fanWelcomeShown. Both the clicktoclose button and the close image
 * report choice 1 to callback and then dismiss, so callback must be assigned before the user can
 * tap. A b_2 helper made from this fragment is called in lifecycle order: a in onCreate, b in
 * onActivityCreated, c in onStart and d in onDismiss. It must therefore exist from onCreate on,
 * before the later hooks run.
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
import android.widget.Button;
import android.widget.ImageView;

import com.app.toptrack.R;

import toptrack.com.toptrack.Utils.AppCache;

public class BlurDialogFanWelcomeMessage  extends DialogFragment {

    private com.b.a.a.a.b_2 blurHelper;
    /**
     * Kept in a field because the click listeners, made before the dialog is shown, dismiss it
     * after onCreateDialog has returned.
     */
    private AlertDialog dialog;
    public DialogHelper.ChoiceListener callback;

    public static BlurDialogFanWelcomeMessage newInstance() {
        return new BlurDialogFanWelcomeMessage();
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
        // Below HONEYCOMB the Builder constructor that takes a theme does not exist, so the
        // default dialog is returned without the layout, the listeners or the fanWelcomeShown
        // flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Set while the dialog is built, before any click, so the flag is true however the
            // dialog later goes away.
            AppCache.fanWelcomeShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppThemeDialogBlur);
            View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_fan_welcome, null);
            builder.setView(v);
            dialog = builder.create();

            Button btn = (Button) v.findViewById(R.id.clicktoclose);
            ImageView btn_close = (ImageView) v.findViewById(R.id.imageCloseDialog);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same choice value 1 as the close image, so the listener cannot tell
                    // which control was tapped.
                    callback.onChoice(1);
                    dialog.dismiss();
                }
            });

            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onChoice(1);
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
        this.blurHelper.d();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.blurHelper.c();
    }

}
