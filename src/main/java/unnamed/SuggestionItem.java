/*
 * Holds a fixed text and an icon id that subclasses overwrite in their constructors;
 * suggestion_time stays when nothing sets another icon.
 */
package unnamed;

import com.alrero.unltd.mk.projectmarko.R;

/**
 * One row of the watch picker: the text shown and the icon drawn in its circle. Date and time
 * rows use this class as it is.
 */
public class SuggestionItem {

    private final String text;
    protected int icon = R.drawable.suggestion_time;

    public SuggestionItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }
}
