/*
 * Shows a non-cancelable AlertDialog that offers fan or artist registration from the login flow.
 * Tapping the fan or artist panel starts RegisterFanActivity or RegisterActivity and dismisses the
 * dialog; the close image reports choice 1 to callback and dismisses. Back presses and outside
 * touches do nothing, because both the fragment and the dialog are set non-cancelable. The b_2
 * helper is called a in onCreate, b in onActivityCreated, c in onStart and d in onDismiss. The
 * root view is made transparent when it is inflated and again once the activity exists.
 */
package toptrack.com.toptrack.Views.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.toptrack.R;

import toptrack.com.toptrack.Views.RegisterActivity;
import toptrack.com.toptrack.Views.RegisterFanActivity;

public class BlurDialogRegisterInLoginMessage extends DialogFragment {

    private com.b.a.a.a.b_2 blurHelper;
    private AlertDialog dialog;
    public DialogHelper.ChoiceListener callback;
    /**
     * Holds the most recently created instance; each newInstance call overwrites it.
     */
    private static BlurDialogRegisterInLoginMessage instance;

    public static BlurDialogRegisterInLoginMessage newInstance() {
        instance = new BlurDialogRegisterInLoginMessage();
        // This is the fragment-level flag; onCreateDialog also sets the dialog itself
        // non-cancelable.
        instance.setCancelable(false);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.blurHelper.b();

        // A dialog fragment may have no content view, hence the null check before changing its
        // background.
        if(getView() != null){
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.blurHelper = new com.b.a.a.a.b_2(this);
        this.blurHelper.a();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Guarded because the fragment may have no view yet while the dialog is being built.
        if(getView() != null){
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
        // The two-argument Builder constructor needs HONEYCOMB; older versions get the default
        // dialog with no layout or listeners.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppThemeDialogBlur);
            View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_register_in_login, null);

            v.setBackgroundColor(Color.TRANSPARENT);
            builder.setView(v);
            dialog = builder.create();
            // Together with the fragment flag, this leaves the three clickable views below as the
            // only ways to close the dialog.
            dialog.setCancelable(false);

            ImageView btn_close = (ImageView) v.findViewById(R.id.imageCloseDialog);
            LinearLayout btnFan = (LinearLayout) v.findViewById(R.id.layout_fan);
            LinearLayout btnArtist = (LinearLayout) v.findViewById(R.id.layout_artist);

            btnFan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The registration screen is started before dismiss, while the fragment still
                    // has its activity for the Intent.
                    startActivity(new Intent(getActivity(), RegisterFanActivity.class));
                    dialog.dismiss();
                }
            });

            btnArtist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), RegisterActivity.class));
                    dialog.dismiss();
                }
            });

            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the close image reports to callback; the two registration choices never
                    // call it.
                    callback.onChoice(1);
                    dialog.dismiss();
                }
            });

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
