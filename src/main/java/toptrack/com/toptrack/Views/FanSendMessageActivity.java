/*
 * Sends a message from a fan in one of two two-step flows chosen by the "reply" extra. With reply
 * 1 it first joins fan club clubId through JOIN_FAN_CLUB; otherwise it invites toUserId to the
 * matching club through INVITE. In both cases onSuccess then posts the typed text to toUserId as
 * CREATE_MESSAGE, and a non-cancelable "Message sent" dialog closes the screen when dismissed. The
 * spinner is found and styled only when Send is pressed, so setLoading relies on that press having
 * happened, which holds for the callbacks because requests start only there.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Club;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class FanSendMessageActivity extends BaseActivity
        implements ResponseCallback {


    ProgressBar progressBar = null;
    /**
     * Club id from the "id_club" extra, 0 when absent; it is used in the join path and to find
     * club.
     */
    int clubId;
    String clubName;
    /**
     * Set in onCreate only in invite mode, to the current user's club whose id equals clubId; it
     * stays null when no club matches.
     */
    Club club;
    EditText messageInput;
    TextView toUsernameText, fromUsernameText;
    String toUserId;
    /**
     * 1 means accepting an invite (join first); any other value, including the missing-extra
     * default 0, means inviting the recipient.
     */
    int replyMode;

    /*********
     Listeners
     *********/

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_cancel: {
                    finish();
                }
                break;

                case R.id.button_send: {
                    // Reply mode: join the club first, and the message follows from onSuccess.
                    if (replyMode == 1) {
                        if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                            progressBar = (ProgressBar) findViewById(R.id.mprogress);
                            progressBar.setIndeterminateDrawable(
                                    new FoldingCirclesDrawable.Builder(FanSendMessageActivity.this)
                                            .colors(getResources().getIntArray(R.array.color_progress))
                                            .build());

                            setLoading(true);

                            try {
                                RequestParams joinFanClubParams = new RequestParams();
                                // The join request sends read=true and ignored=false as form
                                // fields.
                                joinFanClubParams.add("read", "true");
                                joinFanClubParams.add("ignored", "false");

                                // The session path segment comes from AppCache.adUnitId, as in the
                                // other requests in this file.
                                ApiClient.request(FanSendMessageActivity.this, ApiClient.RequestType.JOIN_FAN_CLUB, "v2/session/" + AppCache.adUnitId + "/fan_clubs/" + String.valueOf(clubId), joinFanClubParams);

                            } catch (Exception e) {
                                // Any exception while building or sending the request is only
                                // printed.
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(FanSendMessageActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Invite mode: invite the recipient to the club first, and the message
                        // follows from onSuccess.
                        if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                            progressBar = (ProgressBar) findViewById(R.id.mprogress);
                            progressBar.setIndeterminateDrawable(
                                    new FoldingCirclesDrawable.Builder(FanSendMessageActivity.this)
                                            .colors(getResources().getIntArray(R.array.color_progress))
                                            .build());

                            setLoading(true);

                            try {
                                RequestParams inviteParams = new RequestParams();
                                inviteParams.add("user_id", toUserId);
                                // The invitation names the recipient and the club chosen in
                                // onCreate.
                                inviteParams.add("fan_club_id", String.valueOf(club.getId()));

                                ApiClient.request(FanSendMessageActivity.this, ApiClient.RequestType.INVITE, "/v2/session/" + AppCache.adUnitId + "/invitations", inviteParams);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(FanSendMessageActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                break;
            }

        }
    };

    /*********
     Callback
     *********/

    @Override
    public void onFailure(ApiClient.RequestType type) {
        // A failure at any step hides the spinner; no message is shown to the user.
        Log.d("Response", type.toString());

        setLoading(false);
    }

    /*********
     Callback
     *********/

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        switch (type) {

            // Both first steps fall through to the same message request, and the spinner stays
            // visible across this second request.
            case INVITE:
            case JOIN_FAN_CLUB: {
                RequestParams messageToUserParams = new RequestParams();
                messageToUserParams.add("message[to_user_id]", toUserId);
                // The text is read when the first step succeeds, so edits made while it was
                // pending are included.
                messageToUserParams.add("message[text]", messageInput.getText().toString());

                ApiClient.request(FanSendMessageActivity.this, ApiClient.RequestType.CREATE_MESSAGE, "v2/session/" + AppCache.adUnitId + "/messages", messageToUserParams);
            }
            break;

            case CREATE_MESSAGE: {
                // Spinner is hidden only after the message itself is created.
                setLoading(false);

                // The dialog's single button closes this screen; the input passed to onInput is
                // not used.
                DialogHelper.showNonCancelableInput(
                        FanSendMessageActivity.this,
                        "Message sent",
                        "",
                        "Close",
                        new DialogHelper.InputListener() {
                            @Override
                            public void onInput(String input) {
                               finish();
                            }
                        }
                );
            }
            break;
        }
    }


    /*********
     METHODS
     *********/

    public void setLoading(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendmessage);

        app = (ProjectApp) this.getApplication();

        // AppBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toUsernameText = (TextView) findViewById(R.id.to_username);
        fromUsernameText = (TextView) findViewById(R.id.from_username);
        messageInput = (EditText) findViewById(R.id.editTextMessage);

        AppCompatButton sendButton = (AppCompatButton) findViewById(R.id.button_send);
        AppCompatButton cancelButton = (AppCompatButton) findViewById(R.id.button_cancel);

        // Each tint list has a single empty state set, which matches every state, so each button
        // keeps one background color in all states.
        ColorStateList sendTint = new ColorStateList(new int[][]{new int[0]}, new int[]{0xff499df9});
        ColorStateList cancelTint = new ColorStateList(new int[][]{new int[0]}, new int[]{0xffe58931});

        sendButton.setSupportBackgroundTintList(sendTint);
        cancelButton.setSupportBackgroundTintList(cancelTint);

        sendButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        Intent intent = getIntent();
        String toUserName = intent.getStringExtra("to_user_name");
        toUserId = intent.getStringExtra("to_user_id");

        // A missing "reply" extra gives 0, which takes the invite path.
        replyMode = intent.getIntExtra("reply", 0);
        clubId = intent.getIntExtra("id_club", 0);
        clubName = intent.getStringExtra("name_club");

        if (replyMode != 1) {

            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Club>>() {
            }.getType();
            // The current user's clubs JSON is parsed into Club objects, then searched linearly
            // for the first id equal to clubId.
            ArrayList<Club> clubs = gson.fromJson(app.getCurrentUser().getClubs().toString(), listType);
            club = null;
            for (Club c : clubs) {
                if (c.getId() == clubId) {
                    club = c;
                    break;
                }
            }

            // The "%@" placeholder in the string resource is replaced with the club name from the
            // "name_club" extra.
            String messageToSend = getString(R.string.message_fan_to_user).replace("%@", clubName);
            messageInput.setText(messageToSend);
        } else {
            // Reply mode relabels the send button and pre-fills a thank-you text that the user can
            // still edit.
            sendButton.setText("Accept invite");
            messageInput.setText("Hi! Thanks for the invite to join your Fan Club.");
        }

        toUsernameText.setText(toUserName);
        fromUsernameText.setText(app.getCurrentUser().getUsername());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Toolbar back arrow behaves like the system back button.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
