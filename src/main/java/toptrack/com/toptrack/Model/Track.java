/*
 * One track row for lists and playback, mixing server data (ids, names, genre, applause, image
 * URLs) with UI state such as playing, paused and loading flags and a link to an adapter's
 * playback timer. setCoverImages fills four image URLs from one JSON string, and the website
 * getters turn a literal "null" string into an empty one.
 */
package toptrack.com.toptrack.Model;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.adapters.TrackAdapter;

public class Track {

    int positionTrack;
    String id;
    String url;
    String image;
    String name;
    String genre;
    String user_name;
    String genre_id;
    String achievement;
    String website;
    String artist_website;
    String applause_count;
    String featured;
    String favorited;
    String large_thumbnail;
    String thumbnail;

    String small_image_url;
    String main_image_url;
    String status;
    String cover_images;
    JSONObject links;
    /**
     * Ties this model to a row holder's timer in TrackAdapter, so the same Track object carries
     * playback progress across rows.
     */
    TrackAdapter.TrackRowHolder.PlaybackTimer trackTimer;
    String user_id;
    /**
     * Playback flags are independent booleans with no check that playing and paused exclude each
     * other.
     */
    boolean isPlaying;
    boolean isSectionTrack;
    boolean isPause;
    boolean isAd;
    boolean isSectionUser;
    boolean isShareViewVisible;
    boolean isLoading;
    boolean isVisibleBackground;

    public String getLargeThumbnail() {
        return large_thumbnail;
    }

    public void setLargeThumbnail(String large_thumbnail) {
        this.large_thumbnail = large_thumbnail;
    }

    public void setLinks(JSONObject links) {
        this.links = links;
    }

    public void setTrackTimer(TrackAdapter.TrackRowHolder.PlaybackTimer trackTimer) {
        this.trackTimer = trackTimer;
    }

    public void setVisibleBackground(boolean visibleBackground) {
        isVisibleBackground = visibleBackground;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShareViewVisible(boolean shareViewVisible) {
        isShareViewVisible = shareViewVisible;
    }

    public boolean isShareViewVisible() {
        return isShareViewVisible;
    }

    public void setImage(String image) {
        this.image = image;
    }


    public void setPause(boolean pause) {
        isPause = pause;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setSmallImageUrl(String url) {
        this.small_image_url = url;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public TrackAdapter.TrackRowHolder.PlaybackTimer getTrackTimer() {
        return trackTimer;
    }

    public void setMainImageUrl(String url) {
        this.main_image_url = url;
    }

    public String getId() {
        return id;
    }

    /**
     * Reads four keys in order, and a missing key throws at that point. For example, JSON with
     * "small" and "main" but no "large_thumbnail" sets the first two URLs, while both thumbnails
     * keep their old values; an empty string, as Tracks passes, sets none.
     */
    public void setCoverImages(String coverString){
        try {
            JSONObject coverImageJson = new JSONObject(coverString);
            setSmallImageUrl(coverImageJson.getString("small"));
            setMainImageUrl(coverImageJson.getString("main"));
            setLargeThumbnail(coverImageJson.getString("large_thumbnail"));
            setThumbnail(coverImageJson.getString("thumbnail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Stored whether or not parsing succeeded.
        this.cover_images = coverString;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setApplauseCount(String count) {
        this.applause_count = count;
    }

    public String getSmallImageUrl() {

        return small_image_url;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getMainImageUrl() {
        return main_image_url;
    }

    public void setGenreId(String id) {
        this.genre_id = id;
    }

    public String getName() {
        return  name;
    }

    public void setUserName(String name) {
        this.user_name = name;
    }

    public String getApplauseCount(){
        return this.applause_count;
    }

    public void setUserId(String id) {
        this.user_id = id;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGenreId() {
        return genre_id;
    }

    public void setAchievement(String achievement) {
        this.achievement = achievement;
    }

    public String getUserName() {
        return user_name;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getFavorited() {
        return favorited;
    }

    public void setFavorited(String favorited) {
        this.favorited = favorited;
    }

    /**
     * Requires setArtistWebsite to have run with a non-null value, or equalsIgnoreCase throws
     * NullPointerException. Any casing of "null", such as "NULL", is replaced by "" in the field
     * itself, so the change persists.
     */
    public String getArtistWebsite(){
        if(artist_website.equalsIgnoreCase("null"))
            artist_website = "";
        return artist_website;
    }

    public void setArtistWebsite(String artistWebsite) {
        this.artist_website = artistWebsite;

    }

    /**
     * Same rule as getArtistWebsite: the field must be non-null, and a literal "null" in any case
     * becomes a stored "".
     */
    public String getWebsite(){
        if(website.equalsIgnoreCase("null"))
            website = "";
        return website;
    }

    public void setWebsite(String web) {
        this.website = web;

    }

    public JSONObject getLinks() {
        return links;
    }
}
