/*
 * Backs an expandable list with one group per club and, under each group, the users listed for
 * that club, each with a button that sends an invitation. Group rows show the club name. For clubs
 * the viewer leads, they also show the search radius and a control that opens the hosting
 * activity's range dialog. A tap on a child's button shows the activity's loading dialog and sends
 * an INVITE request with this adapter as the callback. The INVITE reply then starts a
 * CREATE_MESSAGE request, and the dialog closes only on that second reply or on any failure. The
 * target user and club name travel from the tap to onSuccess through two fields.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Club;
import toptrack.com.toptrack.Model.Member;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.FanAccountActivity;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class FanClubExpandableAdapter extends BaseExpandableListAdapter implements ResponseCallback {
    /**
     * Set on tap and read back in onSuccess, because the callback carries no request data. A
     * second tap before the first reply overwrites both.
     */
    String inviteUserId = "";
    /**
     * Pairs with inviteUserId: it is filled on the same tap and replaces the %@ placeholder in the
     * follow-up message text.
     */
    String clubName = "";
    FanAccountActivity fanAccountActivity;
    /**
     * Existing memberships. A child whose user id matches one of these is labelled as accepted.
     * setMembers replaces the list but does not ask the view to redraw.
     */
    ArrayList<Member> members;
    private Context context;
    private ArrayList<Club> clubs;
    /**
     * Maps club name to the users shown under that club, so two clubs with the same name share one
     * child list.
     */
    private HashMap<String, ArrayList<User>> membersByClub;
    Activity activity;

    public FanClubExpandableAdapter(FanAccountActivity fanAccountActivity, Context context, Activity activity, ArrayList<Club> clubs,
                                    HashMap<String, ArrayList<User>> membersByClub, ArrayList<Member> members) {
        this.context = context;
        this.clubs = clubs;
        this.membersByClub = membersByClub;
        this.activity = activity;
        this.fanAccountActivity = fanAccountActivity;
        this.members = members;
    }

    public void setMembers(ArrayList<Member> members) {
        this.members = members;
    }

    @Override
    public void onFailure(ApiClient.RequestType requestType) {

        // Any failed request, invitation or message alike, closes the dialog that the tap opened.
        fanAccountActivity.loadingDialog.dismiss();
    }

    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model) {
        switch (requestType) {

            // Invitation sent; follow up with a message to the invited user
            case INVITE: {
                RequestParams requestParams = new RequestParams();
                requestParams.add("message[to_user_id]", inviteUserId);
                String message = activity.getString(R.string.message_fan_to_user);
                // String.replace swaps every occurrence, so with clubName "Night Owls" each %@ in
                // the template becomes "Night Owls".
                message = message.replace("%@", clubName);
                requestParams.add("message[text]", message);
                // The loading dialog stays up across this second request and closes in the
                // CREATE_MESSAGE branch or in onFailure.
                ApiClient.request(this, ApiClient.RequestType.CREATE_MESSAGE, "v2/session/" + AppCache.sessionId + "/messages", requestParams);
            }
            break;

            case CREATE_MESSAGE:
                fanAccountActivity.loadingDialog.dismiss();
                break;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Resolves the child in two steps: the group's club name selects a list in membersByClub,
        // then childPosition indexes into that list.
        return this.membersByClub.get(clubs.get(groupPosition).getName()) == null ? 0 : this.membersByClub.get(clubs.get(groupPosition).getName()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Child ids are plain positions, which is consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final User user = (User) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expand_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.tv_item);

        Button button_to_invite = (Button) convertView
                .findViewById(R.id.button_to_invite);

        // Membership is decided by parsing both ids as integers, so "07" and "7" count as the same
        // user. A non-numeric id on either side throws NumberFormatException during binding.
        boolean alreadyMember = false;
        for (Member member : members) {
            if (Integer.parseInt(member.getUser().getId()) == Integer.parseInt(user.getId())) {
                alreadyMember = true;
                break;
            }
        }
        // The label is recomputed on every bind, so a recycled row never keeps another user's
        // state.
        String text = alreadyMember == true ? activity.getString(R.string.accepted) : activity.getString(R.string.invite);

        // A fresh listener is attached on each bind, replacing the one a recycled row carried, so
        // the tap always targets the user bound here.
        button_to_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanAccountActivity.loadingDialog.show();
                RequestParams requestParams = new RequestParams();
                inviteUserId = String.valueOf(user.getId());
                clubName = clubs.get(0).getName();
                requestParams.add("user_id", user.getId());
                requestParams.add("fan_club_id", String.valueOf(clubs.get(0).getId()));
                ApiClient.request(FanClubExpandableAdapter.this, ApiClient.RequestType.INVITE, "/v2/session/" + AppCache.sessionId + "/invitations", requestParams);
            }
        });
        button_to_invite.setText(text);
        txtListChild.setText(user.getUsername());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // The child count comes from the club's own member list, while getChild reads
        // membersByClub. Both must hold the same number of entries for the rows to line up.
        return clubs.get(groupPosition).getMemberArrayList() == null ? 0 : clubs.get(groupPosition).getMemberArrayList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return this.clubs.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return this.clubs.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Club club = (Club) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expand_group, null);
        }

        TextView tv_item_range = (TextView) convertView.findViewById(R.id.tv_item_range);

        TextView tv_item_range_text = (TextView) convertView.findViewById(R.id.tv_item_range_text);

        RelativeLayout button_to_invite = (RelativeLayout) convertView.findViewById(R.id.button_to_invite);

        // INVISIBLE rather than GONE keeps the group row's layout the same for leaders and
        // non-leaders.
        if (!club.isLeader()) {
            tv_item_range.setVisibility(View.INVISIBLE);
            button_to_invite.setVisibility(View.INVISIBLE);
        } else {
            tv_item_range.setVisibility(View.VISIBLE);
            button_to_invite.setVisibility(View.VISIBLE);
            // The radius is shown as stored; for example, a searchRadius of 25 displays as "25
            // miles".
            tv_item_range_text.setText(fanAccountActivity.searchRadius + " miles");

            button_to_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fanAccountActivity.showRangeDialog();
                }
            });

        }

        TextView tvItemName = (TextView) convertView.findViewById(R.id.tv_item_name);
        tvItemName.setText(club.getName());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

}
