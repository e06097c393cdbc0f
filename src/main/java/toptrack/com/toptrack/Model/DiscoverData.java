/*
 * Response model that pairs status and message with a list of categories, storing the
 * constructor's list object and returning that same object.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

public class DiscoverData extends AbstractJSONModel{

   private ArrayList<Category> mCategories;

    public DiscoverData(String status, String message, ArrayList<Category> mCategories) {
        super(status, message);
        this.mCategories = mCategories;
    }

    public ArrayList<Category> getCategories(){
        return mCategories;
    }
}
