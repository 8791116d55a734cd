/*
 * Runs the watch app under Robolectric with native graphics, so drawing makes real pixels. The
 * task system property, or a fixed default sentence, goes through WatchAppTest.dictate, and
 * StartApp.show gets the result with an image path under target.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.StartApp;

/**
 * The README's start command for the watch app: starts its launcher, answers the speech input with
 * -Dtask (or a default task), prints the picker the phone's answer opens and writes
 * target/watch-start.png. Not a test of its own (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

    @Test
    public void start() throws Exception {
        StartApp.show(WatchAppTest.dictate(System.getProperty("task", "withdraw cash tomorrow at 5")), "target/watch-start.png");
    }
}
