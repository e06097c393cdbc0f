/*
 * Turns a messages response into a MessagesModel holding the status, the message and a list of
 * Message items, one per entry in the messages array. Every message field is read leniently, so
 * absent fields become empty strings. For a non-OK status the list is empty but is still attached.
 */
package toptrack.com.toptrack.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Message;
import toptrack.com.toptrack.Model.MessagesModel;
import toptrack.com.toptrack.api.ModelParser;

public class MessagesParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        MessagesModel messagesModel = null;
        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);
        ArrayList<Message> messageArrayList = new ArrayList<>();

        if (status.equalsIgnoreCase("OK")) {
            JSONArray messagesArray = jsonObject.getJSONArray("messages");

            for (int i = 0; i < messagesArray.length(); i++) {
                Message messageItem = new Message();
                JSONObject jsonMessage = (JSONObject) messagesArray.get(i);

                messageItem.setId(optString("id", jsonMessage));
                messageItem.setFromUserId(optString("from_user_id", jsonMessage));
                messageItem.setReadAt(optString("read_at", jsonMessage));
                messageItem.setText(optString("text", jsonMessage));
                messageItem.setFromUserName(optString("from_user_name", jsonMessage));
                messageItem.setToUserId(optString("to_user_id", jsonMessage));
                messageItem.setToUserName(optString("to_user_name", jsonMessage));
                messageItem.setCreatedAt(optString("created_at", jsonMessage));
                // links is kept as JSON text, not as an object, because optString returns the
                // nested object's string form here.
                messageItem.setLinks(optString("links", jsonMessage));

                messageArrayList.add(messageItem);
            }
        }
        messagesModel = new MessagesModel(status, message);
        // The list is attached through a setter after construction, because the constructor takes
        // only status and message.
        messagesModel.setMessages(messageArrayList);

        return messagesModel;
    }
}
