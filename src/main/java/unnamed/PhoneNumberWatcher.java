/*
 * Reformats a phone number field on every edit and keeps a '+' at its start. The two before and on
 * callbacks switch formatting off when separator characters are deleted or typed. afterTextChanged
 * rebuilds the formatted text through the formatter and puts the cursor back at the remembered
 * digit.
 */
package unnamed;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats a phone number while it is typed, using libphonenumber's
 * AsYouTypeFormatter, and keeps a leading '+' in the text.
 */

public class PhoneNumberWatcher implements TextWatcher {

    private AsYouTypeFormatter formatter;
    /**
     * Set while this watcher edits the text itself, so the callbacks that s.replace and s.insert
     * trigger return at once instead of reformatting again.
     */
    private boolean updatingText = false;
    /**
     * Once set by reset, formatting stays off until the field becomes empty.
     */
    private boolean suppressed;
    private PhoneNumberCallback listener;

    public PhoneNumberWatcher(String countryCode) {
        // The value is a region code as returned by Locale.getCountry, such as "US"; null is
        // rejected.
        if (countryCode == null)
            throw new IllegalArgumentException();
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(
                countryCode);
    }

    public PhoneNumberWatcher(PhoneNumberCallback listener) {
        this(Locale.getDefault().getCountry());
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        if (updatingText)
            return;
        if (suppressed) {
            return;
        }
        // Here count is the number of characters about to be replaced, so the check looks only at
        // the characters being removed.
        if (count <= 0) {
            return;
        }
        boolean hasSeparator = containsSeparator(s, start, count);
        if (hasSeparator) {
            reset();
        }
    }

    /**
     * Function that checks whether a range of char sequence contains separator
     * characters.
     */
    private boolean containsSeparator(CharSequence s, int start, int count) {
        for (int i = start; i < start + count; ++i) {
            char c = s.charAt(i);
            if (!PhoneNumberUtils.isNonSeparator(c)) {
                return true;
            }
        }
        return false;

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (updatingText)
            return;
        if (suppressed) {
            return;
        }
        // Here count is the number of characters just inserted, so the check looks only at the new
        // characters; for example, typing "-" suppresses formatting.
        if (count <= 0) {
            return;
        }
        boolean hasSeparator = containsSeparator(s, start, count);
        if (hasSeparator) {
            reset();
        }
    }

    /**
     * Reformats the whole text, keeps a leading '+', restores the cursor
     * position and passes the result to the listener.
     */
    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (suppressed) {
            // Suppression clears only when the field is empty, so the user has to clear it to get
            // formatting back.
            suppressed = s.length() != 0;
            return;
        }
        if (updatingText)
            return;
        // The selection end is the caret, used to decide which digit's position the formatter
        // remembers.
        int cursorPosition = Selection.getSelectionEnd(s);
        String formatted = formatWithCursor(s, cursorPosition);
        if (formatted != null) {
            // This is the index in the formatted text of the digit that was fed with remembered
            // position.
            int adjustPosition = formatter.getRememberedPosition();
            updatingText = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // When the formatted text does not start with '+', one is prepended and the caret
            // moves one place right to stay after the same digit.
            if (s.charAt(0) != '+') {
                s.insert(0, "+");
                formatted = "+" + formatted;
                adjustPosition++;
            }
            // The selection is set only when the field holds exactly the expected text.
            if (formatted.equals(s.toString()))
                Selection.setSelection(s, adjustPosition);

            updatingText = false;
        } else {
            // A null result means no non-separator character remains, and an empty field gets just
            // "+".
            if (s.length() == 0) {
                updatingText = true;
                s.insert(0, "+");
                updatingText = false;
            }
        }
        if (listener != null)
            listener.onNumberChanged(s.toString());
    }

    /**
     * Format the character sequence and remember the cursor position
     * 
     * @return Formatted result, null if the sequence has no non-separator
     *         characters
     */
    private String formatWithCursor(CharSequence s, int position) {
        // Index of the character just before the caret; a caret at 0 gives -1, which is never
        // matched.
        int pos = position - 1;
        formatter.clear();
        char lastValidChar = '\0';
        int len = s.length();
        String formatted = null;
        boolean cursorFound = false;
        // Each non-separator character is fed to the formatter one step late, so the remember flag
        // falls on the last non-separator at or before the caret. For example, in "12-3" with the
        // caret at 4, pos is 3: '1' and '2' are fed normally, and '3' is flagged and fed after the
        // loop.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastValidChar != '\0') {
                    formatted = inputDigit(lastValidChar, cursorFound);
                    cursorFound = false;
                }
                lastValidChar = c;
            }
            if (i == pos) {
                cursorFound = true;
            }
        }
        if (lastValidChar != '\0') {
            formatted = inputDigit(lastValidChar, cursorFound);
        }

        return formatted;
    }

    /**
     * Input character, execute different methods depending whether we want to
     * remember the cursor position.
     * 
     * @return Formatted result
     */
    private String inputDigit(char c, boolean rememberPosition) {
        String formatted;
        if (rememberPosition) {
            formatted = formatter.inputDigitAndRememberPosition(c);
        } else {
            formatted = formatter.inputDigit(c);
        }
        return formatted;
    }

    /**
     * Reset the text watcher's state
     */
    private void reset() {
        // Stops formatting until the field is emptied and drops the formatter's digits, so the
        // next formatting starts from a clean state.
        suppressed = true;
        formatter.clear();
    }
}
