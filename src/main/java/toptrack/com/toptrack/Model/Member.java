/*
 * Serializable club member record; only the user and the delete-membership link are readable, and
 * no setter here writes any field.
 */
package toptrack.com.toptrack.Model;

import java.io.Serializable;

public class Member implements Serializable{
    int id;
    String username;
    User user;
    String delete_membership_link;

    public User getUser() {
        return user;
    }

    public String getDeleteMembershipLink() {
        return delete_membership_link;
    }

}
