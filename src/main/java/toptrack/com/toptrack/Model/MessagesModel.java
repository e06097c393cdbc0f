/*
 * Response model whose message list is not given to the constructor but set afterwards through
 * setMessages, so it stays null until then.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

public class MessagesModel extends AbstractJSONModel{
    ArrayList<Message> messages;

    public MessagesModel(String status, String message ) {
        super(status, message);

    }

    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
