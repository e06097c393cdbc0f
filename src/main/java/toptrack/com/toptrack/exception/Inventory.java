package toptrack.com.toptrack.exception;

/**
 * Purchases owned by the user, as returned by queryInventoryAsync.
 */
public class Inventory {
}
