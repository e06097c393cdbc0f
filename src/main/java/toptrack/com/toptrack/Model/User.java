/*
 * Holds one account's profile as parsed from a JSON response. The status and message go to the
 * base model and the session id is set in the constructor. Every other field is filled one at a
 * time through its setter. setAvatarImages reads four image values out of a nested object through
 * getJsonString, so a missing key gives an empty string instead of an exception. Some getters also
 * clean values as they read them: the text "null" becomes "--" for the name and "" for the
 * website, and ads are turned on when the shared ad unit id in AppCache is empty.
 */
package toptrack.com.toptrack.Model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Utils.AppCache;

public class User extends AbstractJSONModel implements Serializable {

    /**
     * session_id is set by the constructor and can be replaced later with setSessionId; role is
     * only set through its setter.
     */
    String role,session_id;
    String artist_status;
    String fan_status;
    String id;
    String name;
    String username;
    String email;
    String website;
    String postal_code;
    String avatar;
    /**
     * The raw nested object is kept next to the four strings copied out of it into main,
     * large_thumbnail, thumbnail and small.
     */
    JSONObject avatar_images;
    /**
     * These are Boolean wrappers, so they stay null until a setter runs; apart from getShowAds,
     * the getters return that null as it is.
     */
    Boolean show_ads;
    Boolean has_premium_account;
    Boolean has_fan_account;
    Boolean has_pro_account;
    String applause_multiplier;
    /**
     * These counters start at 0 until their setters are called.
     */
    int unread_messages,combined_applause_generated_count,combined_applause_count,unread_messages_from_user_count;
    JSONArray clubs;
    JSONObject links;
    int unique_share_size;
    /**
     * Each field holds the string found under the key of the same name in avatar_images, or "" if
     * that key could not be read.
     */
    String main,large_thumbnail,thumbnail,small;

    public User(String status, String message,String session_id){
        super(status,message);
        this.session_id=session_id;

    }

    /**
     * Returns the value under key, or "" when getString throws a JSONException, for example when
     * the key is absent, so callers never have to handle a parse failure for one missing value.
     */
    public String getJsonString(String key, JSONObject obj)
    {
        String result="";
        try {
            result = obj.getString(key);
        } catch (JSONException e) {
        }

        return result;

    }

    /**
     * The four size fields are filled before the object is stored; a missing key such as "small"
     * leaves getSmall() returning "".
     */
    public void setAvatarImages(JSONObject avatar_images) {
        setMain(getJsonString("main", avatar_images));
        setSmall(getJsonString("small", avatar_images));
          setLargeThumbnail( getJsonString("large_thumbnail", avatar_images));
            setThumbnail( getJsonString("thumbnail", avatar_images));

        this.avatar_images = avatar_images;
    }

    public String getSmall() {
        return small;
    }

    public void setApplauseMultiplier(String applause_multiplier) {
        this.applause_multiplier = applause_multiplier;
    }
    public void setCombinedApplauseGeneratedCount(int combined_applause_generated_count) {
        this.combined_applause_generated_count = combined_applause_generated_count;
    }

    public void setCombinedApplauseCount(int combined_applause_count) {
        this.combined_applause_count = combined_applause_count;
    }

    public void setUnreadMessagesFromUserCount(int unread_messages_from_user_count) {
        this.unread_messages_from_user_count = unread_messages_from_user_count;
    }

    public void setLargeThumbnail(String large_thumbnail) {
        this.large_thumbnail = large_thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public void setClubs(JSONArray clubs) {
        this.clubs = clubs;
    }

    public JSONArray getClubs () {
        return clubs;
    }


    public void setSmall(String small) {
        this.small = small;
    }

    public void setShowAds(Boolean show_ads) {
        this.show_ads = show_ads;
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


    public String getPostalCode() {
        return postal_code;
    }

    public void setLinks(JSONObject links) {
        this.links = links;
    }

    public void setHasFanAccount(Boolean has_fan_account) {
        this.has_fan_account = has_fan_account;
    }

    public void setHasPremiumAccount(Boolean has_premium_account) {
        this.has_premium_account = has_premium_account;
    }

    public void setHasProAccount(Boolean has_pro_account) {
        this.has_pro_account = has_pro_account;
    }

    public void setUnreadMessages(int unread_messages) {
        this.unread_messages = unread_messages;
    }

    public void setPostalCode(String postal_code) {
        this.postal_code = postal_code;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSessionId(String session_id) {
        this.session_id = session_id;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUniqueShareSize(int unique_share_size) {
        this.unique_share_size = unique_share_size;
    }

    public void setUniqueShareSizeFromServer(int unique_share_size) {
        this.unique_share_size = unique_share_size;
    }

    public String getFanStatus() {
        return fan_status;
    }

    public Boolean getHasFanAccount() {
        return has_fan_account;
    }

    public Boolean getHasPremiumAccount() {
        return has_premium_account;
    }

    public JSONObject getLinks() {
        return links;
    }

    public int getUniqueShareSize() {
        return unique_share_size;
    }

    public int getCombinedApplauseGeneratedCount() {
        return combined_applause_generated_count;
    }

    public int getCombinedApplauseCount() {
        return combined_applause_count;
    }

    public String getId() {
        return id;
    }


    /**
     * Turns the literal text "null" into a display placeholder, ignoring case: a name of "NULL"
     * returns "--", while "Ann" is returned unchanged.
     */
    public String getName() {

        if (name.equalsIgnoreCase("null")) return "--";
        return name;
    }


    public String getUsername() {
        return username;
    }


    public String getEmail() {
        return email;
    }

    /**
     * This writes the cleaned value back into the field, so after the first read of "null" every
     * later call returns "" without comparing again.
     */
    public String getWebsite() {
        if (website.equalsIgnoreCase("null")) {
            website = "";
        }
        return website;
    }

    public String getArtistStatus() {
        return artist_status;
    }


    public String getRole() {
        return role;
    }

    public String getAvatar() {
        return avatar;
    }

    public JSONObject getAvatarImages() {
        return avatar_images;
    }

    public int getUnreadMessages() {
        return unread_messages;
    }

    public int getUnreadMessagesFromUserCount() {
        return unread_messages_from_user_count;
    }


    public String getSessionId() {
        return session_id;
    }


    public Boolean getHasProAccount() {
        return has_pro_account;
    }

    /**
     * An empty AppCache.adUnitId forces show_ads to true and stores it, whatever the setter passed
     * in; otherwise the stored value, which may be null, is returned.
     */
    public Boolean getShowAds() {
        if (AppCache.adUnitId.equalsIgnoreCase(""))

            show_ads = true;
        return show_ads;
    }

    public String getApplauseMultiplier() {
        return applause_multiplier;
    }


}
