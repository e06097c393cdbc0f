/*
 * Holds a user profile together with that user's list of tracks, built the same way as User:
 * status and message go to the base model, the session id is set in the constructor, and the other
 * fields are filled through setters. Only some of the fields have getters. getWebsite cleans the
 * server's "null" text in the same way User does.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserWithTracks extends AbstractJSONModel {
    String id,name,website,artist_status,role,fan_status,email,username,avatar,postal_code;
    int combined_applause_generated_count,combined_applause_count,unread_messages;
    int unique_share_size;
    /**
     * The list is stored by reference in setUserTracks and returned as the same reference by
     * getUserTracks, so a caller that changes it changes the model's list.
     */
    ArrayList<Track> userTracks;
    JSONObject links;
    /**
     * Unlike User, this object is only stored here; no image keys are copied out of it.
     */
    JSONObject avatar_images;
    Boolean has_pro_account;
    String session_id;


    public UserWithTracks(String status, String message,String session_id){
        super(status,message);
        this.session_id=session_id;
    }

    public void setUniqueShareSize(int unique_share_size) {
        this.unique_share_size = unique_share_size;
    }

    public void setUnreadMessages(int unread_messages) {
        this.unread_messages = unread_messages;
    }

    public void setHasProAccount(Boolean has_pro_account) {
        this.has_pro_account = has_pro_account;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUserTracks(ArrayList<Track> userTracks) {
        this.userTracks = userTracks;
    }

    public void setAvatarImages(JSONObject avatar_images) {
        this.avatar_images = avatar_images;
    }

    public void setCombinedApplauseGeneratedCount(int combined_applause_generated_count) {
        this.combined_applause_generated_count = combined_applause_generated_count;
    }

    public void setCombinedApplauseCount(int combined_applause_count) {
        this.combined_applause_count = combined_applause_count;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setUsername(String username) {
        this.username = username;
    }


    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setArtistStatus(String artist_status) {
        this.artist_status = artist_status;
    }

    public void setFanStatus(String fan_status) {
        this.fan_status = fan_status;
    }


    public void setPostalCode(String postal_code) {
        this.postal_code = postal_code;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public int getUniqueShareSize() {
        return unique_share_size;
    }

    public JSONObject getAvatarImages() {
        return avatar_images;
    }

    public ArrayList<Track> getUserTracks() {
        return userTracks;
    }

    public String getFanStatus() {
        return fan_status;
    }

    public int getCombinedApplauseCount() {
        return combined_applause_count;
    }

    /**
     * The literal "null", in any case, is replaced with "" and written back to the field, so every
     * later read returns "".
     */
    public String getWebsite() {
        if (website.equalsIgnoreCase("null")) {
            website = "";
        }
        return website;
    }
}
