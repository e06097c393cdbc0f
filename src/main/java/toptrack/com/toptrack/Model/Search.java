/*
 * Search result page holding items, a next-page value and a navigation flag. When the static
 * AppCache.premiumFlag is set, setItems inserts ad placeholders into the list it is given before
 * storing it, and the constructor goes through that same path.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

import org.json.JSONObject;

import toptrack.com.toptrack.Utils.AppCache;

public class Search extends AbstractJSONModel{
    ArrayList<SearchItems> items;
    boolean goToNextActivity;
    String nextPage;

    public Search(String status, String message , ArrayList<SearchItems> items) {
        super(status, message);
        setItems(items);
    }

    /**
     * Works on the caller's list directly, with no copy; a null list throws NullPointerException
     * when the flag is set.
     */
    public void setItems(ArrayList<SearchItems> items) {
        if (AppCache.premiumFlag) {
            // placeholder item inserted as an ad after every fifth entry
            SearchItems track = new SearchItems();
            track.setId("-1");
            track.setUrl("");
            track.setImage("");



            track.setCoverImages("");



            track.setName("");
            track.setApplauseCount("");
            track.setGenre("");
            track.setGenreId("");
            track.setUserName("");
            track.setUserId("");
            track.setStatus("");
            track.setAchievement("");
            track.setFeatured("");
            track.setFavorited("");
            track.setWebsite("");
            track.setLinks((JSONObject) null);

            // The loop bound is the original size, while each insert shifts later items. With 12
            // items, an ad goes in at index 5, then at 10, giving 5 items, an ad, 4 items, an ad,
            // 3 items: 14 in all.
            int size = items.size();
            for (int i = 0; i <= size; i++) {
                if (i != 0 && i % 5 == 0) {
                    track.setAd(true);
                    // The same placeholder object is inserted at each position.
                    items.add(i, track);
                }
            }




        }
        this.items = items;
    }


    public void setGoToNextActivity(boolean goToNextActivity) {
        this.goToNextActivity = goToNextActivity;
    }

    public boolean isGoToNextActivity() {
        return goToNextActivity;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public String getNextPage() {
        return nextPage;
    }

    public ArrayList<SearchItems> getItems() {
        return items;
    }
}
