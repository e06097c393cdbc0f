/*
 * Flat list row used by search for users, tracks, section headers and ad placeholders alike, told
 * apart by its boolean flags. Most fields are plain strings set one by one, while setCoverImages
 * also fills the small and main image URLs from a JSON string.
 */
package toptrack.com.toptrack.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchItems {

    int positionTrack;
    String id;
    String url;
    String image;
    String name;
    String genre;
    /**
     * Separate from username: setUserName and getUserName use this field, setUsername and
     * getUsername the other.
     */
    String user_name;
    String genre_id;
    String achievement;
    String website;
    String applause_count;
    String featured;
    String favorited;
    String username;
    String avatar;
    String user_id;
    /**
     * Written by both setEmail and setEmailAddress, so whichever runs last wins.
     */
    String email;
    String postal_code;
    String small_image_url;
    String main_image_url;
    String status;
    String cover_images;
    /**
     * May be null, as the ad placeholder built in Search sets it so.
     */
    JSONObject links;
    String role;
    String artist_status;
    String fan_status;
    /**
     * These flags default to false, and nothing here clears one when another is set, so several
     * can be true at once.
     */
    boolean isUser;
    boolean isTrack;
    boolean isPlaying;
    boolean isSectionTrack;
    boolean isPause;
    boolean isAd;
    boolean isSectionUser;
    boolean isSectionFan;
    boolean isShareViewVisible;

    /**
     * Counts default to 0, unlike applause_count, which is a string and stays null until set.
     */
    int combined_applause_count;
    int combined_applause_generated_count;
    boolean isFan;
    JSONObject avatar_images;
    /**
     * Boxed, so it stays null until setHasProAccount runs, unlike the primitive flags.
     */
    Boolean has_pro_account;
    int unread_messages;
    int unique_share_size;

    public int getUniqueShareSize() {
        return unique_share_size;
    }

    public void setCombinedApplauseGeneratedCount(int combined_applause_generated_count) {
        this.combined_applause_generated_count = combined_applause_generated_count;
    }

    public void setHasProAccount(Boolean has_pro_account) {
        this.has_pro_account = has_pro_account;
    }
    public void setRole(String role) {
        this.role = role;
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


    public void setAvatarImages(JSONObject avatar_images) {
        this.avatar_images = avatar_images;
    }

    public void setFan(boolean fan) {
        isFan = fan;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unread_messages = unreadMessages;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLinks(JSONObject links) {
        this.links = links;
    }

    public void setTrack(boolean track) {
        isTrack = track;
    }

    public boolean isFan() {
        return isFan;
    }

    public String getRole() {
        return role;
    }

    public void setCombinedApplauseCount(int combined_applause_count) {
        this.combined_applause_count = combined_applause_count;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public void setUser(boolean user) {
        isUser = user;
    }

    public int getCombinedApplauseGeneratedCount() {
        return combined_applause_generated_count;
    }

    public void setImage(String image) {
        this.image = image;
    }



    public void setSectionTrack(boolean sectionTrack) {
        isSectionTrack = sectionTrack;
    }



    public void setSmallImageUrl(String url) {
        this.small_image_url = url;
    }

    public void setSectionUser(boolean sectionUser) {
        isSectionUser = sectionUser;
    }



    public boolean isUser() {
        return isUser;
    }

    public String getSmallImageUrl() {

        return small_image_url;
    }
    public void setMainImageUrl(String url) {
        this.main_image_url = url;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public String getApplauseCount(){
        return this.applause_count;
    }

    /**
     * Expects a JSON object with "small" and "main" string keys. If parsing fails or "main" is
     * missing, the JSONException is only printed, so "small" may already be set while "main" keeps
     * its old value; an empty string, as Search passes, sets neither.
     */
    public void setCoverImages(String coverString){
        try {
            JSONObject coverImageJson = new JSONObject(coverString);
            setSmallImageUrl(coverImageJson.getString("small"));
            setMainImageUrl(coverImageJson.getString("main"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Keeps the raw string even when parsing failed.
        this.cover_images = coverString;
    }



    public void setSectionFan(boolean sectionFan) {
        this.isSectionFan = sectionFan;
    }

    public String getUserName(){
        return this.user_name;
    }
    public void setApplauseCount(String count) {
        this.applause_count = count;
    }

    public String getFavorited() {
        return favorited;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getName() {
        return name;
    }

    public void setGenreId(String id) {
        this.genre_id = id;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUserName(String name) {
        this.user_name = name;
    }



    public void setEmail(String email) {
        this.email = email;
    }

    public void setPostalCode(String postalCode) {
        this.postal_code = postalCode;
    }



    public String getAvatar() {
        return avatar;
    }

    public void setUserId(String id) {
        this.user_id = id;
    }

    public String getFanStatus() {
        return fan_status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCombinedApplauseCount() {
        return combined_applause_count;
    }

    public void setAchievement(String achievement) {
        this.achievement = achievement;
    }

    public JSONObject getLinks() {
        return links;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public void setFavorited(String favorited) {
        this.favorited = favorited;
    }

    public boolean isSectionTrack() {
        return isSectionTrack;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSectionUser() {
        return isSectionUser;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isSectionFan() {
        return isSectionFan;
    }

    /**
     * Same effect as setEmail.
     */
    public void setEmailAddress(String email) {
        this.email = email;
    }
}
