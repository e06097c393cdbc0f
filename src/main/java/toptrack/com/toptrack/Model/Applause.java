package toptrack.com.toptrack.Model;

public class Applause extends AbstractJSONModel {
    String applacuse_count;

    /**
     * The count is kept as the string received and is never parsed to a number.
     */
    public Applause(String status, String message , String count) {
        super(status, message);
        this.applacuse_count = count;
    }

    public String getApplauseCount(){
        return this.applacuse_count;
    }
}
