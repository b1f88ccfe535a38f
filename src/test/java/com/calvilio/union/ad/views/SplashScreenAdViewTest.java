package com.calvilio.union.ad.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calvilio.union.ad.AdTestBase;
import com.calvilio.union.ad.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SplashScreenAdViewTest extends AdTestBase {

    private final List<String> heard = new ArrayList<>();

    private SplashScreenAdView showSplash() throws InterruptedException {
        SplashScreenAdView view = new SplashScreenAdView(activity, "1001");
        view.setSplashScreenAdListener(new SplashScreenAdView.ISplashScreenAdListener() {
            @Override
            public void onStopShow() {
                heard.add("stop");
            }

            @Override
            public void onFinishShow() {
                heard.add("finish");
            }
        });
        activity.setContentView(view);
        view.loadAd();
        waitFor(view::isShow);
        return view;
    }

    private void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 50));
    }

    @Test
    public void showsFirstUninstalledOrderAndCountsDown() throws Exception {
        SplashScreenAdView view = showSplash();
        TextView skip = view.findViewById(R.id.skip_view);
        assertEquals("点击跳过\t4s", skip.getText().toString());
        waitForServer("ad/event", "adOrderId=s1", "channelAdId=1001", "channelAdType=7", "flowId=", "event=1007");
        idleSeconds(4);
        assertEquals("点击跳过\t0s", skip.getText().toString());
        assertTrue(heard.isEmpty());
        idleSeconds(1);
        assertEquals("点击跳过", skip.getText().toString());
        assertEquals(List.of("finish"), heard);
    }
}
