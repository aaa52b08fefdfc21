/*
 * Base for the app tests. Each test gets a fresh GameServer loaded from the resource data and a
 * phone at a fixed location. Helpers launch the launcher, switch tabs, start the activity the app
 * asked for, and wait for the app to go quiet by watching the server's call log. Other helpers
 * read toasts, alert dialogs and the server's recorded calls.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import gameserver.GameServer;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its users start it: the launcher with its tabs, on a phone at the test venue, against
 * the game server stand-in with the data in src/test/resources/gameserver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabShadows.RealTabHost.class, RealTabShadows.RealTabSpec.class,
        RealTabShadows.RealActivityGroup.class, RealTabShadows.RealTabActivity.class,
        RealTabShadows.ChildActivityManager.class, Host.TextToast.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected GameServer server;
    protected MainActivity main;

    @Before
    public void startServer() throws Exception {
        // Each test starts from a new server on the same file, so changes a test makes to
        // server.data do not carry over.
        server = GameServer.start(new File(getClass().getResource("/gameserver/data.json").toURI()));
        // AsyncTasks each get a thread: the board's polling task sleeps between polls
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Unlike Start's location, this one is the phone's place for the test data.
        Host.setUpPhone(40.0, -75.0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tabs appear only after the newuser answer has come back, so the launch waits for all
        // four of them.
        waitFor(() -> main.getTabHost().getTabWidget().getTabCount() == 4);
        settle();
        return main;
    }

    /** Selects tab index and waits until the screen has had its answers. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T tab(int index) {
        main.getTabHost().setCurrentTab(index);
        settle();
        // The current activity of the local activity manager is the child screen of the selected
        // tab.
        return (T) main.getLocalActivityManager().getCurrentActivity();
    }

    /** Starts the activity that the app started last, as Android would. */
    protected <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is seen once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup runs the activity through create, start and resume with the app's own intent,
        // extras included.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    protected android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bingoPrefs", 0);
    }

    protected static void waitFor(BooleanSupplier done) {
        // A condition that is not met within 15 s fails the test with "timed out".
        assertTrue("timed out", Host.runUntil(done, 15000));
    }

    /** Runs the app until no call has reached the server for a while. */
    protected void settle() {
        // The one-element arrays give the lambda state it can change; -1 makes the first check
        // count as a change and start the clock.
        int[] seen = {-1};
        long[] since = {0};
        Host.runUntil(() -> {
            int now = server.calls.size();
            if (now != seen[0]) {
                seen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // Done once the call count has stayed the same for more than 600 ms; with calls at 0
            // and 200 ms it ends a little after 800 ms. Hitting the 15 s limit does not fail the
            // test.
            return System.currentTimeMillis() - since[0] > 600;
        }, 15000);
    }

    protected static String toast() {
        // The text of the latest toast shown, or null if none.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        // Runs the work the click posted to the main looper before the test looks at the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected Map<String, String> lastCall(String q) {
        java.util.List<Map<String, String>> calls = server.calls(q);
        assertTrue("no call " + q, !calls.isEmpty());
        // The parameters of the most recent call with that q; the test fails if there was none.
        return calls.get(calls.size() - 1);
    }
}
