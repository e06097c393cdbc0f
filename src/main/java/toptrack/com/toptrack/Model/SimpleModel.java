package toptrack.com.toptrack.Model;

public class SimpleModel extends AbstractJSONModel {

    String receipt_is_valid;

    public SimpleModel(String status, String message) {
        super(status, message);
    }

    /**
     * Receipt validity is kept as the given string and stays null until this is called.
     */
    public void setReceiptIsValid(String receipt) {
        this.receipt_is_valid = receipt;
    }

    public String getReceiptIsValid() {
        return receipt_is_valid;
    }
}
