/*
 * Response model with no fields of its own, whose status and message start null.
 */
package toptrack.com.toptrack.Model;

public class BaseJSONModel extends AbstractJSONModel {


    protected BaseJSONModel() {
        super(null, null);
    }

}
