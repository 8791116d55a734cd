/*
 * Adds nothing to LinearLayoutManager: orientation and reverseLayout pass straight through, so the
 * row is horizontal only if the caller passes HORIZONTAL.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The layout manager of the task details' row of avatars.
 */
public class HorizontalLayoutManager extends LinearLayoutManager {

    public HorizontalLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
