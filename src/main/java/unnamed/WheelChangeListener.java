/*
 * Callback that receives a wheel and its newly selected value.
 */
package unnamed;

import antistatic.spinnerwheel.AbstractWheel;

public interface WheelChangeListener {
    void onValueChanged(AbstractWheel wheel, int newValue);
}
