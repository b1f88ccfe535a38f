/*
 * Sample host screen: it shows the splash ad for slot 1001 as its whole content and, when the
 * splash finishes, creates the interstitial ad for slot 2001.
 */
package com.calvilio.union.ad.example;

import android.app.Activity;
import android.os.Bundle;

import com.calvilio.union.ad.views.InterstitialAdView;
import com.calvilio.union.ad.views.SplashScreenAdView;

import org.xutils.x;

/**
 * An app's screen: a splash ad, then an interstitial ad.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad classes reach the application through x.app(), so xUtils is initialised before
        // any ad view is built.
        x.Ext.init(getApplication());
        SplashScreenAdView splash = new SplashScreenAdView(this, "1001");
        splash.setSplashScreenAdListener(new SplashScreenAdView.ISplashScreenAdListener() {
            @Override
            public void onStopShow() {
            }

            @Override
            public void onFinishShow() {
                System.out.println("开屏广告结束");
                showInterstitial();
            }
        });
        setContentView(splash);
        splash.loadAd();
    }

    private void showInterstitial() {
        // Construction plus a listener is all this does. InterstitialAdViewTest shows that the
        // dialog then appears without any loadAd call.
        InterstitialAdView interstitial = new InterstitialAdView(this, "2001");
        interstitial.setInterstitialAdListener(new InterstitialAdView.IInterstitialAdListener() {
            @Override
            public void onShow() {
                System.out.println("插屏广告显示");
            }

            @Override
            public void onFinishShow() {
                System.out.println("插屏广告结束");
            }
        });
    }
}
