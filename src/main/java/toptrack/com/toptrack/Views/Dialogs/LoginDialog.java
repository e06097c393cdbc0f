package toptrack.com.toptrack.Views.Dialogs;

import android.support.v4.app.FragmentActivity;

import toptrack.com.toptrack.Views.LoginActivity;

/**
 * Register / sign-in chooser for guests. On the login screen it shows the register choice
 * (BlurDialogRegisterInLoginMessage); elsewhere the one that also offers "already have an account"
 * (BlurDialogRegisterMessage). Closing it hands choice 1 to the choiceListener the caller set after
 * show().
 */
public class LoginDialog {

    public static DialogHelper.ChoiceListener choiceListener;

    private static final String TAG = "LoginDialog";

    // Reads the static field when the choice is made, since callers set it after show().
    private static final DialogHelper.ChoiceListener forwarder = new DialogHelper.ChoiceListener() {
        @Override
        public void onChoice(int choice) {
            if (choiceListener != null) {
                choiceListener.onChoice(choice);
            }
        }
    };

    public static void show(FragmentActivity activity) {
        if (activity instanceof LoginActivity) {
            showRegisterInLogin(activity);
        } else {
            showLogin(activity);
        }
    }

    private static void showLogin(FragmentActivity activity) {
        if (!prepare(activity)) return;
        BlurDialogRegisterMessage dialog = BlurDialogRegisterMessage.newInstance();
        dialog.callback = forwarder;
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private static void showRegisterInLogin(FragmentActivity activity) {
        if (!prepare(activity)) return;
        BlurDialogRegisterInLoginMessage dialog = BlurDialogRegisterInLoginMessage.newInstance();
        dialog.callback = forwarder;
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Drops the listener of an earlier dialog, so a choice only reaches the current caller.
     */
    private static boolean prepare(FragmentActivity activity) {
        choiceListener = null;
        return activity != null && !activity.isFinishing();
    }
}
