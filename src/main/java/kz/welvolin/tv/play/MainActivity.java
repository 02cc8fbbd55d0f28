/*
 * Builds a scrollable text screen, asks the EPG service for the schedule once, and renders the
 * callback as the on-air line followed by one line per program, or as the error text alone. The
 * service is shut down when the activity is destroyed.
 */
package kz.welvolin.tv.play;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The launcher screen: loads the schedule once and shows what is on air, then each program.
 */
public final class MainActivity extends Activity {
    final EpgService epgService = new EpgService();
    TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        // The result comes back through show, which the tests wait for by idling the main looper.
        epgService.fetch(this::show);
    }

    private void show(EpgPayload payload) {
        // A non-empty error takes the place of the whole schedule, even if one came with it.
        if (!payload.error.isEmpty()) {
            screen.setText(payload.error);
            return;
        }
        StringBuilder text = new StringBuilder("Қазір эфирде: ").append(payload.liveTitle);
        for (EpgItem item : payload.schedule) {
            text.append('\n').append(item.time).append("  ").append(item.title);
            if (!item.subtitle.isEmpty()) text.append(" — ").append(item.subtitle);
        }
        screen.setText(text);
    }

    @Override
    protected void onDestroy() {
        epgService.shutdown();
        super.onDestroy();
    }
}
