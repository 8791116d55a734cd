/*
 * One-method hook that receives the current phone number string after formatting.
 */
package unnamed;

/**
 * Told the phone number after each edit PhoneNumberWatcher formats.
 */
public interface PhoneNumberCallback {
    void onNumberChanged(String number);
}
