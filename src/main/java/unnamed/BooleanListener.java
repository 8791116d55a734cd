/*
 * Callback that receives a single Boolean result through onChanged.
 */
package unnamed;

public interface BooleanListener {
    public void onChanged(Boolean result);
}
