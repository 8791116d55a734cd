// Stands in for the FlipCheckBox library's FlipCheckBox (com.franlopez.flipcheckbox, which no registry here serves):
// a check mark that turns over when its state changes.
package com.franlopez.flipcheckbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class FlipCheckBox extends CheckBox {

    public FlipCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the box over to the new state. */
    @Override
    public void setChecked(boolean checked) {
        if (checked != isChecked()) {
            animate().rotationYBy(180f).setDuration(200);
        }
        super.setChecked(checked);
    }

    /** Sets the state at once, without turning. */
    public void setCheckedInmediate(boolean checked) {
        super.setChecked(checked);
    }
}
