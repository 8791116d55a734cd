/*
 * Switches the screen between two layouts when clicked, by sliding the green view and the fragment
 * container vertically by the green view's height. onCreate inflates the layout, looks up both
 * views and registers a global layout listener on the parent layout. Each call to clickHandler
 * reads the current height and flips the expanded flag. It then runs one of two 500 ms animator
 * sets with no start delay.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alrero.unltd.mk.projectmarko.R;

import unnamed.ParentLayoutListener;

public class TestActivity extends Activity {

    private View greenView;
    private FrameLayout fragmentContainer;
    /**
     * Starts true, so the first click runs collapsePanels and the second runs expandPanels.
     */
    private boolean expanded = true;
    /**
     * Used as a vertical distance in pixels: the green view's height, taken at each click once the
     * screen is laid out.
     */
    private int translationOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        greenView = findViewById(R.id.greenView);
        fragmentContainer = (FrameLayout) findViewById(R.id.mainFragmentContainer);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayout);

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ParentLayoutListener(this, parentLayout));

    }

    public void clickHandler(View view) {
        // Read on each click rather than in onCreate, because a view's height is zero until layout
        // has run; a green view 120 px tall gives an offset of 120.
        translationOffset = greenView.getHeight();
        if (expanded) {
            // The flag is flipped before the animation starts, so it records the target state
            // rather than the state on screen during the 500 ms.
            expanded = false;
            collapsePanels(500, 0);
        } else {
            expanded = true;
            expandPanels(500, 0);

        }
    }

    /**
     * Undoes collapsePanels: with an offset of 120, the green view moves from -120 back to 0 while
     * the container moves from 0 to 120. Both animators sit in one set, so they start together and
     * share the duration and delay.
     */
    private void expandPanels(int duration, int delay) {

        AnimatorSet upAnimation = new AnimatorSet();

        ObjectAnimator upGreenAnimator = ObjectAnimator.ofFloat(greenView, "translationY", -translationOffset, 0);
        ObjectAnimator upFragmentAnimator = ObjectAnimator.ofFloat(fragmentContainer, "translationY", 0, translationOffset);



        upAnimation.playTogether(upGreenAnimator, upFragmentAnimator);
        upAnimation.setStartDelay(delay);
        upAnimation.setDuration(duration).start();

    }


    private void collapsePanels(int duration, int delay) {

        AnimatorSet moveDownAnimation = new AnimatorSet();

        // The green view slides up by its full height as the container moves from the offset down
        // to 0, so the container takes the space the green view leaves.
        ObjectAnimator greenViewAnimator = ObjectAnimator.ofFloat(greenView, "translationY", 0, -translationOffset);
        ObjectAnimator fragmentContainerAnimator = ObjectAnimator.ofFloat(fragmentContainer, "translationY", translationOffset, 0);

        moveDownAnimation.playTogether(greenViewAnimator, fragmentContainerAnimator);
        moveDownAnimation.setStartDelay(delay);
        moveDownAnimation.setDuration(duration).start();

    }
}
