/*
 * Serializable fan club record with an id, a leader flag, a name, a member count and extra points,
 * all readable but never written by any setter here. Only the member list can be both set and
 * read.
 */
package toptrack.com.toptrack.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class Club implements Serializable {
    int id;
    boolean is_leader;
    String name;
    int total_members;
    int extra_points;
    User leader;

    ArrayList<User> memberArrayList;

    public ArrayList<User> getMemberArrayList() {
        return memberArrayList;
    }

    /**
     * Stores the given list object itself, so later changes to the caller's list show through
     * getMemberArrayList.
     */
    public void setMemberArrayList(ArrayList<User> memberArrayList) {
        this.memberArrayList = memberArrayList;
    }

    public int getId() {
        return id;
    }

    public boolean isLeader() {
        return is_leader;
    }

    public String getName() {
        return name;
    }

    public int getTotalMembers() {
        return total_members;
    }

    public int getExtraPoints() {
        return extra_points;
    }
}
