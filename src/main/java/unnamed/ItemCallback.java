package unnamed;

/**
 * Base of every listener here: carries generic events with untyped data.
 */
public interface ItemCallback {
    void onItemEvent(int source, String actionName, String message, Object data);
}
