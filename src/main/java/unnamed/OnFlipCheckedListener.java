package unnamed;

import com.franlopez.flipcheckbox.FlipCheckBox;

/**
 * Listens for checked states changes.
 */
public interface OnFlipCheckedListener {
    /**
     * Called when the checked state of a {@link FlipCheckBox} has changed.
     *
     * @param flipCheckBox The FlipCheckBox whose state has changed.
     * @param isChecked  The new checked state of flipCheckBox.
     */
    void onFlipCheckChanged(FlipCheckBox flipCheckBox, boolean isChecked);
}
