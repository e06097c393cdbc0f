package toptrack.com.toptrack.Model;

/* Abstract class to act as a parent class for other models, asserting that the following response
 * parameters are available.*/
public abstract class AbstractJSONModel  {

    // parent class for json reponses

    // extra data of the response
    protected String extra;

    // status of the response to app
    protected String status;

    // response message according to the status
    protected String message;

    /**
     * Stores status and message as given with no checks; subclasses may pass null, and the getters
     * then return null.
     */
    public AbstractJSONModel(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public  String getStatus() {
        return status;
    }
    public  String getMessage() {
        return message;
    }
}
