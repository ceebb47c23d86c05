package com.evnolin.blescale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as Android would (see Host) and prints what shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainFrameLayout activity = Host.start();
        System.out.println("Activity showing: " + activity.getClass().getSimpleName());
        System.out.println("Screen showing: " + Host.screen(activity).getClass().getSimpleName());
    }
}
