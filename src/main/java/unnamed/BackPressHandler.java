/*
 * Implemented by screens that handle Back themselves. The caller reads the boolean to learn
 * whether the press was used up.
 */
package unnamed;

/**
 * A fragment that takes the back press first; true when it consumed it.
 */
public interface BackPressHandler {
    boolean onBackPressed();
}
