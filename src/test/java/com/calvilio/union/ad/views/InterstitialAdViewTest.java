/*
 * Checks the interstitial ad against the test ad server. Slot 2001 shows a dialog and reports a
 * show event; closing it reports a close and a release; empty or broken slots finish without
 * showing; image clicks follow install state and network type. request builds a view that records
 * listener calls in heard. show waits until that view reports it is showing and returns the latest
 * dialog.
 */
package com.calvilio.union.ad.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.calvilio.union.ad.AdTestBase;
import com.calvilio.union.ad.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialAdViewTest extends AdTestBase {

    /**
     * Cleared on each request, so it holds only the newest view's callbacks.
     */
    private final List<String> heard = new ArrayList<>();

    private InterstitialAdView request(String adId) {
        heard.clear();
        InterstitialAdView view = new InterstitialAdView(activity, adId);
        view.setInterstitialAdListener(new InterstitialAdView.IInterstitialAdListener() {
            @Override
            public void onShow() {
                heard.add("show");
            }

            @Override
            public void onFinishShow() {
                heard.add("finish");
            }
        });
        return view;
    }

    private Dialog show(String adId) throws InterruptedException {
        InterstitialAdView view = request(adId);
        waitFor(view::isShow);
        // The latest dialog is taken to be this view's, so no other dialog may open while waiting.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsAndCloses() throws Exception {
        Dialog dialog = show("2001");
        assertEquals(List.of("show"), heard);
        // The show report must carry order i1, slot 2001, the slot type value 5 and event 1007.
        waitForServer("ad/event", "adOrderId=i1", "channelAdId=2001", "channelAdType=5", "event=1007");
        dialog.findViewById(R.id.cancel).performClick();
        // finish comes through the listener after the click, so the test polls instead of
        // asserting at once.
        waitFor(() -> heard.size() == 2);
        assertEquals(List.of("show", "finish"), heard);
        assertTrue(!dialog.isShowing());
        // Closing an unclicked order both reports close, 1009, and releases the order.
        waitForServer("ad/event", "adOrderId=i1", "event=1009");
        waitForServer("ad/release", "adOrderId=i1");
    }

    @Test
    public void endsWithoutShowingOnEmptySlotOrMissingImage() throws Exception {
        // Slot 3001 returns no orders, and slot 2002 returns order i3, whose image cannot be
        // shown.
        InterstitialAdView empty = request("3001");
        // The next request clears heard, so each wait sees only its own view's finish.
        waitFor(() -> heard.contains("finish"));
        InterstitialAdView missing = request("2002");
        waitFor(() -> heard.contains("finish"));
        waitForServer("ad/release", "adOrderId=i3");
        // Neither view ever shows, and the unshown order i3 is still released.
        assertTrue(!empty.isShow() && !missing.isShow());
    }

    @Test
    public void clickStartsLaunchesOrAsks() throws Exception {
        // Wi-Fi: download, install, dismiss
        Dialog dialog = show("2001");
        // On Wi-Fi the click downloads the APK, opens the installer and closes the dialog.
        dialog.findViewById(R.id.image_ad).performClick();
        assertEquals("application/vnd.android.package-archive", waitForStart().getType());
        assertTrue(!dialog.isShowing());
        // mobile data, APK downloaded now: no prompt
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        dialog = show("2001");
        dialog.findViewById(R.id.image_ad).performClick();
        assertEquals("application/vnd.android.package-archive", waitForStart().getType());
        assertTrue(!dialog.isShowing());
        // installed: the web order is picked and the dialog stays
        installLauncher("com.example.game");
        dialog = show("2001");
        dialog.findViewById(R.id.image_ad).performClick();
        assertEquals("http://localhost:18765/files/news.html", waitForStart().getDataString());
        assertTrue(dialog.isShowing());
        // all installed: the first order, launched
        installLauncher("com.example.news");
        dialog = show("2001");
        dialog.findViewById(R.id.image_ad).performClick();
        // Launching an installed app is synchronous, so the intent is read at once without
        // waiting.
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(!dialog.isShowing());
        // Clicked orders are never released, across all four shows.
        assertEquals(0, server.received.stream().filter(line -> line.startsWith("ad/release")).count());
    }

    @Test
    public void mobileDataPromptConfirms() throws Exception {
        // EDGE counts as mobile data, so the click asks before downloading.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        Dialog dialog = show("2001");
        dialog.findViewById(R.id.image_ad).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof CommomDialog && dialog.isShowing());
        // Nothing starts while the prompt is waiting.
        assertNull(shadowOf(app).getNextStartedActivity());
        prompt.findViewById(R.id.submit).performClick();
        // Confirm closes both the prompt and the ad dialog before the download completes.
        assertTrue(!dialog.isShowing() && !prompt.isShowing());
        assertEquals("application/vnd.android.package-archive", waitForStart().getType());
    }
}
