/*
 * Runs a demo rather than a check. It starts ExampleActivity and prints each countdown text of the
 * splash ad, advancing the clock a little over a second per step. It then cancels the dialog that
 * appears next and waits for the release request.
 */
package com.calvilio.union.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calvilio.union.ad.AdTestBase;
import com.calvilio.union.ad.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ExampleActivity against the stub ad server and prints what it shows:
 * mvn -B test -Dtest=Example
 */
public class Example extends AdTestBase {

    @Test
    public void run() throws Exception {
        ExampleActivity example = Robolectric.setupActivity(ExampleActivity.class);
        waitFor(() -> example.findViewById(R.id.skip_view) != null && example.findViewById(R.id.skip_view).isShown());
        TextView countdown = example.findViewById(R.id.skip_view);
        // Text ending in s still shows the seconds left; once the number is gone, the countdown is
        // over.
        while (countdown.getText().toString().endsWith("s")) {
            System.out.println("倒计时: " + countdown.getText());
            // 1050 ms covers one one-second step with a margin.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the interstitial's dialog closes an unclicked order, which leads to an
        // ad/release request.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        waitForServer("ad/release");
    }
}
