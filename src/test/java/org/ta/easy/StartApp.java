/*
 * Walks the app from its launcher screen through every screen it opens by itself and reports the
 * last one it reaches. The screens stay open afterwards, since nothing calls settle.
 */
package org.ta.easy;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app under Robolectric as Android would, against the server stand-in, then prints
 * what the screen shows and saves a screenshot as target/start.png. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        Activity screen = AppHost.launchFromManifest();
        // The condition never holds, so waitFor runs the main looper for the full three seconds,
        // giving startup requests time to answer.
        AppHost.waitFor(() -> false, 3000);
        // The loop stops after the first three-second run in which no new activity was started.
        for (Activity next = AppHost.followStarted(); next != null; next = AppHost.followStarted()) {
            screen = next;
            AppHost.waitFor(() -> false, 3000);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        System.out.println(AppHost.visibleTexts(screen.getWindow().getDecorView()));
        File shot = new File("target/start.png");
        AppHost.screenshot(screen, shot);
        System.out.println("== screenshot: " + shot.getAbsolutePath());
    }
}
