/*
 * Launches the app from its launcher intent against a test server and checks three things: the
 * rendered screen, that a destroyed activity's service refuses new fetches, and that an HTTP error
 * fills the whole screen.
 */
package kz.welvolin.tv.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsOnAirAndScheduleOrTheErrorAndStopsLoadingWhenClosed() throws Exception {
        try (EpgTestServer server = new EpgTestServer()) {
            // Programs sent out of order appear sorted by time on screen.
            server.reply(200, "{'on_air':'Live','schedule':[{'time':'21:00','title':'Film','desc':'Drama'},"
                    + "{'time':'20:00','title':'News'}]}");
            ActivityController<? extends MainActivity> controller = LaunchApp.launch();
            assertEquals("Қазір эфирде: Live\n20:00  News\n21:00  Film — Drama",
                    controller.get().screen.getText().toString());
            controller.destroy();
            // onDestroy shut the service down, so a later fetch is rejected instead of starting a
            // load.
            assertThrows(RejectedExecutionException.class, () -> controller.get().epgService.fetch(payload -> {}));

            server.reply(404, "missing");
            assertEquals("EPG HTTP 404", LaunchApp.launch().get().screen.getText().toString());
        }
    }
}
