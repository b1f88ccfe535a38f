/*
 * Checks the splash ad against the test ad server. Slot 1001 shows the first order whose app is
 * not installed and counts down from 4 s. The view reports show, click and close events with the
 * slot fields, and releases only unclicked orders when it is detached. Clicks branch on install
 * state and network, and the mobile-data prompt pauses the countdown. attach records stop and
 * finish in heard and adds the view to the activity content; showSplash loads slot 1001 and waits
 * until the view shows.
 */
package com.calvilio.union.ad.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilio.union.ad.AdTestBase;
import com.calvilio.union.ad.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenAdViewTest extends AdTestBase {

    /**
     * Never cleared, so within a test it collects the callbacks of every attached view.
     */
    private final List<String> heard = new ArrayList<>();

    private SplashScreenAdView attach(SplashScreenAdView view) {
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
        // Attaching to the activity content is what later allows the detach test to remove the
        // view.
        FrameLayout root = activity.findViewById(android.R.id.content);
        root.addView(view);
        return view;
    }

    private SplashScreenAdView showSplash() throws InterruptedException {
        SplashScreenAdView view = attach(new SplashScreenAdView(activity, "1001"));
        view.loadAd();
        waitFor(view::isShow);
        return view;
    }

    private String countdown(SplashScreenAdView view) {
        return ((TextView) view.findViewById(R.id.skip_view)).getText().toString();
    }

    private void idleSeconds(int seconds) {
        // The extra 50 ms ensures the step due at exactly n seconds has run; idleSeconds(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 50));
    }

    private long count(String part) {
        // Counts every received line in this test, earlier views included.
        return server.received.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    public void showsFirstUninstalledOrderAndCountsDown() throws Exception {
        SplashScreenAdView view = showSplash();
        // Right after showing, the countdown reads 4 s.
        assertEquals("点击跳过\t4s", countdown(view));
        // The show report carries order s1, slot 1001, the slot type value 7, flow id 1 and event
        // 1007.
        waitForServer("ad/event", "adOrderId=s1", "channelAdId=1001", "channelAdType=7", "flowId=1", "event=1007");
        // After 4 s the text reads 0 s, but finish has not been told yet; one more second ends the
        // ad.
        idleSeconds(4);
        assertEquals("点击跳过\t0s", countdown(view));
        assertTrue(heard.isEmpty());
        idleSeconds(1);
        assertEquals("点击跳过", countdown(view));
        assertEquals(List.of("finish"), heard);
    }

    @Test
    public void showsNothingForEmptySlotOrAfterFinish() throws Exception {
        // Slot 3001 returns no orders, so this view never shows.
        SplashScreenAdView empty = attach(new SplashScreenAdView(activity, "3001"));
        empty.loadAd();
        SplashScreenAdView finished = attach(new SplashScreenAdView(activity, "1001"));
        finished.loadAd();
        // finish is called before the reply arrives; later the image loads anyway, but the view
        // never reports showing.
        finished.finish();
        SplashScreenAdView noCountdown = attach(new SplashScreenAdView(activity, "1001"));
        // With the countdown turned off, the skip view is GONE but the ad still shows.
        noCountdown.setShowTimeTv(false);
        noCountdown.loadAd();
        waitFor(noCountdown::isShow);
        assertEquals(View.GONE, noCountdown.findViewById(R.id.skip_view).getVisibility());
        waitFor(() -> finished.findViewById(R.id.image_ad) != null
                && ((ImageView) finished.findViewById(R.id.image_ad)).getDrawable() != null);
        // Runs everything that is due now, so a late show would happen before the asserts.
        idleSeconds(0);
        assertFalse(finished.isShow());
        assertFalse(empty.isShow());
    }

    @Test
    public void skipTellsFinishOnceAndReportsClose() throws Exception {
        // The attribute constructor leaves the slot unset, and loadAd(String) supplies it.
        SplashScreenAdView view = attach(new SplashScreenAdView(activity, Robolectric.buildAttributeSet().build()));
        view.loadAd("1001");
        waitFor(view::isShow);
        // Skipping tells finish immediately.
        view.findViewById(R.id.skip_view).performClick();
        assertEquals(List.of("finish"), heard);
        // Six seconds passes the end of the countdown, yet finish is not told a second time.
        idleSeconds(6);
        assertEquals(List.of("finish"), heard);
        waitForServer("ad/event", "adOrderId=s1", "event=1009");
    }

    @Test
    public void clickOnWifiStartsAppOrderOnce() throws Exception {
        SplashScreenAdView view = showSplash();
        View image = view.findViewById(R.id.image_ad);
        // A double click may report only one click event, 1008.
        image.performClick();
        image.performClick();
        Intent install = waitForStart();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK path ends with the package name, as built by AdAppManager.getApkFile.
        assertTrue(install.getData().getPath().endsWith("com.example.game.apk"));
        // Skipping sends the close report; the click events are counted only after that report has
        // arrived.
        view.findViewById(R.id.skip_view).performClick();
        waitForServer("event=1009");
        assertEquals(1, count("event=1008"));
    }

    @Test
    public void clickOnMobileDataAsksFirstUnlessDownloaded() throws Exception {
        // LTE counts as mobile data, so an uninstalled app prompts before downloading.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // cancel resumes the countdown
        SplashScreenAdView view = showSplash();
        view.findViewById(R.id.image_ad).performClick();
        // The click tells the listener stop.
        assertEquals(List.of("stop"), heard);
        CommomDialog prompt = (CommomDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.union_ad_network_hint), ((TextView) prompt.findViewById(R.id.content)).getText().toString());
        // Two seconds pass with the prompt up and the text stays at 4 s, which shows the countdown
        // is paused.
        idleSeconds(2);
        assertEquals("点击跳过\t4s", countdown(view));
        prompt.findViewById(R.id.cancel).performClick();
        assertFalse(prompt.isShowing());
        // Cancel resumes the count with an immediate step to 3 s, the same as beginRun in
        // ShowTimeTextViewTest.
        assertEquals("点击跳过\t3s", countdown(view));
        // After a cancel, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // a change to Wi-Fi closes the prompt and resumes
        view = showSplash();
        view.findViewById(R.id.image_ad).performClick();
        prompt = (CommomDialog) ShadowDialog.getLatestDialog();
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // This is the broadcast NetWorkManager registers for; on Wi-Fi the open prompt closes and
        // the countdown resumes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleSeconds(0);
        assertFalse(prompt.isShowing());
        assertEquals("点击跳过\t3s", countdown(view));
        // confirm downloads and installs
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        view = showSplash();
        view.findViewById(R.id.image_ad).performClick();
        // Confirm resumes the countdown while the download runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertEquals("点击跳过\t3s", countdown(view));
        assertEquals("application/vnd.android.package-archive", waitForStart().getType());
        // the APK is there now: started at once
        ShadowDialog.reset();
        // The APK saved in the confirm step skips the prompt, even on mobile data.
        showSplash().findViewById(R.id.image_ad).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("application/vnd.android.package-archive", waitForStart().getType());
        // no network: a toast
        setNetwork(-1, 0);
        // With no network, the click shows the no-network toast instead of a prompt or an install.
        showSplash().findViewById(R.id.image_ad).performClick();
        assertEquals(app.getString(R.string.union_ad_not_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clickOnInstalledOrWebAd() throws Exception {
        // With the game installed, order s2, a web ad, is shown, and the click opens its page.
        installLauncher("com.example.game");
        showSplash().findViewById(R.id.image_ad).performClick();
        waitForServer("adOrderId=s2", "event=1008");
        assertEquals("http://localhost:18765/files/news.html", waitForStart().getDataString());
        // With both apps installed, the first order is shown again, and the click launches its app
        // instead of installing it.
        installLauncher("com.example.news");
        showSplash().findViewById(R.id.image_ad).performClick();
        assertEquals("com.example.game", waitForStart().getPackage());
    }

    @Test
    public void detachReleasesOnlyUnclickedOrder() throws Exception {
        SplashScreenAdView unclicked = showSplash();
        ((FrameLayout) unclicked.getParent()).removeView(unclicked);
        // Removing an unclicked view releases its order s1, and the listener hears nothing, even
        // after the countdown time has passed.
        waitForServer("ad/release", "adOrderId=s1");
        idleSeconds(6);
        assertTrue(heard.isEmpty());
        SplashScreenAdView clicked = showSplash();
        // A view that was clicked and then removed sends no release; the count covers both views,
        // so it stays at 1.
        clicked.findViewById(R.id.image_ad).performClick();
        ((FrameLayout) clicked.getParent()).removeView(clicked);
        // Skip still works on the detached view and sends the close report.
        clicked.findViewById(R.id.skip_view).performClick();
        waitForServer("event=1009");
        assertEquals(1, count("ad/release"));
    }
}
