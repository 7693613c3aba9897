package com.bramerel.collagemaker.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial shared by the whole app. It starts loading when first created; showAd shows it
 * once loaded and otherwise asks for a new one.
 */
public class InterstitialAdManager {

    private static InterstitialAdManager instance;

    private final InterstitialAd interstitialAd;

    private InterstitialAdManager(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Ads", "Interstitial loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "Interstitial failed to load: " + errorCode);
            }

            @Override
            public void onAdClosed() {
                // Get the next one ready.
                loadAd();
            }
        });
        loadAd();
    }

    /**
     * Keeps the application context, so no activity is held by the shared manager.
     */
    public static synchronized InterstitialAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager(context.getApplicationContext());
        }
        return instance;
    }

    public void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadAd();
        }
    }

    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
