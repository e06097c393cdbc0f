/*
 * Shows one message read-only, with names, ids and text taken from intent extras such as those set
 * by ThreadMessagesWithUserActivity. Opening the screen immediately sends an UPDATE_MESSAGE
 * marking the message read but not ignored, and neither callback changes the screen. The Reply
 * button opens SendMessageActivity addressed to the to_user fields, and Cancel closes the screen.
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
import com.loopj.android.http.RequestParams;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class ViewMessageActivity extends BaseActivity implements ResponseCallback {
    TextView toNameView;
    TextView fromNameView;
    EditText messageEdit;
    ProgressBar progressBar = null;
    String toUserName;
    String toUserId;
    String fromUserId;
    String messageId;




    /**
     * Shared click handler for both buttons, chosen by view id; its public signature with a View
     * parameter is the form a layout click attribute needs.
     */
    public void OnClickMessageButtons(View view) {
        switch (view.getId()) {
            case R.id.button_reply:
                Intent intent = new Intent(ViewMessageActivity.this, SendMessageActivity.class);
                // The reply goes to the to_user fields, which the thread screen fills with the
                // sender whenever the current user did not write the message.
                intent.putExtra("to_user_id", toUserId);
                intent.putExtra("to_user_name", toUserName);
                startActivity(intent);
                break;
            case R.id.button_cancel:
                this.finish();
                break;
        }
    }

    @Override
    public void onFailure(ApiClient.RequestType type) {
        // Failures are only logged; the message stays on screen and no retry is made.
        Log.d("Response", type.toString());
    }

        @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        switch (type){
            case UPDATE_MESSAGE:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewmessage);
        // The application object is cast to ProjectApp and stored in the inherited app field.
        app = (ProjectApp) getApplication();
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toNameView = (TextView) findViewById(R.id.to_username);
        fromNameView = (TextView) findViewById(R.id.from_username);
        messageEdit = (EditText) findViewById(R.id.editTextMessage);

        AppCompatButton replyButton = (AppCompatButton)findViewById(R.id.button_reply);
        AppCompatButton cancelButton = (AppCompatButton)findViewById(R.id.button_cancel);
        // A single empty state set matches every view state, so each button gets one tint
        // regardless of pressed or disabled state.
        ColorStateList replyTint = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{-11952647}
        );
        ColorStateList cancelTint= new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{-1734351}
        );
        replyButton.setSupportBackgroundTintList(replyTint);
        cancelButton.setSupportBackgroundTintList(cancelTint);

        // Disabling the field keeps the shown message text from being edited.
        messageEdit.setEnabled(false);

        Intent intent = getIntent();
        fromUserId = intent.getStringExtra("from_user_id");
        toUserId = intent.getStringExtra("to_user_id");
        messageEdit.setText(intent.getStringExtra("text"));
        toNameView.setText(intent.getStringExtra("to_user_name"));
        fromNameView.setText(intent.getStringExtra("from_user_name"));
        toUserName = intent.getStringExtra("to_user_name");
        // The message id is read from the "id" extra; the caller also puts the same value under
        // "message_id".
        messageId = intent.getStringExtra("id");

            if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                try {
                    RequestParams requestParams = new RequestParams();
                    requestParams.add("read", "true");
                    // Opening marks the message read with ignored false; the long-press action in
                    // the thread screen sends ignored true instead.
                    requestParams.add("ignored", "false");
                    // The path uses AppCache.adUnitId as its session segment and the message id
                    // from the extras.
                    ApiClient.request(this, ApiClient.RequestType.UPDATE_MESSAGE, "v2/session/" + AppCache.adUnitId+"/messages/" + messageId, requestParams);
                } catch (Exception ex) {
                    // Any exception while building or sending the request is only printed, leaving
                    // the screen open and usable.
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
            }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

}
