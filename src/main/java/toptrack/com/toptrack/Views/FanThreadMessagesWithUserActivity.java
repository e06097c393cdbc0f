/*
 * Shows the message thread between the current user and one other user, whose id and name arrive
 * as intent extras. Each onStart calls loadMessages to request the thread. onSuccess then sorts
 * and reverses the list, shows an overlay if it is empty, and rebuilds the adapter and list
 * listeners. A tap opens FanViewMessageActivity for that message. A long press asks for
 * confirmation and then sends an update marking the message read and ignored; when that succeeds,
 * the thread is reloaded. The progress bar is shown before each request and hidden when a thread
 * load finishes or any request fails.
 */
package toptrack.com.toptrack.Views;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Message;
import toptrack.com.toptrack.Model.MessagesModel;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.adapters.MessageAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ApiClient.RequestType;
import toptrack.com.toptrack.api.ResponseCallback;

public class FanThreadMessagesWithUserActivity extends BaseActivity implements ResponseCallback {
    ListView messagesList;
    TextView titleView;
    /**
     * Replaced by every thread response; the adapter and both list listeners index into it by
     * position, so it must stay in the order set in onSuccess.
     */
    ArrayList<Message> messages;
    private MessageAdapter messageAdapter;
    private String toUserName;
    private String toUserId;
    /**
     * Null until onCreate finds it, so showProgress must not run before onCreate.
     */
    ProgressBar progressBar = null;

    // Set by a long click so that the click delivered after it is ignored
    boolean suppressClick = false;

    /**
     * Builds a new adapter over the current messages list on every thread load, and re-registers
     * the listeners, replacing the previous ones.
     */
    private void setupListeners(){

        messageAdapter = new MessageAdapter(this,messages, app);
        messagesList.setAdapter(messageAdapter);

        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // A click that follows a long press only clears the flag, so the dialog is not
                // covered by the message screen.
                if(!suppressClick) {
                    Intent i = new Intent(FanThreadMessagesWithUserActivity.this, FanViewMessageActivity.class);


                    // Ids are compared ignoring case. If the current user sent the message, the
                    // extras are copied as they are; otherwise the ids and names are swapped, so
                    // "to_user_id" and "to_user_name" always name the other party.
                    if (messages.get(position).getFromUserId().equalsIgnoreCase(app.getCurrentUser().getId())) {

                        i.putExtra("text", messages.get(position).getText().toString());
                        i.putExtra("from_user_id", messages.get(position).getFromUserId().toString());
                        i.putExtra("to_user_id", messages.get(position).getToUserId().toString());
                        i.putExtra("message_id", messages.get(position).getId().toString());
                        i.putExtra("from_user_name", messages.get(position).getFromUserName().toString());
                        i.putExtra("to_user_name", messages.get(position).getToUserName().toString());
                        // "id" and "message_id" carry the same value; FanViewMessageActivity reads
                        // "id".
                        i.putExtra("id", messages.get(position).getId().toString());


                    } else {

                        i.putExtra("text", messages.get(position).getText().toString());
                        i.putExtra("to_user_id", messages.get(position).getFromUserId().toString());
                        i.putExtra("from_user_id", messages.get(position).getToUserId().toString());
                        i.putExtra("message_id", messages.get(position).getId().toString());
                        i.putExtra("to_user_name", messages.get(position).getFromUserName().toString());
                        i.putExtra("from_user_name", messages.get(position).getToUserName().toString());
                        i.putExtra("id", messages.get(position).getId().toString());

                    }

                    startActivity(i);

                } else {

                    suppressClick = false;

                }
            }
        });
        messagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // Set before the dialog opens because returning false below leaves the long press
                // unconsumed, so the list may still deliver a click for it.
                suppressClick = true;

                DialogHelper.showConfirm(FanThreadMessagesWithUserActivity.this, getResources().getString(R.string.delete_message_message), getResources().getString(R.string.delete_message_title_dialog), getResources().getString(R.string.cancel), getResources().getString(R.string.delete), new DialogHelper.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {

                        switch (choice) {

                            // Only choice 0 sends a request; any other choice just closes the
                            // dialog.
                            case 0:
                                if(NetworkUtils.isConnected(AppCache.connectivityManager)) {
                                    showProgress(true);
                                        RequestParams params = new RequestParams();
                                        params.add("read","true");
                                        params.add("ignored","true");
                                        // The position is captured as final, so the message id is
                                        // read when the choice is made. This path uses
                                        // AppCache.sessionId, whereas loadMessages uses the
                                        // current user's session id.
                                        ApiClient.request(FanThreadMessagesWithUserActivity.this, ApiClient.RequestType.UPDATE_MESSAGE, "v2/session/"+AppCache.sessionId+"/messages/"+messages.get(position).getId().toString(),params);

                                } else {
                                Toast.makeText(FanThreadMessagesWithUserActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                            }
                                break;

                        }

                    }

                });
                return false;
            }
        });

    }

    @Override
    public void onFailure(RequestType requestType) {
        Log.d("Response", requestType.toString());

        // Any failed request only logs and hides the progress bar; the list keeps its previous
        // contents.
        showProgress(false);

    }

    @Override
    public void onSuccess(RequestType requestType, AbstractJSONModel model) {
        switch (requestType){
            case MESSAGES_THREAD:
                messages = ((MessagesModel)model).getMessages();

                // Sorts by Message's natural ordering and then reverses it, so the list ends up in
                // descending order.
                Collections.sort(messages);
                Collections.reverse(messages);

                RelativeLayout overlayContainer = (RelativeLayout) findViewById(R.id.rel_content);

                // Clears any earlier empty-thread overlay before deciding again, so a reload that
                // returns messages removes it.
                MessageOverlay.removeMessage(overlayContainer);

                if(messages.size()==0){
                    //Show a message when there are no messages

                    MessageOverlay.showMessage(overlayContainer,this,getString(R.string.label_closetome));

                }

                // Runs even for an empty list, so the adapter and listeners are always refreshed.
                setupListeners();
                showProgress(false);
                break;

            case UPDATE_MESSAGE:
                // After a message is marked ignored, the thread is fetched again so the list
                // reflects the change.
                loadMessages();
                break;
            default:
                break;
        }

    }

    public void showProgress(boolean show){

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    /**
     * When offline, only a toast is shown: the progress bar stays hidden and the list is
     * unchanged.
     */
    public void loadMessages(){

        if(NetworkUtils.isConnected(AppCache.connectivityManager)){
            showProgress(true);
            // Params are null because the other user's id goes in the query string, for example
            // "...messages/?user_id=15" when toUserId is "15".
            ApiClient.request(this, ApiClient.RequestType.MESSAGES_THREAD,"v2/session/"+app.getCurrentUser().getSessionId()+"/messages/?user_id="+toUserId,null);
        }
        else
        {
            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_threadmessage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        messagesList = (ListView)findViewById(R.id.listThreadMessages);
        titleView = (TextView)findViewById(R.id.tv_threadmessages);
        progressBar = (ProgressBar) findViewById(R.id.mprogress);
        Drawable progressDrawable = new FoldingCirclesDrawable.Builder(this)
                .colors(getResources().getIntArray(R.array.color_progress))
                .build();

        progressBar.setIndeterminateDrawable(progressDrawable);

        Intent i = getIntent();


        toUserName = i.getStringExtra("to_user_name");
        toUserId = i.getStringExtra("to_user_id");

        // The "to_user_name" extra is required; if it is missing, toUpperCase throws a
        // NullPointerException.
        titleView.setText("THREAD MESSAGES WITH "+toUserName.toUpperCase());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Only the toolbar's up button is handled here; every other item falls through to the
        // superclass.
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
    protected void onStart() {
        super.onStart();
        // Reloading in onStart rather than onCreate refreshes the thread each time the screen
        // returns, for example after FanViewMessageActivity marks a message read.
        loadMessages();
    }
}
