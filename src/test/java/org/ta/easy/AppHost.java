/*
 * Test-side harness shared by the start runner and the Robolectric tests. Every activity built
 * through launch goes into one static list, and settle takes each of them down through pause, stop
 * and destroy before draining the app's network calls. Main-thread tasks run here only when the
 * test idles the looper, so waitFor and waitForEach drive the looper themselves, while
 * waitForAnswers only watches OkAsyncQuery's shared client. A test launches screens, waits, reads
 * them with visibleTexts and calls settle last.
 */
package org.ta.easy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.ta.easy.stubs.server.StandInServer;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * The host's part for tests and the start runner: starts the server stand-in, builds activities as Android
 * would (create, start, resume, visible), runs the main looper while answers arrive, and reads the screen.
 */
public final class AppHost {

    /**
     * Every controller built through launch, in launch order. It is static, so it outlives a test
     * until settle walks and clears it.
     */
    private static final List<ActivityController<? extends Activity>> LAUNCHED = new ArrayList<>();

    private AppHost() {
    }

    public static void startServer() {
        StandInServer.start();
    }

    /**
     * Runs the main looper until the condition holds; false when it still fails after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is checked only after the condition, so a zero timeout still idles the
        // looper and tests the condition once; followStarted relies on that.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs every task now due on the main looper, so answers posted from network threads
            // are delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The sleep leaves network threads time to post their answers; an interrupt ends
                // the wait as a failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() drives create, start, post-create, resume and visible, so the returned activity
        // has an attached, laid-out window.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        LAUNCHED.add(controller);
        return controller.get();
    }

    /**
     * The manifest's launcher activity, started as the launcher starts it.
     */
    public static Activity launchFromManifest() throws ClassNotFoundException {
        // The intent carries the component the manifest marks as launcher, so the class comes from
        // the manifest and the activity receives the same intent a launcher would send.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Builds the next activity that the app starts, as Android would, waiting for it up to the timeout; null when
     * none was started. The system's own screens (a permission request) are passed over, as if the user dismissed
     * them.
     */
    public static Activity waitForStarted(long timeoutMillis) throws ClassNotFoundException {
        return waitForStarted(Activity.class, timeoutMillis);
    }

    /**
     * As waitForStarted, passing over the screens of other classes too: those the test has taken from the
     * starting activity and run itself.
     */
    public static <T extends Activity> T waitForStarted(Class<T> screen, long timeoutMillis) throws ClassNotFoundException {
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each getNextStartedActivity call removes the intent from the shadow application's
            // queue. Skipped intents (implicit ones without a component, or classes not assignable
            // to screen) are consumed for good and never returned later.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (started.getComponent() != null && isA(started, screen)) {
                    next[0] = started;
                    return true;
                }
            return false;
        }, timeoutMillis);
        // Null when nothing matching was started before the timeout ran out.
        if (next[0] == null) return null;
        // Built through launch, so this screen also joins LAUNCHED and is taken down by settle.
        return launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(screen), next[0]);
    }

    /**
     * Class.forName is wrapped in an unchecked exception because the lambda in waitForStarted
     * cannot throw a checked one.
     */
    private static boolean isA(Intent started, Class<?> screen) {
        try {
            return screen.isAssignableFrom(Class.forName(started.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity that the app has started, built as Android would; null when none was started.
     */
    public static Activity followStarted() throws ClassNotFoundException {
        // With a zero timeout, waitFor still polls once. This therefore picks up only an activity
        // already started, or one started by tasks now pending on the looper.
        return waitForStarted(0);
    }

    /**
     * Closes the screens this test started, as Android does when the user leaves the app, and lets the requests
     * still on their way come back, so that none lands in the next test: run after each test that starts screens.
     */
    public static void settle() throws Exception {
        // Each step runs only if the activity got that far, because a controller cannot step a
        // screen backwards. For example, an activity at STARTED is stopped and destroyed but not
        // paused, and one that already reached DESTROYED is skipped. The cast needs every launched
        // activity to be a LifecycleOwner.
        for (ActivityController<? extends Activity> controller : LAUNCHED) {
            Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
            if (state.isAtLeast(Lifecycle.State.CREATED)) controller.destroy();
        }
        LAUNCHED.clear();
        // Waits up to ten seconds for the shared client's calls while idling the looper, so their
        // callbacks run now and not in the next test. The result is ignored.
        waitFor(AppHost::answered, 10000);
        // One last idle runs whatever those callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, without running the main looper, until the requests on their way are answered: their answers then
     * wait for the screen in the order they came.
     */
    public static void waitForAnswers() throws InterruptedException {
        // Polls every 5 ms for at most ten seconds and returns quietly on timeout. A call that
        // never ends just lets the test go on.
        for (long end = System.currentTimeMillis() + 10000; !answered() && System.currentTimeMillis() < end; )
            Thread.sleep(5);
    }

    /**
     * As waitFor, but the condition is checked after each task of the main looper, so what the screen shows
     * between two answers is seen too.
     */
    public static boolean waitForEach(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Unlike waitFor's idle, which runs every due task at once, this runs one task at a time
        // and checks in between. It sleeps only when the queue is empty, so network threads can
        // post.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
        return true;
    }

    /** OkAsyncQuery's shared client, which every query of the app goes through. */
    public static Field clientField() throws NoSuchFieldException {
        // The field is found by name at run time, so renaming sClient in OkAsyncQuery breaks
        // answered and settle only when they run.
        Field client = OkAsyncQuery.class.getDeclaredField("sClient");
        client.setAccessible(true);
        return client;
    }

    private static boolean answered() {
        try {
            OkHttpClient http = (OkHttpClient) clientField().get(null);
            // A client that is still null counts as answered. Otherwise the dispatcher's running
            // and queued calls must add up to zero.
            return http == null || http.dispatcher().runningCallsCount() + http.dispatcher().queuedCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The texts of the visible text views under the view, one a line.
     */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so the walk stops there. Empty texts
        // are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Width and height are clamped to at least 1 because createBitmap rejects a zero size,
        // which a window not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
