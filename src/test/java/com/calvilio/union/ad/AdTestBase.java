/*
 * Common Robolectric setup for the ad tests. Before each test it points xUtils at the fresh
 * Application, starts the test ad server once per JVM on the port taken from the union_ad_server
 * resource, clears the server's record of received requests, makes Wi-Fi the active network and
 * builds a plain Activity. The helpers change the shadow network, register a fake installed app
 * with a launcher, and poll the main looper until a condition holds. That polling is what lets the
 * xUtils callbacks posted to the main thread run.
 */
package com.calvilio.union.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.calvilio.union.ad.stub.AdServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.x;

/**
 * The stub ad server in-process, xUtils on this test's Application, Wi-Fi, and waits on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    protected static AdServer server;
    protected Application app;
    protected Activity activity;

    @Before
    public void setUpAd() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // x.Ext.init keeps the first Application it is given; each test has a new one.
        Field field = x.Ext.class.getDeclaredField("app");
        // Clearing the static field makes the following init accept this test's Application.
        field.setAccessible(true);
        field.set(null, null);
        x.Ext.init(app);
        // The server is static and created only once, so later tests reuse the running instance
        // and only its log is reset.
        if (server == null) {
            server = new AdServer(Uri.parse(app.getString(R.string.union_ad_server)).getPort());
        }
        // Cleared so that waitForServer matches only requests made in this test.
        server.received.clear();
        // Wi-Fi is the default, so in the tests a click starts an order without the mobile-data
        // prompt unless the test switches networks.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // setup drives the Activity to the resumed state so that it can host views and dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * @param type a ConnectivityManager type, or -1 for no network
     */
    protected void setNetwork(int type, int subtype) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A negative type clears the active network, so getActiveNetworkInfo returns null and
        // NetWorkManager reports 0.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Installs a package with a launcher activity.
     */
    protected void installLauncher(String packageName) {
        // Only a launcher entry is needed, so that the package counts as installed and
        // getLaunchIntentForPackage returns an intent.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 500 rounds of idling plus a 10 ms sleep, roughly 5 s. The final
        // assert turns a timeout into a test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling runs the callbacks that xUtils worker threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    protected Intent waitForStart() throws InterruptedException {
        // peek waits without consuming the intent; get then removes it, so the next waitForStart
        // sees the next start.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Waits until the stub has received a line holding each of the parts.
     */
    protected void waitForServer(String... parts) throws InterruptedException {
        // All parts must appear in the same received line. For example, ad/event and event=1009
        // have to come from one request, not from two.
        waitFor(() -> server.received.stream().anyMatch(line -> {
            for (String part : parts) {
                if (!line.contains(part)) {
                    return false;
                }
            }
            return true;
        }));
    }
}
