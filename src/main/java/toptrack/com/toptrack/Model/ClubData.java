/*
 * Response model that pairs status and message with a list of club members, keeping the
 * constructor's list object as is and returning it unchanged.
 */
package toptrack.com.toptrack.Model;

import java.util.ArrayList;

public class ClubData extends AbstractJSONModel {

    private ArrayList<Member> memberArrayList;

    public ClubData(String status, String message, ArrayList<Member> members) {
        super(status, message);
        this.memberArrayList = members;
    }

    public ArrayList<Member> getMemberArrayList() {
        return memberArrayList;
    }
}
