/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package unnamed;

public class WidgetException extends RuntimeException {
    public WidgetException(String detailMessage) {
        super(detailMessage);
    }
}
