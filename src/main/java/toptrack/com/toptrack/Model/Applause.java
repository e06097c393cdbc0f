/*
 * Response model that adds a string applause count to the inherited status and message.
 */
package toptrack.com.toptrack.Model;

public class Applause extends AbstractJSONModel {
    String applauseCount;

    public Applause(String status, String message , String count) {
        super(status, message);
        this.applauseCount = count;
    }

    public String getApplauseCount(){
        return this.applauseCount;
    }
}
