/*
 * Serializable wrapper that holds one User and exposes it through a single getter.
 */
package toptrack.com.toptrack.Model;

import java.io.Serializable;

public class InvitingUser implements Serializable{
    User user;

    public User getUser() {
        return user;
    }
}
