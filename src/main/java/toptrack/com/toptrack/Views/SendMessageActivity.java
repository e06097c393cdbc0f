/*
 * Lets the signed-in user write a message to another user and post it to the server. onCreate
 * reads the recipient's name and id from the launching Intent, fills the To and From labels and
 * pre-fills the message text. The Send button builds form parameters and hands them to ApiClient
 * with this activity as the ResponseCallback, and onSuccess or onFailure hide the progress bar
 * when the reply arrives. progressBar is looked up only on the Send path, so setProgressVisible
 * must not run before a send has started.
 */
package toptrack.com.toptrack.Views;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class SendMessageActivity  extends BaseActivity implements  ResponseCallback {

    TextView toUsernameView, fromUsernameView;
    EditText messageField;
    /**
     * Recipient id taken from the "to_user_id" extra and sent as message[to_user_id]; it is null
     * when the extra is absent, since getStringExtra returns null for a missing key.
     */
    String recipientId;
    /**
     * Stays null until Send is pressed with a network connection, and setProgressVisible
     * dereferences it.
     */
    ProgressBar progressBar=null;

    /**
     * Dispatched on the clicked view's id: Cancel closes the screen without sending, and Send
     * posts the message.
     */
    public void OnClickMessageButtons(View view) {
        switch (view.getId()) {


            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_send:

                // With no network no request is made and only a short toast is shown, so the
                // progress bar is never looked up or shown.
                if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                    progressBar = (ProgressBar) findViewById(R.id.mprogress);
                    // A new folding-circles drawable coloured from R.array.color_progress is built
                    // on every send and installed as the indeterminate drawable before the bar is
                    // made visible.
                    android.graphics.drawable.Drawable progressDrawable = new FoldingCirclesDrawable.Builder(this)
                            .colors(getResources().getIntArray(R.array.color_progress))
                            .build();
                    progressBar.setIndeterminateDrawable(progressDrawable);
                    setProgressVisible(true);
                    try {
                        RequestParams params = new RequestParams();

                        // Bracketed keys nest both fields under message in the form body, e.g.
                        // message[to_user_id]=<recipientId> and message[text]=<typed text>.
                        params.add("message[to_user_id]", this.recipientId);

                        params.add("message[text]",messageField.getText().toString());


                        // The path embeds AppCache.adUnitId, as in v2/session/<adUnitId>/messages;
                        // the reply comes back later through onSuccess or onFailure on this
                        // activity.
                        ApiClient.request(SendMessageActivity.this, ApiClient.RequestType.CREATE_MESSAGE, "v2/session/" + AppCache.adUnitId+"/messages", params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(SendMessageActivity.this,"Connection error", Toast.LENGTH_SHORT).show();
                break;
        }
    }





    @Override
    public void onFailure(ApiClient.RequestType type) {


        // A failure only logs the request type and hides the bar; the typed text stays in the
        // field, so the user can press Send again.
        Log.d("Response", type.toString());


        setProgressVisible(false);

    }

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        // Only CREATE_MESSAGE is handled, and replies of any other type are ignored.
        switch (type) {

            case CREATE_MESSAGE:


                setProgressVisible(false);

                    // The Close callback finishes the activity, so the screen stays open until the
                    // dialog reports input.
                    DialogHelper.showNonCancelableInput(SendMessageActivity.this, "Message sent", "", "Close", new DialogHelper.InputListener() {
                        @Override
                        public void onInput(String input) {
                           finish();
                        }
                    });

                break;

        }
    }
    public void setProgressVisible(boolean visible) {
        this.progressBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendmessage);
        this.app = (ProjectApp) getApplication();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        this.toUsernameView = ((TextView) findViewById(R.id.to_username));
        this.fromUsernameView = ((TextView) findViewById(R.id.from_username));
        messageField = (EditText) findViewById(R.id.editTextMessage);

        AppCompatButton sendButton=(AppCompatButton)findViewById(R.id.button_send);
        AppCompatButton cancelButton=(AppCompatButton)findViewById(R.id.button_cancel);

        // A single empty state set matches every state, so each list applies one fixed colour to
        // the button background whether it is pressed, disabled or idle.
        ColorStateList blueColorTint = new ColorStateList(new int[][]{new int[]{}}, new int[]{-11952647});

        ColorStateList orange = new ColorStateList(new int[][]{new int[]{}}, new int[]{-1734351});
        sendButton.setSupportBackgroundTintList(blueColorTint);
        cancelButton.setSupportBackgroundTintList(orange);


        Intent intent=getIntent();
        String username=intent.getStringExtra("to_user_name");
        recipientId=intent.getStringExtra("to_user_id");

        // The draft ends with a contact prompt for the user to complete; the sender name comes
        // from the current user held by ProjectApp.
        String message="I'm local and I'd like to connect. My name is "+app.getCurrentUser().getUsername()+" and you can contact me at: ";
        messageField.setText(message);
        this.toUsernameView.setText(username);
        this.fromUsernameView.setText(app.getCurrentUser().getUsername());



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;

        // The toolbar up arrow acts like the back button, and all other items go to the
        // superclass.
        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }

        return toReturn;
    }
}
