/*
 * Serializable response carrying a list of invitations; its constructor leaves status and message
 * null, and no setter here writes the list.
 */
package toptrack.com.toptrack.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class InvitationsData extends AbstractJSONModel implements Serializable{
    ArrayList<Invitations> invitations;

    protected InvitationsData() {
        super(null, null);
    }

    @Override
    public String getStatus(){
        return status;
    }

    public ArrayList<Invitations> getInvitations() {
        return invitations;
    }
}
