package kz.welvolin.tv.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: the README's start command. Launches the app from its launcher intent in its host
 * here, Robolectric, prints what the screen shows and closes it. -Depg.url=… points it at an EPG
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        ActivityController<? extends MainActivity> controller = launch();
        System.out.println(controller.get().screen.getText());
        controller.destroy();
    }

    /** Starts the manifest's launcher activity and waits until it shows the schedule or an error. */
    static ActivityController<? extends MainActivity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kz.welvolin.tv.play");
        Class<? extends MainActivity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(activity, intent).setup();
        runMainLooperUntil(() -> controller.get().screen.length() > 0);
        return controller;
    }

    /** Bounded by EpgService's own connect and read timeouts, 9 and 12 seconds. */
    static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 25_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
