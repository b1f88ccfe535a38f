/*
 * Drives the countdown text view by hand on the main looper clock. beginRun counts one second at
 * once and shows the label, a tab and the seconds left; pauseRun freezes the count. stopRun
 * restores the bare label and fires the finish callback, and reaching zero does the same one step
 * later.
 */
package com.calvilio.union.ad.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvilio.union.ad.AdTestBase;

import java.time.Duration;

import org.junit.Test;

public class ShowTimeTextViewTest extends AdTestBase {

    private int finished;

    private void tick() {
        // 1050 ms covers one one-second step with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
    }

    @Test
    public void countsPausesStopsAndFinishes() {
        ShowTimeTextView view = new ShowTimeTextView(activity);
        activity.setContentView(view);
        view.setShowTimeCallbacks(() -> finished++);
        view.setTime(75, "跳过");
        view.beginRun();
        // beginRun counts a second immediately, so 75 reads 74.
        assertEquals("跳过\t74s", view.getText().toString());
        view.pauseRun();
        tick();
        // While paused, a full second passes with no change.
        assertEquals("跳过\t74s", view.getText().toString());
        view.beginRun();
        assertEquals("跳过\t73s", view.getText().toString());
        view.pauseRun();
        view.beginRun();
        tick();
        // Pause and begin again counts one more second at once, 73 to 72, and the tick brings it
        // to 71.
        assertEquals("跳过\t71s", view.getText().toString());
        view.stopRun();
        tick();
        // After stopRun the text is the bare label and the callback has fired exactly once.
        assertEquals("跳过", view.getText().toString());
        assertEquals(1, finished);
        // The same view restarts: 2 reads 1 at once, 0 after a tick, then the bare label and a
        // second finish.
        view.setTime(2, "跳过");
        view.beginRun();
        tick();
        assertEquals("跳过\t0s", view.getText().toString());
        tick();
        assertEquals("跳过", view.getText().toString());
        assertEquals(2, finished);
    }
}
