/*
 * Shows users as ranked rows with a one-based number, a username and an unread-message badge, and
 * wires two click targets per row that open messaging screens. Which screen opens depends on the
 * signed-in user from ProjectApp. An Artist role goes straight to artist messaging, while other
 * users are routed by whether they have a fan account and how many fan clubs they lead. Rows are
 * recycled through a UserViewHolder kept in the view's tag, and click listeners are reset on every
 * bind so they capture the user at the current position.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.Club;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.FanSendMessageActivity;
import toptrack.com.toptrack.Views.FanThreadMessagesWithUserActivity;
import toptrack.com.toptrack.Views.SendMessageActivity;
import toptrack.com.toptrack.Views.ShopUpgrades;
import toptrack.com.toptrack.Views.ThreadMessagesWithUserActivity;

public class UserAdapter extends BaseAdapter {
    private ProjectApp app;
    private Activity activity;
    /**
     * Holds the row being bound in the current getView call; it is overwritten on every call and
     * carries nothing from one row to the next.
     */
    private View rowView;
    private Context context;

    private ArrayList<User> users;

    public UserAdapter(Context context, Activity activity, ArrayList<User> users, ProjectApp app)
    {
        this.context = context;
        this.users = users;
        this.activity = activity;
        this.app = app;
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    private ImageLoadingListener imageListener = new FadeInImageListener();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        rowView = convertView;

        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.useritem, null);

            holder = new UserViewHolder();
            holder.numberText = (TextView) rowView.findViewById(R.id.tv_number);
            holder.nameText = (TextView) rowView.findViewById(R.id.tv_item_name);
            holder.messagesText = (TextView) rowView.findViewById(R.id.tv_messages);
            holder.messageLayout = (RelativeLayout)rowView.findViewById(R.id.rel_message);
            holder.emailIcon = (ImageView)rowView.findViewById(R.id.icon_email);
            rowView.setTag(holder);

        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        final User rowUser = users.get(position);

        if (holder.numberText != null) {
            // Positions are zero-based, so the first row shows "1" and the tenth shows "10".
            holder.numberText.setText((String.valueOf(position + 1)));
        }

        if (holder.nameText != null) {
            holder.nameText.setText(rowUser.getUsername());
        }



        // A count of 1 or more shows the badge with that number; for example 3 shows "3". A count
        // of 0 hides it with INVISIBLE, which keeps its space in the row. Both branches are needed
        // because a recycled row may still show another user's badge.
        int unreadMessage = rowUser.getUnreadMessagesFromUserCount();
        if (rowUser.getUnreadMessagesFromUserCount()>=1)
        {
            holder.messagesText.setText(String.valueOf(unreadMessage));
            holder.messageLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.messageLayout.setVisibility(View.INVISIBLE);
        }







        // A new listener replaces the old one on each bind, so a recycled row opens the thread of
        // the user it now shows, not the one it showed before. rowUser is final so the anonymous
        // class can capture it.
        holder.messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role is compared case-insensitively, so "artist" also counts. The current
                // user is read at click time, not at bind time, so a role change between binding
                // and clicking is seen.
                if (app.getCurrentUser().getRole().equalsIgnoreCase("Artist"))
                {
                    Intent i = new Intent(activity, ThreadMessagesWithUserActivity.class);
                    i.putExtra("to_user_id", rowUser.getId());
                    i.putExtra("to_user_name", rowUser.getUsername());
                    activity.startActivity(i);
                }
                else{
                    Intent i = new Intent(activity, FanThreadMessagesWithUserActivity.class);
                    i.putExtra("to_user_id", rowUser.getId());
                    i.putExtra("club_id", rowUser.getId());
                    i.putExtra("to_user_name", rowUser.getUsername());
                    activity.startActivity(i);
                }

            }
        });

        // Non-artists need a fan account to message. Without one they are sent to ShopUpgrades;
        // with one they message on behalf of a club they lead.
        holder.emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getCurrentUser().getRole().equalsIgnoreCase("Artist"))
                {
                    Intent i = new Intent(activity, SendMessageActivity.class);
                    i.putExtra("to_user_id", rowUser.getId());
                    i.putExtra("to_user_name", rowUser.getUsername());
                    activity.startActivity(i);
                }
                else{
                    User currentUser = app.getCurrentUser();
                    if (currentUser.getHasFanAccount())
                    {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic type ArrayList<Club>,
                        // which a plain class literal would lose to erasure.
                        Type collectionType = new TypeToken<ArrayList<Club>>() {
                        }.getType();
                        // The string form of getClubs() must be a JSON array of Club objects, or
                        // Gson cannot build the list.
                        final ArrayList<Club> clubs = gson.fromJson(currentUser.getClubs().toString(), collectionType);
                        Club firstLedClub = null;
                        // firstLedClub ends up as the first club the user leads. It stays null only
                        // when the user leads no club.
                        for (Club userClub : clubs) {
                            if (userClub.isLeader() == true) {
                                firstLedClub = userClub;
                                break;
                            }
                        }

                        final ArrayList<String> clubsForChoose = new ArrayList<String>();
                        final ArrayList<Club> ledClubs = new ArrayList<Club>();
                        // Only led clubs are offered. clubsForChoose and ledClubs are filled in
                        // the same order, so an index means the same club in both.
                        for (Club currentClub : clubs) {
                            if (currentClub.isLeader() == true) {
                                ledClubs.add(currentClub);
                                clubsForChoose.add(currentClub.getName());
                            }
                        }

                        // Dialog item labels, in the same order as ledClubs.
                        CharSequence[] clubNames = clubsForChoose.toArray(new CharSequence[clubsForChoose.size()]);
                        // There are three outcomes. Exactly one led club opens
                        // FanSendMessageActivity for that club directly, two or more show a picker
                        // first, and none shows a notice. firstLedClub is non-null exactly when
                        // ledClubs is non-empty.
                        if (firstLedClub!=null) {
                            if (ledClubs.size()==1)
                            {
                                Intent i = new Intent(activity, FanSendMessageActivity.class);
                                i.putExtra("to_user_id", rowUser.getId());
                                i.putExtra("to_user_name", rowUser.getUsername());
                                i.putExtra("name_club", firstLedClub.getName());
                                i.putExtra("id_club", firstLedClub.getId());
                                activity.startActivity(i);
                            }
                            else {
                                DialogHelper.showSingleChoice(activity, "", "Select Fan Club to invite", "Close", clubNames, new DialogHelper.ChoiceListener() {
                                    @Override
                                    public void onChoice(int which) {
                                        // which indexes clubsForChoose. The loop starts the
                                        // activity for the first club in clubs that passes the
                                        // name test against that entry, then stops; if none
                                        // passes, nothing opens.
                                        for (Club currentClub : clubs) {

                                            if (currentClub.getName() == clubsForChoose.get(which) )
                                            {
                                                Intent i = new Intent(activity, FanSendMessageActivity.class);
                                                i.putExtra("to_user_id", rowUser.getId());
                                                i.putExtra("to_user_name", rowUser.getUsername());
                                                i.putExtra("name_club", currentClub.getName());
                                                i.putExtra("id_club", currentClub.getId());
                                                activity.startActivity(i);

                                                break;
                                            }
                                        }

                                    }
                                });
                            }
                        }
                        else {
                            DialogHelper.showMessage(activity, activity.getString(R.string.message_donthave_fan_club), "", activity.getString(R.string.btn_close));
                        }
                    }
                    else{
                        // A user without a fan account is sent to the upgrades shop instead of a
                        // message screen.
                        Intent i = new Intent(activity, ShopUpgrades.class);
                        activity.startActivity(i);
                    }

                }

            }
        });



        return rowView;
    }

    private static class FadeInImageListener extends SimpleImageLoadingListener {

        static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedUrls.add(imageUri);
                }
            }
        }
    }
    class UserViewHolder {
        public TextView numberText;
        public TextView nameText;
        public TextView messagesText;
        public RelativeLayout unusedLayout;
        public RelativeLayout messageLayout;
        public ImageView emailIcon;
    }
}
