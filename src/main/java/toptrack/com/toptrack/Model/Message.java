/*
 * One message between two users, sorted by creation time through Comparable. Plain setters and
 * getters carry ids, names, text and read time, while setCreatedAt turns a timestamp string into
 * the Date that compareTo depends on, so it must run before any sort.
 */
package toptrack.com.toptrack.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Message  implements Comparable{
    Date created_at;
    String from_user_id;
    String from_user_name;
    String id;
    String links;

    public String getText() {
        return text;
    }

    /**
     * Replaces only the first regex match at or after start and leaves the prefix untouched; start
     * past the text length throws StringIndexOutOfBoundsException.
     */
    String replaceFirstFrom(String text , int start , String regex , String replacement){
        return text.substring(0, start)+text.substring(start).replaceFirst(regex,replacement);
    }

    String text;
    String read_at;
    String to_user_id;
    String to_user_name;


    public void setText(String text) {
        this.text = text;
    }

    public String getFromUserName(){
        return this.from_user_name;
    }

    public void setFromUserName(String name){
        this.from_user_name=name;
    }

    public String getToUserId() {
        return to_user_id;
    }

    public void setToUserId(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    // Comparable with message created_at attribute
    @Override
    public int compareTo(Object o) {
        // Any argument that is not a Message throws ClassCastException here.
        return compareCreatedAt((Message) o);
    }


    /**
     * Returns 1 when the other message is older, so sorting puts the oldest first; a null
     * created_at on either side throws NullPointerException.
     */
    public int compareCreatedAt(Message message) {
        Date date = message.getCreatedAt();
        if(date.before(getCreatedAt())){
            return 1;
        }else if(date.after(getCreatedAt())){
            return -1;
        }else{
            return 0;
        }
    }

    public String getToUserName() {
        return to_user_name;
    }

    public void setToUserName(String to_user_name) {
        this.to_user_name = to_user_name;
    }

    public Date getCreatedAt() {
        return created_at;
    }
    /**
     * With a 23-character date-time and an offset such as +05:30, the offset colon sits at index
     * 26, so searching from 25 skips the time's colons and yields +0530, which the Z pattern
     * accepts.
     */
    public void setCreatedAt(String date) {

        // drops the colon of the time zone offset so that the pattern's Z can parse it
        String dateText = replaceFirstFrom(date, 25, ":", "");

        Date createdAt = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            // A parse failure is only printed, leaving createdAt null.
            createdAt = format.parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (createdAt != null) {
            System.out.println(createdAt.toString());
        }
        // A null stored here makes later comparisons of this message throw.
        this.created_at = createdAt;
    }

    public String getId() {
        return id;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getReadAt() {
        return read_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromUserId() {
        return from_user_id;
    }

    public void setReadAt(String read_at) {
        this.read_at = read_at;
    }

    public void setFromUserId(String from_user_id) {
        this.from_user_id = from_user_id;
    }


}
