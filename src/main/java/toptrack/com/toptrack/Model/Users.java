/*
 * Wraps one page of users from a JSON response, with the status and message in the base model,
 * along with the value for the next page. getSortedUsers orders the list by unique share size,
 * highest first.
 */
package toptrack.com.toptrack.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Users extends AbstractJSONModel implements Serializable {

    ArrayList<User> users;
    /**
     * Stored as given in the constructor and returned unchanged by getNextPage.
     */
    String nextPage;



    public Users(String status, String message,ArrayList<User> users,String nextPage){
        super(status,message);
        this.users=users;
        this.nextPage=nextPage;
    }



    public String getNextPage() {
        return nextPage;
    }

    /**
     * Sorts the list it holds in place and returns that same list, so anyone else holding it sees
     * the new order. Share sizes 5, 12 and 7 come out as 12, 7, 5. Collections.sort is stable, so
     * users with equal sizes keep their original relative order.
     */
    public ArrayList<User> getSortedUsers() {
            Collections.sort(users, new Comparator() {
                @Override
                public int compare(Object objectA, Object objectB) {
                    return compareByUniqueShareSize((User) objectA, (User) objectB);
                }

                // Sorts users in descending order of unique share size
                public int compareByUniqueShareSize(User userA, User userB){
                    if (userA.getUniqueShareSize()>userB.getUniqueShareSize()){
                        return -1;
                    }
                    else if (userA.getUniqueShareSize()<userB.getUniqueShareSize()){
                        return 1;
                    }
                    else{
                        return 0;
                    }
                }
            });

        return this.users;
    }


}
