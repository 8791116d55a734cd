// Stands in for the FabButton library's FabButton (mbanje.kurt.fabbutton, which no registry here serves): a round
// button whose ring spins while something loads.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class FabButton extends FrameLayout {
    private final ProgressBar ring;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        ring.setIndeterminate(true);
        ring.setVisibility(GONE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Shows or hides the spinning ring. */
    public void showProgress(boolean show) {
        ring.setVisibility(show ? VISIBLE : GONE);
    }
}
