/*
 * Shows the messages exchanged between the current user and one other user, whose id and name
 * arrive as intent extras. onStart calls loadMessages, which requests the thread, and onSuccess
 * sorts the result, shows an empty-state overlay when there is nothing, and rebuilds the list
 * through setupList. Tapping a row opens ViewMessageActivity with the message fields as extras.
 * Long-pressing asks for confirmation and then sends an UPDATE_MESSAGE, whose success reloads the
 * whole thread. The progress bar is shown while a request is pending and hidden on either
 * callback.
 */
package toptrack.com.toptrack.Views;

import android.content.Intent;
import android.os.Bundle;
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
import toptrack.com.toptrack.api.ResponseCallback;

public class ThreadMessagesWithUserActivity extends BaseActivity implements ResponseCallback {
    ListView listView;

    /**
     * Replaced wholesale on each MESSAGES_THREAD success; the click handlers index it by list
     * position, so it must be the same list the current adapter was built from.
     */
    ArrayList<Message> messages;
    private MessageAdapter adapter;
    ProgressBar progressBar = null;
    private String toUserName;
    private String toUserId;
    TextView headerView;
    // set by a long click so that the click event following it is ignored
    boolean suppressItemClick = false;

    /**
     * Builds a new adapter over the current messages list and attaches both listeners again; it
     * runs after every successful load, so the rows always match the latest response.
     */
    private void setupList() {
        adapter = new MessageAdapter(this, messages, app);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (suppressItemClick) {
                    suppressItemClick = false;
                } else {
                    Intent intent = new Intent(ThreadMessagesWithUserActivity.this, ViewMessageActivity.class);
                    // Sender ids are compared case-insensitively with the current user's id; when
                    // the current user sent the message, the fields are passed as stored.
                    if (messages.get(i).getFromUserId().equalsIgnoreCase(app.getCurrentUser().getId())) {
                        intent.putExtra("text", messages.get(i).getText().toString());
                        intent.putExtra("from_user_id", messages.get(i).getFromUserId().toString());
                        intent.putExtra("to_user_id", messages.get(i).getToUserId().toString());
                        intent.putExtra("message_id", messages.get(i).getId().toString());
                        intent.putExtra("from_user_name", messages.get(i).getFromUserName().toString());
                        intent.putExtra("to_user_name", messages.get(i).getToUserName().toString());
                        // ViewMessageActivity reads the message id from "id", not from
                        // "message_id", so both keys carry the same value.
                        intent.putExtra("id", messages.get(i).getId().toString());
                    } else {
                        // The sender and receiver fields are swapped here, so to_user_id and
                        // to_user_name always name the message's sender, which is who
                        // ViewMessageActivity's Reply button addresses.
                        intent.putExtra("text", messages.get(i).getText().toString());
                        intent.putExtra("to_user_id", messages.get(i).getFromUserId().toString());
                        intent.putExtra("from_user_id", messages.get(i).getToUserId().toString());
                        intent.putExtra("message_id", messages.get(i).getId().toString());
                        intent.putExtra("to_user_name", messages.get(i).getFromUserName().toString());
                        intent.putExtra("from_user_name", messages.get(i).getToUserName().toString());
                        intent.putExtra("id", messages.get(i).getId().toString());
                    }
                    startActivity(intent);
                }
            }
        });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    suppressItemClick = true;
                    DialogHelper.showConfirm(ThreadMessagesWithUserActivity.this, getResources().getString(R.string.delete_message_message), getResources().getString(R.string.delete_message_title_dialog), getResources().getString(R.string.cancel), getResources().getString(R.string.delete), new DialogHelper.ChoiceListener() {
                        @Override
                        public void onChoice(int which) {
                            if (which == 0) {
                                //Proceed
                                if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
                                    showProgress(true);
                                    RequestParams params = new RequestParams();
                                    // Deleting is an update that marks the message both read and
                                    // ignored; opening a message in ViewMessageActivity sends read
                                    // true with ignored false.
                                    params.add("read", "true");
                                    params.add("ignored", "true");

                                    // This path uses AppCache.adUnitId as its session segment,
                                    // while loadMessages uses the current user's session id; the
                                    // message is picked by its id at the long-pressed position.
                                    ApiClient.request(ThreadMessagesWithUserActivity.this, ApiClient.RequestType.UPDATE_MESSAGE, "v2/session/" + AppCache.adUnitId + "/messages/" + messages.get(position).getId().toString(), params);
                                } else {
                                    Toast.makeText(ThreadMessagesWithUserActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    // Returning false leaves the long press unconsumed, so the list can still
                    // deliver a click afterwards, which the suppressItemClick flag then swallows.
                    return false;
                }
            });
    }

    @Override
    public void onFailure(ApiClient.RequestType type) {
        Log.d("Response", type.toString());
        showProgress(false);
    }

    @Override
    public void onSuccess(ApiClient.RequestType type, AbstractJSONModel model) {
        switch (type) {
            case MESSAGES_THREAD:
                messages = ((MessagesModel) model).getMessages();
                // Sorted by Message's own natural order and then reversed, so the list shows that
                // order from last to first.
                Collections.sort(messages);
                Collections.reverse(messages);
                RelativeLayout panel = (RelativeLayout) findViewById(R.id.rel_content);
                // The overlay is removed before each result is applied, so an empty-state message
                // from an earlier load does not remain once messages arrive.
                MessageOverlay.removeMessage(panel);
                if (messages.size() == 0){
                    MessageOverlay.showMessage(panel, this, getString(R.string.label_closetome));
                }
                setupList();
                showProgress(false);
                break;
            case UPDATE_MESSAGE:
                // After a successful update the thread is fetched again, which runs the
                // MESSAGES_THREAD branch and rebuilds the list without the changed message if the
                // server omits it.
                loadMessages();
                break;
        }
    }

    /**
     * progressBar is assigned in onCreate, so this must not be called before onCreate has run.
     */
    public void showProgress(final boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void loadMessages() {

        // Without a network only a toast appears; the progress bar and the current list stay
        // unchanged.
        if (NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
            showProgress(true);
            // No body parameters are sent; the user_id query value picks the thread with the user
            // named in the launching intent.
            ApiClient.request(this, ApiClient.RequestType.MESSAGES_THREAD, "v2/session/" + app.getCurrentUser().getSessionId() + "/messages/?user_id=" + toUserId, null);
        } else {
            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threadmessage);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listThreadMessages);
        headerView = (TextView) findViewById(R.id.tv_threadmessages);
        progressBar = (ProgressBar) findViewById(R.id.mprogress);
        progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
                .colors(getResources().getIntArray(R.array.color_progress))
                .build());


        Intent intent = getIntent();
        toUserName = intent.getStringExtra("to_user_name");
        toUserId = intent.getStringExtra("to_user_id");

        // The header is built from the to_user_name extra, upper-cased.
        headerView.setText("THREAD MESSAGES WITH " + toUserName.toUpperCase());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {

            // The toolbar's up arrow behaves the same as the back button.
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreate refreshes the thread every time the screen
        // returns to the foreground, for example after coming back from ViewMessageActivity.
        loadMessages();
    }
}
