/*
 * Shows a non-cancelable AlertDialog that prompts registration, with fan and artist panels, an
 * already-registered link and a close image. The fan, artist and link views start
 * RegisterFanActivity, RegisterActivity or LoginActivity but leave the dialog open. Only the close
 * image reports choice 1 to callback and dismisses. Before opening the login screen, the link sets
 * AppCache.stayOnLoginScreen. The fragment and the dialog are both non-cancelable, so back presses
 * and outside touches do not close it. The b_2 helper is called a in onCreate, b in
 * onActivityCreated, c in onStart and d in onDismiss.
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
import android.widget.TextView;

import com.app.toptrack.R;

import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.LoginActivity;
import toptrack.com.toptrack.Views.RegisterActivity;
import toptrack.com.toptrack.Views.RegisterFanActivity;

public class BlurDialogRegisterMessage extends DialogFragment {

    private com.b.a.a.a.b_2 blurHelper;
    private AlertDialog dialog;
    public DialogHelper.ChoiceListener callback;
    /**
     * Overwritten by each newInstance call, so it refers only to the latest instance.
     */
    private static BlurDialogRegisterMessage instance;

    public static BlurDialogRegisterMessage newInstance() {
        instance = new BlurDialogRegisterMessage();
        // Fragment-level flag; onCreateDialog sets the same flag on the dialog, so both layers
        // ignore back presses and outside touches.
        instance.setCancelable(false);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.blurHelper.b();

        // Runs only when the fragment has a content view; otherwise only the inflated layout is
        // made transparent in onCreateDialog.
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
        if(getView() != null){
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
        // The Builder constructor that takes a theme needs HONEYCOMB; older versions get the
        // default dialog with none of the views or listeners.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppThemeDialogBlur);
            View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_register, null);

            // The root is made transparent so the layout draws no background of its own over the
            // themed dialog window.
            v.setBackgroundColor(Color.TRANSPARENT);
            builder.setView(v);
            dialog = builder.create();
            dialog.setCancelable(false);

            ImageView btn_close = (ImageView) v.findViewById(R.id.imageCloseDialog);
            TextView tv_already = (TextView) v.findViewById(R.id.tv_already);
            LinearLayout btnFan = (LinearLayout) v.findViewById(R.id.layout_fan);
            LinearLayout btnArtist = (LinearLayout) v.findViewById(R.id.layout_artist);

            btnFan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the close image, this handler does not dismiss, so the dialog stays
                    // open behind the started registration screen.
                    startActivity(new Intent(getActivity(), RegisterFanActivity.class));
                }
            });

            btnArtist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), RegisterActivity.class));
                }
            });

            tv_already.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before startActivity, so it is already true when
                    // LoginActivity is created.
                    AppCache.stayOnLoginScreen = true;
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            });

            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choice 1 is the only value this dialog passes to callback; the three
                    // navigation views never report anything.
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
