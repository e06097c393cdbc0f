/*
 * Shows one message read-only with reply and cancel buttons, plus accept and dismiss buttons when
 * the other user has sent the current user a fan club invitation. onCreate reads the message
 * extras, shows a loading dialog and marks the message read and not ignored. When that update
 * succeeds, it requests invitations with sent=false. If an invitation's inviting user id matches
 * toUserId, that invitation's club is stored and the invite buttons are shown. Accept sends a join
 * request, and its result is shown in a dialog. loadingDialog is shared by all of these steps and
 * is dismissed on failures, on completions and in onStop.
 */
package toptrack.com.toptrack.Views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.loopj.android.http.RequestParams;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Invitations;
import toptrack.com.toptrack.Model.InvitationsData;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ApiClient.RequestType;
import toptrack.com.toptrack.api.ResponseCallback;

public class FanViewMessageActivity extends BaseActivity implements ResponseCallback {

    String fromUserId;
    String toUserId;
    String toUserName;
    EditText messageText;
    TextView toUsernameView;
    TextView fromUsernameView;
    Button dismissButton;
    Button acceptButton;
    /**
     * Stays 0 until a matching invitation sets it, so a reply made before invitations load passes
     * 0 as "id_club".
     */
    int clubId;
    String clubName;
    String messageId;
    ProgressDialog loadingDialog;
    ProgressBar progressBar = null;


    /**
     * Dispatches on the clicked view's id; ids other than reply and cancel are ignored.
     */
    public void OnClickMessageButtons(View view){

        switch(view.getId()) {

            case R.id.button_reply:
                Intent i = new Intent(this, FanSendMessageActivity.class);
                i.putExtra("to_user_id", toUserId);
                i.putExtra("to_user_name", toUserName);
                // Opens the compose screen addressed to the other party, flagged as a reply and
                // carrying the club id.
                i.putExtra("reply", 1);
                i.putExtra("id_club", clubId);
                startActivity(i);
                break;

            case R.id.button_cancel:
                finish();
                break;
        }

    }

    @Override
    public void onFailure(RequestType requestType) {
        Log.d("Response", requestType.toString());
        switch (requestType){
            case JOIN_FAN_CLUB:
                loadingDialog.dismiss();
                DialogHelper.showMessage(this, getString(R.string.error_joining_club), "", getString(R.string.btn_close));
                break;

            default:
                break;

        }
        // Runs for every request type, so failures of the mark-read or invitations request also
        // clear the dialog.
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess(RequestType requestType, AbstractJSONModel model) {
        switch (requestType){
            case JOIN_FAN_CLUB:
                loadingDialog.dismiss();
                DialogHelper.showMessage(this, getString(R.string.joined_fan_club), "", getString(R.string.btn_close));
                break;

            case UPDATE_MESSAGE:
                RequestParams params = new RequestParams();
                // The invitations request is chained after the mark-read update, so it never
                // starts if that update fails.
                ApiClient.request(this, ApiClient.RequestType.GET_INVITES,"v2/session/"+AppCache.sessionId+"/invitations?sent=false",params);
                break;
            case GET_INVITES:


                // Every matching invitation overwrites clubId and clubName, so the last match
                // wins. For example, invitations from user 7 for clubs 3 and then 5 leave clubId
                // at 5.
                for(Invitations invitation : ((InvitationsData)model).getInvitations()){

                    // Both ids are parsed as integers, so "07" matches "7"; a non-numeric id
                    // throws NumberFormatException.
                    if(Integer.parseInt(invitation.getInvitingUser().getUser().getId()) == Integer.parseInt(toUserId)) {

                        clubId = invitation.getFanClub().getId();
                        clubName = invitation.getFanClub().getName();

                        dismissButton.setVisibility(View.VISIBLE);
                        acceptButton.setVisibility(View.VISIBLE);

                        dismissButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Dismiss sends no request; it only closes the screen.
                                finish();


                            }
                        });
                        acceptButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // The dialog stays up until onSuccess or onFailure for
                                // JOIN_FAN_CLUB dismisses it.
                                loadingDialog.show();
                                RequestParams params = new RequestParams();
                                params.add("read", "true");
                                params.add("ignored", "false");
                                // clubId is read when the button is clicked, so the join uses the
                                // last matched club.
                                ApiClient.request(FanViewMessageActivity.this, ApiClient.RequestType.JOIN_FAN_CLUB, "v2/session/" + AppCache.sessionId + "/fan_clubs/" + String.valueOf(clubId), params);
                            }
                        });
                    }

                }
                // Dismissed whether or not any invitation matched; without a match, the invite
                // buttons keep their layout visibility.
                loadingDialog.dismiss();
                break;

            default:
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fan_viewmessage);

        app = (ProjectApp) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        toUsernameView = (TextView)findViewById(R.id.to_username);
        fromUsernameView = (TextView)findViewById(R.id.from_username);
        messageText = (EditText)findViewById(R.id.editTextMessage);

        dismissButton = (Button) findViewById(R.id.button_dismiss_invite);
        acceptButton = (Button) findViewById(R.id.button_accept_invite);


        AppCompatButton replyButton = (AppCompatButton)findViewById(R.id.button_reply);
        AppCompatButton cancelButton = (AppCompatButton)findViewById(R.id.button_cancel);

        // A state set with an empty array matches every state, so the single color applies to the
        // button in all states.
        int[][] states = new int[][] {

                new int[] {  }  // any state

        };

        int[] colors = new int[] {
                Color.parseColor("#499DF9")
        };

        ColorStateList myColorStatePrimary = new ColorStateList(states, colors);

        int[][] states2 = new int[][] {

                new int[] {  }  // any state

        };

        int[] colors2 = new int[] {
                Color.parseColor("#E58931")
        };

        ColorStateList myColorStateDanger = new ColorStateList(states2, colors2);

        replyButton.setSupportBackgroundTintList(myColorStatePrimary);

        cancelButton.setSupportBackgroundTintList(myColorStateDanger);

        // Disabled so the displayed message can be read but not edited.
        messageText.setEnabled(false);

        Intent i = getIntent();

        fromUserId = i.getStringExtra("from_user_id");
        toUserId = i.getStringExtra("to_user_id");
        messageText.setText(i.getStringExtra("text"));
        toUsernameView.setText(i.getStringExtra("to_user_name"));
        fromUsernameView.setText(i.getStringExtra("from_user_name"));
        toUserName = i.getStringExtra("to_user_name");
        // The message id comes from the "id" extra, which the thread screen fills with the
        // message's id.
        messageId = i.getStringExtra("id");

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading");
        // Shown before the connectivity check; when offline, only a toast follows, and the dialog
        // stays up until onStop dismisses it.
        loadingDialog.show();

        if(NetworkUtils.isConnected(AppCache.connectivityManager)) {
            // An exception while building or sending the request is only printed; the dialog
            // remains shown.
            try {
                RequestParams params = new RequestParams();
                params.add("read","true");
                params.add("ignored","false");
                ApiClient.request(this, ApiClient.RequestType.UPDATE_MESSAGE, "v2/session/" + AppCache.sessionId + "/messages/" + messageId, params);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing in onStop keeps the dialog from outliving the visible screen, including when
        // the screen is left while a request is pending.
        loadingDialog.dismiss();
    }
}
