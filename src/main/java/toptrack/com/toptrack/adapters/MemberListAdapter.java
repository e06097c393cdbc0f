/*
 * Lists a fan club's members by username, with a delete button on every row except the viewer's
 * own. A tap stores the member, shows the hosting activity's loading dialog and sends a
 * DELETE_MEMBER request to that member's delete link, with this adapter as the callback. On
 * success, the activity removes the stored member, this adapter asks its views to redraw, and the
 * dialog closes. On failure, only the dialog closes.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.toptrack.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Member;
import toptrack.com.toptrack.Views.MyFanClubActivity;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ApiClient.RequestType;
import toptrack.com.toptrack.api.ResponseCallback;

public class MemberListAdapter extends BaseAdapter implements ResponseCallback {

    private Context context;
    private ArrayList<Member> members;
    private View currentView;
    private String currentUserId;
    private Activity activity;
    MyFanClubActivity fanClubActivity;
    /**
     * Set on each delete tap and read in onSuccess. A second tap before the reply replaces it, so
     * the reply then removes the later member.
     */
    Member selectedMember;

    public MemberListAdapter(Context context, Activity activity, ArrayList<Member> members, String currentUserId, MyFanClubActivity fanClubActivity) {
        this.context = context;
        this.members = members;
        this.activity = activity;
        this.currentUserId = currentUserId;
        this.fanClubActivity = fanClubActivity;
    }

    @Override
    public void onFailure(RequestType requestType) {

        fanClubActivity.loadingDialog.dismiss();
    }

    @Override
    public void onSuccess(RequestType requestType, AbstractJSONModel model) {
        // Only DELETE_MEMBER replies are acted on; other request types leave the dialog open.
        switch (requestType) {

            case DELETE_MEMBER:
                // Removal is delegated to the activity, and the redraw comes after it so the rows
                // are rebuilt from the changed data.
                fanClubActivity.removeMember(selectedMember);
                notifyDataSetChanged();
                fanClubActivity.loadingDialog.dismiss();
                break;
        }
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentView = convertView;
        MemberViewHolder holder;
        if (currentView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = layoutInflater.inflate(R.layout.memberitem, null);

            holder = new MemberViewHolder();
            holder.nameText = (TextView) currentView.findViewById(R.id.tv_item_name);
            holder.deleteButton = (AppCompatButton) currentView.findViewById(R.id.delete_button);
            currentView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        final Member member = members.get(position);

        if (holder.deleteButton != null) {

            // Ids are compared as strings, ignoring case, so the row of the user with
            // currentUserId gets no delete control.
            if (member.getUser().getId().equalsIgnoreCase(currentUserId)) {
                // The listener has to be cleared because a recycled row may still hold one bound
                // to another member.
                holder.deleteButton.setOnClickListener(null);
                holder.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                // A ColorStateList with a single empty state set applies its one colour to every
                // state of the button.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{-1765617}
                );
                holder.deleteButton.setSupportBackgroundTintList(colorStateList);
                holder.deleteButton.setVisibility(View.VISIBLE);

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedMember = member;
                        fanClubActivity.loadingDialog.show();
                        // The params are empty because the delete link alone identifies the
                        // membership.
                        RequestParams requestParams = new RequestParams();

                        ApiClient.request(MemberListAdapter.this, RequestType.DELETE_MEMBER, member.getDeleteMembershipLink(), requestParams);
                    }
                });
            }

        }

        if (holder.nameText != null) {
            holder.nameText.setText(member.getUser().getUsername());
        }
        return currentView;
    }

    class MemberViewHolder {
        public TextView nameText;
        public AppCompatButton deleteButton;
    }
}
