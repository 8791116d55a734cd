/*
 * Runs as a repeating timer task that pulses randomly chosen ripple backgrounds. Each tick hands
 * its work to the UI thread. There, every fifth tick may start a pulse on an idle ripple, with at
 * most two pulses live at once, and every tick counts the live pulses down. A pulse that reaches
 * zero fades its ripple out over 300 ms, after which the listener stops the ripple and restores
 * its opacity.
 */
package unnamed;

import android.app.Activity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

public class RippleTask extends TimerTask {

    private Activity activity;
    private int tickCount = 0;
    private Random random = new Random();
    private List<Pulse> pulses = new ArrayList<>();
    private List<RippleBackground> ripples = new ArrayList<>();

    public RippleTask(Activity activity, List<RippleBackground> ripples) {
        this.activity = activity;
        this.ripples = ripples;
    }

    @Override
    public void run() {
        tickCount++;
        // avoid overflow
        tickCount = tickCount % 1000000;
        // The local copy fixes the value the UI runnable sees, even if the timer ticks again
        // before the runnable runs.
        final int tick = tickCount;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TickCount must be divisible by 5
                if(tick % 5 == 0  && pulses.size() < 2) {
                    // ripples must be non-empty, because nextInt(0) throws
                    // IllegalArgumentException.
                    int rippleIndex = random.nextInt(ripples.size());
                    // Gives 6 to 9 ticks of pulsing before the fade starts.
                    int pulseTime = random.nextInt(4) + 6;

                    RippleBackground ripple = ripples.get(rippleIndex);
                    // A ripple still pulsing or fading out is left to its own pulse.
                    if (!ripple.isRippleAnimationRunning()) {
                        Pulse pulse = new Pulse(ripple, pulseTime);
                        pulses.add(pulse);
                        ripple.startRippleAnimation();
                    }
                }

                // Surviving pulses go into a new list, because removing entries from pulses while
                // iterating it would throw ConcurrentModificationException.
                List<Pulse> newPulses = new ArrayList<>();

                for(Pulse pulse : pulses) {
                    pulse.ticksLeft--;
                    if(pulse.ticksLeft == 0) {
                        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                        fadeOut.setAnimationListener(new RippleAnimationListener(pulse.ripple));
                        fadeOut.setDuration(300);
                        pulse.ripple.startAnimation(fadeOut);
                    } else {
                        newPulses.add(pulse);
                    }
                }

                pulses.clear();
                pulses = newPulses;
            }
        });

    }

    class RippleAnimationListener implements Animation.AnimationListener {
        private RippleBackground ripple;

        private RippleAnimationListener(RippleBackground ripple) {
            this.ripple = ripple;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ripple.stopRippleAnimation();
            // Alpha is reset to 1 so that the next pulse on this ripple starts fully visible.
            ripple.setAlpha(1f);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    class Pulse {
        private Pulse(RippleBackground ripple, int ticksLeft) {
            this.ripple = ripple;
            this.ticksLeft = ticksLeft;
        }
        public RippleBackground ripple;
        public int ticksLeft;
    }

}
