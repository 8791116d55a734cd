/*
 * Sets the row's icon from kind: 0 gives suggestion_none, and every other value, not only 1, gives
 * suggestion_person.
 */
package unnamed;

import com.alrero.unltd.mk.projectmarko.R;

/**
 * A share row of the watch picker: kind 0 is "Don't share it", kind 1 a contact.
 */
public class ShareSuggestionItem extends SuggestionItem {

    public ShareSuggestionItem(String text, int kind) {
        super(text);
        icon = kind == 0 ? R.drawable.suggestion_none : R.drawable.suggestion_person;
    }
}
