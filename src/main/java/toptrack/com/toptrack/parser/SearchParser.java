/*
 * Turns a search response into a Search model whose items list is flat but split into sections for
 * display. Users whose role is not fan come first, then fans, then tracks, and each group is
 * preceded by a header SearchItems flagged as a user, fan or track section. Headers are inserted
 * after their group is filled, at the index the group's first item took, so a header sits right
 * before its items. The model also carries the next-page link and goToNextActivity, which is true
 * only for an OK status with exactly one users entry and no tracks. Apart from a missing status,
 * errors in the users or tracks data are logged or swallowed rather than thrown, so a partial list
 * can come back.
 */
package toptrack.com.toptrack.parser;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Search;
import toptrack.com.toptrack.Model.SearchItems;
import toptrack.com.toptrack.api.ModelParser;

public class SearchParser extends BaseParser implements ModelParser {

    @Override
    public AbstractJSONModel parse(JSONObject jsonObject) throws JSONException {
        Search search = null;

        String status = jsonObject.getString("status");
        String message = optString("message", jsonObject);
        // Stays empty unless the response has links.next_page. The catch also absorbs a missing
        // links object.
        String nextPage = "";
        try {
            JSONObject links = jsonObject.getJSONObject("links");
            nextPage = optString("next_page", links);
        } catch (Exception e) {
        }

        ArrayList<SearchItems> items = new ArrayList<>();

        boolean goToNextActivity = false;

        if (status.equalsIgnoreCase("OK")) {
            JSONArray entries;
            int size;
            // Index where the current group's first item was added. The group's header is later
            // inserted there, which pushes the group's items one place to the right.
            int preLastIndex = -1;
            // The user flag is reset and reused for the fan group; the track flag is separate.
            boolean isUserSectionAdded = false, isTrackSectionAdded = false;

            // A missing users array throws here and is only logged. The user and fan groups are
            // then left out, while tracks are still parsed below.
            try {
                entries = jsonObject.getJSONArray("users");
                size = entries.length();

                if (size > 0) {
                    // Set before any entry is read, so it stays true even if parsing that single
                    // entry fails.
                    if (size == 1)
                        goToNextActivity = true;

                    /*First add users which are not fans so that every thing sectionised differently */

                    try {
                        // The first pass over the array takes only entries whose role is not fan.
                        // A user with no role gets "" from optString and therefore lands in this
                        // group.
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonEntry = (JSONObject) entries.get(i);
                            JSONObject jsonUser = jsonEntry.getJSONObject("user");
                            String role = optString("role", jsonUser);
                            if (!role.equalsIgnoreCase("fan")) {
                                if (!isUserSectionAdded) {
                                    isUserSectionAdded = true;
                                    // Recorded only once, on the first matching user, so it marks
                                    // where the group starts.
                                    preLastIndex = items.size();
                                }

                                SearchItems user = new SearchItems();
                                user.setId(optString("id", jsonUser));
                                user.setArtistStatus(optString("artist_status", jsonUser));
                                user.setAvatar(optString("avatar", jsonUser));
                                // avatar_images is optional here: a failure is logged and the item
                                // simply has no avatar images. The links object and
                                // combined_applause_generated_count below are required, and if
                                // either is missing the rest of the user parsing stops.
                                try{
                                    user.setAvatarImages(jsonUser.getJSONObject("avatar_images"));
                                }catch (Exception e){
                                    Log.v("Error",""+e);
                                }
                                user.setCombinedApplauseCount(optInt("combined_applause_count", jsonUser));
                                user.setEmail(optString("email", jsonUser));
                                user.setFanStatus(optString("fan_status", jsonUser));
                                user.setHasProAccount(optBoolean("has_pro_account", jsonUser));
                                user.setId(optString("id", jsonUser));
                                user.setName(optString("name", jsonUser));
                                user.setLinks(jsonUser.getJSONObject("links"));
                                user.setPostalCode(optString("postal_code", jsonUser));
                                user.setUnreadMessages(optInt("unread_messages_count", jsonUser));
                                user.setUsername(optString("username", jsonUser));
                                user.setRole(optString("role", jsonUser));
                                user.setWebsite(optString("website", jsonUser));
                                user.setCombinedApplauseGeneratedCount(jsonUser.getInt("combined_applause_generated_count"));
                                user.setTrack(false);
                                user.setUser(true);
                                items.add(user);
                            }
                        }

                        // Add user section to array list
                        if (isUserSectionAdded) {
                            SearchItems item = new SearchItems();
                            item.setSectionUser(true);
                            items.add(preLastIndex, item);
                        }

                        // The flag and start index are reset before the fan pass. preLastIndex is
                        // overwritten anyway when the first fan is found.
                        isUserSectionAdded = false;
                        preLastIndex = 0;
                        /*Now add user which are fan(role="fan") so that every thing sectionised differently*/
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonEntry = (JSONObject) entries.get(i);
                            JSONObject jsonUser = jsonEntry.getJSONObject("user");
                            String role = optString("role", jsonUser);
                            // The second pass keeps only role fan, compared case-insensitively,
                            // and also marks those items with setFan.
                            if (role.equalsIgnoreCase("fan")) {
                                if (!isUserSectionAdded) {
                                    isUserSectionAdded = true;
                                    preLastIndex = items.size();
                                }
                                SearchItems user = new SearchItems();
                                user.setId(optString("id", jsonUser));
                                user.setArtistStatus(optString("artist_status", jsonUser));
                                user.setAvatar(optString("avatar", jsonUser));
                                try{
                                    user.setAvatarImages(jsonUser.getJSONObject("avatar_images"));
                                }catch (Exception e){
                                    Log.v("Error",""+e);
                                }
                                user.setCombinedApplauseCount(optInt("combined_applause_count", jsonUser));
                                user.setEmail(optString("email", jsonUser));
                                user.setFanStatus(optString("fan_status", jsonUser));
                                user.setHasProAccount(optBoolean("has_pro_account", jsonUser));
                                user.setId(optString("id", jsonUser));
                                user.setName(optString("name", jsonUser));
                                user.setLinks(jsonUser.getJSONObject("links"));
                                user.setPostalCode(optString("postal_code", jsonUser));
                                user.setUnreadMessages(optInt("unread_messages_count", jsonUser));
                                user.setUsername(optString("username", jsonUser));
                                user.setRole(optString("role", jsonUser));
                                user.setWebsite(optString("website", jsonUser));
                                user.setCombinedApplauseGeneratedCount(jsonUser.getInt("combined_applause_generated_count"));
                                user.setTrack(false);
                                user.setUser(true);
                                user.setFan(true);
                                items.add(user);
                            }
                        }

                        // Add fan section to array list
                        if (isUserSectionAdded) {
                            SearchItems item = new SearchItems();
                            item.setSectionFan(true);
                            items.add(preLastIndex, item);
                        }
                    } catch (Exception e) {
                        /*bad Response from Server *Recover Handled* */
                        Log.v("Error",""+e);
                    }
                }
            } catch (Exception e) {
                // Reached when the users array itself is missing or is not an array; the error is
                // only logged.
                Log.v("Error",""+e);
            }

            // A missing tracks array throws here and is swallowed, leaving goToNextActivity as the
            // user pass set it.
            try {
                /* Now  add track from parsing */
                entries = jsonObject.getJSONArray("tracks");
                size = entries.length();
                if (size > 0) {
                    // Any track in the result keeps the search from opening a single user directly
                    goToNextActivity = false;
                    // Reset to 0, then set to the list size on the first track, so the track
                    // header lands after all user and fan items.
                    preLastIndex = 0;
                    for (int i = 0; i < size; i++) {

                        // Only the first iteration takes this branch. For a non-empty array, the
                        // header is inserted after the loop unless a track fails to parse.
                        if (!isTrackSectionAdded) {
                            isTrackSectionAdded = true;
                            preLastIndex = items.size();
                        }

                        SearchItems user = new SearchItems();
                        JSONObject jsonTrack = (JSONObject) entries.get(i);
                        user.setId(optString("id", jsonTrack));
                        user.setUrl(optString("url", jsonTrack));
                        user.setImage(optString("image", jsonTrack));
                        user.setCoverImages(optString("cover_images", jsonTrack));
                        user.setName(optString("name", jsonTrack));
                        user.setApplauseCount(optString("applause_count", jsonTrack));
                        user.setGenre(optString("genre", jsonTrack));
                        user.setGenreId(optString("genre_id", jsonTrack));
                        user.setUserName(optString("user_name", jsonTrack));
                        user.setUserId(optString("user_id", jsonTrack));
                        user.setStatus(optString("status", jsonTrack));
                        user.setAchievement(optString("achievement", jsonTrack));
                        user.setFeatured(optString("featured", jsonTrack));
                        user.setFavorited(optString("favorited", jsonTrack));
                        user.setWebsite(optString("website", jsonTrack));
                        // links is required. A track without it throws, the catch below swallows
                        // the error, and the tracks already added stay in the list without their
                        // header.
                        user.setLinks(jsonTrack.getJSONObject("links"));
                        user.setTrack(true);
                        user.setUser(false);

                        items.add(user);
                    }

                    // Add track section to array list
                    if (isTrackSectionAdded) {
                        // In the example, one track T1 gives preLastIndex 5 and the final list
                        // [UserHeader, A, C, FanHeader, B, TrackHeader, T1].
                        SearchItems item = new SearchItems();
                        item.setSectionTrack(true);
                        items.add(preLastIndex, item);
                    }
                }
            } catch (Exception e) {
                /*bad Response from Server *Recover Handled* */
            }
        }

        // For a non-OK status, items is empty and goToNextActivity is false.
        search = new Search(status, message, items);
        search.setGoToNextActivity(goToNextActivity);
        search.setNextPage(nextPage);

        return search;
    }
}
