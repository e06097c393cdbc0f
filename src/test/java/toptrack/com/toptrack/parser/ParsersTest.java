/*
 * Builds reply JSON from two full fixtures, TRACK and SESSION_USER, runs it through the app's
 * ModelParser implementations, and checks either the model produced or the exception thrown.
 * Failing variants are made with String.replace on a fixture, so the replaced text must match the
 * fixture character for character; otherwise replace changes nothing, the reply stays complete,
 * and assertThrows fails. AppCache.premiumFlag is static state, so it is cleared before each test.
 */
package toptrack.com.toptrack.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
import toptrack.com.toptrack.Model.DiscoverData;
import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Model.Message;
import toptrack.com.toptrack.Model.MessagesModel;
import toptrack.com.toptrack.Model.SimpleModel;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.api.ModelParser;

/**
 * The parsers' rules that the screens' replies do not show (single quotes are accepted by
 * org.json): the required keys whose absence fails a reply, colours, message order, defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Holds every field a track can carry, with links last; aReplyWithoutARequiredKeyFails removes
     * that links object by its exact text, so editing it here means editing that replace too.
     */
    private static final String TRACK = "{'id':'42','url':'http://h/a.wav','image':'http://h/i.jpg',"
            + "'cover_images':{'small':'http://h/s.jpg','main':'http://h/m.jpg','large_thumbnail':'l','thumbnail':'t'},"
            + "'name':'Song','applause_count':'12','genre':'Rock','genre_id':'3','user_name':'Band',"
            + "'favorited':'true','website':'http://h/full',"
            + "'links':{'share_track_url':'/s/42','artist':'http://h/v2/users/7'}}";

    /**
     * The variants below either rename avatar_images to images or drop unique_share_size together
     * with its comma. Both keep the JSON well-formed, so only the missing key can cause the
     * failure.
     */
    private static final String SESSION_USER = "{'id':'7','name':'Band','username':'band','role':'Artist',"
            + "'website':'null','avatar_images':{'main':'http://h/am.jpg','small':'http://h/as.jpg'},"
            + "'links':{'tracks':'http://h/v2/users/7/tracks'},'combined_applause_count':'30',"
            + "'combined_applause_generated_count':4,'unread_messages_count':'2','unique_share_size':5,"
            + "'has_fan_club_account':true,'show_ads':'false','applause_multiplier':'3','fan_status':'Gold',"
            + "'fan_clubs':[{'id':5,'is_leader':true,'name':'Club','total_members':4,'extra_points':10}]}";

    @Before
    public void noAds() {
        AppCache.premiumFlag = false;
    }

    private static AbstractJSONModel parse(ModelParser parser, String json) throws JSONException {
        // A string that is not valid JSON already throws JSONException here, before the parser
        // runs. It would satisfy assertThrows just as a missing key does.
        return parser.parse(new JSONObject(json));
    }

    @Test
    public void aReplyWithoutARequiredKeyFails() {
        // The envelope's status, and links on every track of a page.
        String noLinks = "{'status':'OK','message':'','tracks':[" + TRACK.replace(",'links':{'share_track_url':'/s/42','artist':'http://h/v2/users/7'}", "")
                + "],'links':{'next_page':'http://h/p2'}}";
        assertThrows(JSONException.class, () -> parse(new TracksParser(), noLinks));
        assertThrows(JSONException.class, () -> parse(new FeaturedParser(), noLinks));
        assertThrows(JSONException.class, () -> parse(new TracksParser(), "{'tracks':[]}"));
        // A user's avatar images, and the profile's share count.
        String noImages = SESSION_USER.replace("'avatar_images'", "'images'");
        assertThrows(JSONException.class, () -> parse(new SessionParser(), "{'status':'OK','session_key':'s','user':" + noImages + "}"));
        assertThrows(JSONException.class, () -> parse(new UserWithTracksParser(), "{'status':'OK','user':" + noImages + ",'tracks':[]}"));
        assertThrows(JSONException.class, () -> parse(new CurrentUserParser(),
                "{'status':'OK','user':" + SESSION_USER.replace("'unique_share_size':5,", "") + "}"));
        // A genre id that is not an integer fails the reply (and with it the entry into the app).
        assertThrows(NumberFormatException.class, () -> parse(new GenresParser(), "{'status':'OK','genres':[{'id':'rock','name':'Rock'}]}"));
    }

    @Test
    public void aGenreWithoutAColourOfItsOwnIsBrandRed() throws JSONException {
        // The first id is the string '3' and the second the number 6. The first is expected
        // orange, and the second brand red, the fallback for a genre with no colour of its own.
        Genres genres = (Genres) parse(new GenresParser(), "{'status':'OK','genres':[{'id':'3','name':'Rock'},{'id':6,'name':'Jazz'}]}");
        assertEquals(Arrays.asList(AppCache.colorOrange, AppCache.colorBrandRed),
                Arrays.asList(genres.getGenres().get(0).getColor(), genres.getGenres().get(1).getColor()));
    }

    @Test
    public void aGenreWithoutTracksIsLeftOutOfDiscover() throws JSONException {
        // Jazz has an empty tracks list and Rock holds the TRACK fixture. Only Rock survives, and
        // its image is the track's top-level image value, not one of its cover_images.
        DiscoverData discover = (DiscoverData) parse(new DiscoverParser(), "{'status':'OK','tracks_by_genre':["
                + "{'genre':'Jazz','genre_id':8,'tracks':[]},{'genre':'Rock','genre_id':3,'tracks':[" + TRACK + "]}]}");
        assertEquals(1, discover.getCategories().size());
        assertEquals("Rock http://h/i.jpg", discover.getCategories().get(0).getGenre() + " " + discover.getCategories().get(0).getImageUrl());
    }

    @Test
    public void messagesSortNewestFirstAcrossOffsetsAndMillis() throws JSONException {
        // In UTC, a is 11:34:56.789, b is 13:00:00.000 and c is 11:34:56.790, so newest first is
        // b, c, a. Because a and c differ by one millisecond, the order is only right if parsing
        // keeps both the offset and the millis.
        MessagesModel model = (MessagesModel) parse(new MessagesParser(), "{'status':'OK','messages':["
                + "{'id':'a','text':'A','from_user_id':'7','created_at':'2017-03-01T12:34:56.789+01:00'},"
                + "{'id':'b','text':'B','from_user_id':'8','created_at':'2017-03-01T11:00:00.000-02:00'},"
                + "{'id':'c','text':'C','from_user_id':'7','created_at':'2017-03-01T11:34:56.790+00:00'}]}");
        List<Message> messages = model.getMessages();
        // The thread screens' order: sorted by created_at, then reversed.
        Collections.sort(messages);
        Collections.reverse(messages);
        List<String> order = new ArrayList<>();
        // Each entry joins id, text and sender id, so "bB8" checks all three fields of message b.
        for (Message m : messages) order.add(m.getId() + m.getText() + m.getFromUserId());
        assertEquals(Arrays.asList("bB8", "cC7", "aA7"), order);
    }

    @Test
    public void aPurchaseReplyWithoutTheReceiptFlagIsNotValid() throws JSONException {
        // The purchase screen compares the receipt flag with "true": never null.
        assertEquals("", ((SimpleModel) parse(new SimpleModelParser(), "{'status':'OK'}")).getReceiptIsValid());
    }
}
