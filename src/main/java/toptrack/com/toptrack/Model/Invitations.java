package toptrack.com.toptrack.Model;

import java.io.Serializable;

/**
 * Serializable invitation record that links an inviting user to a fan club, both readable only, as
 * no setter exists here.
 */
public class Invitations implements Serializable{

   int id;
   InvitingUser inviting_user;
   Club fan_club;

    public InvitingUser getInvitingUser() {
        return inviting_user;
    }

    public Club getFanClub(){
        return fan_club;
    }
}
