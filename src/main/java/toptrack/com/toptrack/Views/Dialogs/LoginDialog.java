package toptrack.com.toptrack.Views.Dialogs;

import android.support.v4.app.FragmentActivity;

import toptrack.com.toptrack.Views.LoginActivity;

/**
 * Register / sign-in chooser for guests. On the login screen it shows the register choice
 * (BlurDialogRegisterInLoginMessage); elsewhere the one that also offers "already have an account"
 * (BlurDialogRegisterMessage). Closing it hands choice 1 to the listener the caller set after
 * show(): choiceListener, or else listener (both names are in use).
 */
public class LoginDialog {

    public static DialogHelper.ChoiceListener choiceListener;
    public static DialogHelper.ChoiceListener listener;

    private static final String TAG = "LoginDialog";

    // Reads the static fields when the choice is made, since callers set them after show().
    private static final DialogHelper.ChoiceListener forwarder = new DialogHelper.ChoiceListener() {
        @Override
        public void onChoice(int choice) {
            DialogHelper.ChoiceListener target = choiceListener != null ? choiceListener : listener;
            if (target != null) {
                target.onChoice(choice);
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

    public static void showLogin(FragmentActivity activity) {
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
     * Drops the listeners of an earlier dialog, so a choice only reaches the current caller.
     */
    private static boolean prepare(FragmentActivity activity) {
        choiceListener = null;
        listener = null;
        return activity != null && !activity.isFinishing();
    }
}
