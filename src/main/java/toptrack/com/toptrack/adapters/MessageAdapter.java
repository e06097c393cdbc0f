/*
 * Supplies a list view with one two-line row per message; getView reads the message at the asked
 * position from the list held by reference, so the rows follow whatever that list holds when the
 * view asks again.
 */
package toptrack.com.toptrack.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.Message;

/**
 * Rows of one message thread: the text, then the sender and the date.
 */
public class MessageAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<Message> messages;
    /**
     * One formatter for all rows: medium-style date and short-style time in the device's default
     * locale.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    public MessageAdapter(Activity activity, ArrayList<Message> messages, ProjectApp app) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it names a different message once the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row already has the two-line layout, so it is only refilled with the new
        // message.
        if (rowView == null) {
            rowView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
        TextView subtitleView = (TextView) rowView.findViewById(android.R.id.text2);

        Message message = messages.get(position);
        textView.setText(message.getText());

        // Without a sender name but with a date, the subtitle starts with the two spaces and then
        // the date; without either it is empty.
        String subtitle = message.getFromUserName() != null ? message.getFromUserName() : "";
        if (message.getCreatedAt() != null) {
            subtitle += "  " + dateFormat.format(message.getCreatedAt());
        }
        subtitleView.setText(subtitle);
        return rowView;
    }
}
