package toptrack.com.toptrack.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Applause;
import toptrack.com.toptrack.Model.Category;
import toptrack.com.toptrack.Model.ClubData;
import toptrack.com.toptrack.Model.FeaturedItems;
import toptrack.com.toptrack.Model.Genre;
import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Model.Invitations;
import toptrack.com.toptrack.Model.InvitationsData;
import toptrack.com.toptrack.Model.Member;
import toptrack.com.toptrack.Model.Message;
import toptrack.com.toptrack.Model.MessagesModel;
import toptrack.com.toptrack.Model.Search;
import toptrack.com.toptrack.Model.SearchItems;
import toptrack.com.toptrack.Model.SimpleModel;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Model.UserWithTracks;
import toptrack.com.toptrack.Model.Users;
import toptrack.com.toptrack.Model.DiscoverData;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.api.ModelParser;

/**
 * The parsers on replies of the backend's shapes (single quotes are accepted by org.json): the
 * models the callers read, and the required keys whose absence fails a reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static final String TRACK = "{'id':'42','url':'http://h/a.wav','image':'http://h/i.jpg',"
            + "'cover_images':{'small':'http://h/s.jpg','main':'http://h/m.jpg','large_thumbnail':'l','thumbnail':'t'},"
            + "'name':'Song','applause_count':'12','genre':'Rock','genre_id':'3','user_name':'Band',"
            + "'favorited':'true','website':'http://h/full',"
            + "'links':{'share_track_url':'/s/42','artist':'http://h/v2/users/7'}}";

    private static final String SESSION_USER = "{'id':'7','name':'Band','username':'band','role':'Artist',"
            + "'website':'null','avatar_images':{'main':'http://h/am.jpg','small':'http://h/as.jpg'},"
            + "'links':{'tracks':'http://h/v2/users/7/tracks'},'combined_applause_count':'30',"
            + "'combined_applause_generated_count':4,'unread_messages_count':'2','unique_share_size':5,"
            + "'has_fan_club_account':true,'show_ads':'false','applause_multiplier':'3','fan_status':'Gold',"
            + "'fan_clubs':[{'id':5,'is_leader':true,'name':'Club','total_members':4,'extra_points':10}]}";

    @Before
    public void noAdsAndASession() {
        AppCache.premiumFlag = false;
        AppCache.adUnitId = "cached-sid";
    }

    private static AbstractJSONModel parse(ModelParser parser, String json) throws JSONException {
        return parser.parse(new JSONObject(json));
    }

    @Test
    public void trackListsFeaturedAndSearchGiveTheTracksAndSections() throws JSONException {
        String page = "{'status':'OK','message':'','tracks':[" + TRACK + "],'links':{'next_page':'http://h/p2'}}";
        Tracks tracks = (Tracks) parse(new TracksParser(), page);
        FeaturedItems featured = (FeaturedItems) parse(new FeaturedParser(), page);
        assertEquals("http://h/p2", tracks.getNextPage());
        assertEquals("http://h/p2", featured.getNextPage());
        for (Track t : Arrays.asList(tracks.getTracks().get(0), featured.getTracks().get(0))) {
            assertEquals(Arrays.asList("42", "http://h/a.wav", "Song", "12", "3", "true", "http://h/s.jpg", "http://h/m.jpg"),
                    Arrays.asList(t.getId(), t.getUrl(), t.getName(), t.getApplauseCount(), t.getGenreId(),
                            t.getFavorited(), t.getSmallImageUrl(), t.getMainImageUrl()));
            assertEquals("http://h/v2/users/7", t.getLinks().getString("artist"));
        }

        // Required: the envelope's status, and links on every track of a page.
        String noLinks = page.replace(",'links':{'share_track_url':'/s/42','artist':'http://h/v2/users/7'}", "");
        assertThrows(JSONException.class, () -> parse(new TracksParser(), noLinks));
        assertThrows(JSONException.class, () -> parse(new FeaturedParser(), noLinks));
        assertThrows(JSONException.class, () -> parse(new TracksParser(), "{'tracks':[]}"));

        // Search: artists, then fans, then tracks, each after its header; one user alone opens it.
        String fan = "{'user':{'id':'8','name':'Fanny','role':'fan','links':{'tracks':'http://h/t8'},'combined_applause_generated_count':1}}";
        String artist = "{'user':{'id':'7','name':'Band','role':'Artist','links':{'tracks':'http://h/t7'},'combined_applause_generated_count':0}}";
        Search search = (Search) parse(new SearchParser(), "{'status':'OK','users':[" + fan + "," + artist + "],'tracks':[" + TRACK + "]}");
        assertEquals("[USERS, Band, FANS, Fanny, TRACKS, Song]", sections(search.getItems()));
        assertTrue(search.getItems().get(3).isFan());
        assertEquals("http://h/t8", search.getItems().get(3).getLinks().getString("tracks"));
        assertFalse(search.isGoToNextActivity());
        assertTrue(((Search) parse(new SearchParser(), "{'status':'OK','users':[" + fan + "],'tracks':[]}")).isGoToNextActivity());
    }

    private static String sections(List<SearchItems> items) {
        List<String> out = new ArrayList<>();
        for (SearchItems item : items) {
            out.add(item.isSectionUser() ? "USERS" : item.isSectionFan() ? "FANS" : item.isSectionTrack() ? "TRACKS" : item.getName());
        }
        return out.toString();
    }

    @Test
    public void sessionAndProfileGiveTheSignedInUser() throws JSONException {
        User user = (User) parse(new SessionParser(), "{'status':'OK','session_key':'sid-1','user':" + SESSION_USER + "}");
        assertEquals("sid-1", user.getSessionId());
        assertEquals(Arrays.asList("7", "Artist", "http://h/v2/users/7/tracks", "http://h/as.jpg", "3", "Gold", ""),
                Arrays.asList(user.getId(), user.getRole(), user.getLinks().getString("tracks"), user.getSmall(),
                        user.getApplauseMultiplier(), user.getFanStatus(), user.getWebsite()));
        assertEquals(Arrays.asList(30, 4, 2, 5), Arrays.asList(user.getCombinedApplauseCount(),
                user.getCombinedApplauseGeneratedCount(), user.getUnreadMessages(), user.getUniqueShareSize()));
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(user.getHasFanAccount(), user.getShowAds(), user.getHasProAccount()));
        assertTrue(user.getClubs().getJSONObject(0).getBoolean("is_leader"));

        // A refused sign-in is a reply too: its message is what the login dialog shows.
        User refused = (User) parse(new SessionParser(), "{'status':'error','message':'Wrong password'}");
        assertEquals(Arrays.asList("error", "Wrong password"), Arrays.asList(refused.getStatus(), refused.getMessage()));

        // The profile keeps the cached session id; its share count is required.
        User profile = (User) parse(new CurrentUserParser(), "{'status':'OK','session_key':'other','user':" + SESSION_USER + "}");
        assertEquals(Arrays.asList("cached-sid", "7", 5), Arrays.asList(profile.getSessionId(), profile.getId(), profile.getUniqueShareSize()));
        assertThrows(JSONException.class, () -> parse(new CurrentUserParser(),
                "{'status':'OK','user':" + SESSION_USER.replace("'unique_share_size':5,", "") + "}"));
        assertThrows(JSONException.class, () -> parse(new SessionParser(),
                "{'status':'OK','session_key':'s','user':" + SESSION_USER.replace("'avatar_images'", "'images'") + "}"));
    }

    @Test
    public void usersAndInvitationsAreMappedByFieldName() throws JSONException {
        Users users = (Users) parse(new UsersParser(), "{'status':'OK','nextPage':'0','users':["
                + "{'id':'1','username':'low','website':'','unique_share_size':1,'links':{'tracks':'http://h/t1'}},"
                + "{'id':'2','username':'high','website':'','unique_share_size':9,'unread_messages_from_user_count':2,'links':{'tracks':'http://h/t2'}}]}");
        assertEquals("0", users.getNextPage());
        User first = users.getSortedUsers().get(0);
        assertEquals(Arrays.asList("2", "high", 2), Arrays.asList(first.getId(), first.getUsername(), first.getUnreadMessagesFromUserCount()));
        // A tapped user opens its profile through links.tracks.
        assertEquals("http://h/t2", first.getLinks().getString("tracks"));

        InvitationsData data = (InvitationsData) parse(new InvitationsParser(), "{'status':'OK','invitations':[{'id':3,"
                + "'inviting_user':{'user':{'id':'7','username':'band'}},'fan_club':{'id':5,'name':'Club','total_members':4}}]}");
        Invitations invitation = data.getInvitations().get(0);
        assertEquals(Arrays.asList("OK", "7", 5, "Club"), Arrays.asList(data.getStatus(),
                invitation.getInvitingUser().getUser().getId(), invitation.getFanClub().getId(), invitation.getFanClub().getName()));
    }

    @Test
    public void genresAndDiscoverGiveTheTiles() throws JSONException {
        Genres genres = (Genres) parse(new GenresParser(), "{'status':'OK','genres':[{'id':'3','name':'Rock'},{'id':6,'name':'Jazz'}]}");
        Genre rock = genres.getGenres().get(0);
        assertEquals(Arrays.asList("3", "Rock", AppCache.colorOrange), Arrays.asList(rock.getId(), rock.getName(), rock.getColor()));
        assertEquals(AppCache.colorBrandRed, genres.getGenres().get(1).getColor());
        // A genre id that is not an integer fails the reply (and with it the entry into the app).
        assertThrows(NumberFormatException.class, () -> parse(new GenresParser(), "{'status':'OK','genres':[{'id':'rock','name':'Rock'}]}"));

        DiscoverData discover = (DiscoverData) parse(new DiscoverParser(), "{'status':'OK','tracks_by_genre':["
                + "{'genre':'Rock','genre_id':3,'tracks':[{'image':'http://h/r1.jpg'},{'image':'http://h/r2.jpg'}]}]}");
        Category tile = discover.getCategories().get(0);
        assertEquals(Arrays.asList("Rock", 3, "http://h/r1.jpg"), Arrays.asList(tile.getGenre(), tile.getGenereId(), tile.getImageUrl()));
    }

    @Test
    public void messagesSortNewestFirstAcrossOffsetsAndMillis() throws JSONException {
        MessagesModel model = (MessagesModel) parse(new MessagesParser(), "{'status':'OK','messages':["
                + "{'id':'a','text':'A','from_user_id':'7','created_at':'2017-03-01T12:34:56.789+01:00'},"
                + "{'id':'b','text':'B','from_user_id':'8','created_at':'2017-03-01T11:00:00.000-02:00'},"
                + "{'id':'c','text':'C','from_user_id':'7','created_at':'2017-03-01T11:34:56.790+00:00'}]}");
        List<Message> messages = model.getMessages();
        // The thread screens' order: sorted by created_at, then reversed.
        Collections.sort(messages);
        Collections.reverse(messages);
        List<String> order = new ArrayList<>();
        for (Message m : messages) order.add(m.getId() + m.getText() + m.getFromUserId());
        assertEquals(Arrays.asList("bB8", "cC7", "aA7"), order);
    }

    @Test
    public void profileClubApplauseAndPurchaseReplies() throws JSONException {
        // Another user's profile: its own tracks only, without the ad rows of general lists.
        AppCache.premiumFlag = true;
        StringBuilder five = new StringBuilder();
        for (int i = 0; i < 5; i++) five.append(i == 0 ? "" : ",").append(TRACK);
        UserWithTracks profile = (UserWithTracks) parse(new UserWithTracksParser(),
                "{'status':'OK','user':" + SESSION_USER + ",'tracks':[" + five + "],'links':{'next_page':'0'}}");
        assertEquals(Arrays.asList("", "http://h/as.jpg", "Gold", 30, 5, 5), Arrays.asList(profile.getWebsite(),
                profile.getAvatarImages().getString("small"), profile.getFanStatus(), profile.getCombinedApplauseCount(),
                profile.getUniqueShareSize(), profile.getUserTracks().size()));
        assertThrows(JSONException.class, () -> parse(new UserWithTracksParser(),
                "{'status':'OK','user':" + SESSION_USER.replace("'avatar_images'", "'images'") + ",'tracks':[]}"));

        Applause applause = (Applause) parse(new ApplauseParser(), "{'status':'OK','message':'','applause_count':'13'}");
        assertEquals("13", applause.getApplauseCount());

        ClubData club = (ClubData) parse(new ClubDataParser(), "{'status':'OK','members':[{'id':1,'username':'fan',"
                + "'user':{'id':'8','username':'fan'},'delete_membership_link':'http://h/m/1'}]}");
        Member member = club.getMemberArrayList().get(0);
        assertEquals(Arrays.asList("8", "fan", "http://h/m/1"), Arrays.asList(member.getUser().getId(),
                member.getUser().getUsername(), member.getDeleteMembershipLink()));

        // The purchase screen compares the receipt flag with "true": never null.
        assertEquals("false", ((SimpleModel) parse(new SimpleModelParser(), "{'status':'OK','receipt_is_valid':'false'}")).getReceiptIsValid());
        assertEquals("", ((SimpleModel) parse(new SimpleModelParser(), "{'status':'OK'}")).getReceiptIsValid());
    }
}
