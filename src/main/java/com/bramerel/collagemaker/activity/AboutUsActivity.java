/*
 * Shows the about screen with a toolbar whose up button acts as back, records one screen view
 * through AnalyticsTracker, and drives a banner AdView that follows the activity lifecycle.
 * onCreate wires the toolbar and banner. onResume either hides the banner when the application's
 * adsRemoved flag is set or calls startAds, which resumes it and posts adRetryRunnable with no
 * delay. That runnable calls reloadAd, which requests an ad when a network is up and otherwise
 * reposts itself every adRefreshInterval milliseconds until a network appears or pauseAds removes
 * it. onPause and onDestroy pause and destroy the banner only when ads are not removed.
 */
package com.bramerel.collagemaker.activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;

public class AboutUsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private AnalyticsTracker tracker;
    private AdView adView;
    /**
     * Built without a Looper argument, so it binds to the thread constructing the activity, the
     * main thread; adRetryRunnable and the adView calls it makes run there.
     */
    private final Handler handler = new Handler();
    /**
     * Starting delay that reloadAd replaces with adRefreshInterval the first time it finds no
     * network. The only post that reads it is in that same branch, so offline attempts come every
     * 10000 ms.
     */
    private int adRetryDelay = 3000;
    private int adRefreshInterval = 10000;

    /**
     * Shared by startAds, pauseAds and reloadAd; every post is preceded by removeCallbacks, so at
     * most one copy waits in the handler queue.
     */
    private Runnable adRetryRunnable = new Runnable() {
        @Override
        public void run() {

            Log.v("Ads", "Recall");
            reloadAd();
        }

    };

    /**
     * Maps the four AdRequest error codes to log labels; any other code yields the empty string,
     * so the failure log line ends right after the colon.
     */
    private String errorMessage(int errorCode) {

        String msg = "";

        switch (errorCode) {

            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                msg = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                msg = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                msg = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                msg = "No fill";
                break;
        }

        return msg;
    }

    /**
     * Needs setContentView to have run so the toolbar can be found; setSupportActionBar comes
     * first so getSupportActionBar returns the toolbar-backed bar that the calls below configure.
     */
    private void initViews() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.about_us));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
    }

    private void setupAdView() {

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        // The connectivity check at setup decides the final visibility, overwriting the GONE set
        // just above; later, the listener shows or hides the banner by load result.
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        setupAdListener();

    }

    /**
     * Reached only through adRetryRunnable. When online it issues a single load and does not
     * reschedule, leaving visibility to the listener; only the offline branch keeps polling.
     */
    private final void reloadAd() {

        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

        } else {
            // Offline: try again after the refresh interval
            adRetryDelay = adRefreshInterval;

            handler.removeCallbacks(adRetryRunnable);
            handler.postDelayed(adRetryRunnable, adRetryDelay);
        }

    }

    /**
     * Only load success and failure change state, showing or hiding the banner; the other
     * callbacks just log.
     */
    private void setupAdListener() {

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

                Log.d("Ads", "onAdLoaded");

                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                Log.d("Ads", "onAdFailedToLoad: " + errorMessage(errorCode));

                adView.setVisibility(View.GONE);

            }

            @Override
            public void onAdOpened() {

                Log.d("Ads", "onAdOpened");

            }

            @Override
            public void onAdClosed() {

                Log.d("Ads", "onAdClosed");

            }

            @Override
            public void onAdLeftApplication() {

                Log.d("Ads", "onAdLeftApplication");

            }
        });
    }

    /**
     * True only when an active network exists and reports both connected and available; a null
     * active network, as with no connection at all, gives false.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (activeNetwork != null
                && activeNetwork.isConnected()
                && activeNetwork.isAvailable()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Posting with zero delay runs reloadAd on a later pass of the main loop, after onResume has
     * returned, not inline.
     */
    public void startAds() {

        Log.i("Ads", "Starts");

        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        adView.resume();

        handler.removeCallbacks(adRetryRunnable);
        handler.postDelayed(adRetryRunnable, 0);

    }

    public void pauseAds() {

        Log.e("Ads", "Ends");

        // Dropping the pending runnable stops offline polling while the screen is in the
        // background; the next onResume restarts it through startAds.
        handler.removeCallbacks(adRetryRunnable);

        adView.pause();

    }

    public void destroyAds() {

        Log.e("Ads", "Destroy");

        adView.destroy();
        // Cleared after destroy; no code in this class touches adView after onDestroy.
        adView = null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before initViews and setupAdView, which both look up views in this layout.
        setContentView(R.layout.activity_about_us);

        initViews();
        setupAdView();

        tracker = new AnalyticsTracker(this);
        tracker.trackScreen(this, "About Us Screen");

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Same guard as onPause and onResume: with ads removed, the banner was never started here,
        // so it is not destroyed either.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            destroyAds();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow behaves like the back key; false is returned in every case,
        // including after going back.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();

        return false;
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (!((GlobalApplication) getApplication()).adsRemoved)
            pauseAds();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // adsRemoved is read on every resume, so a change made while this screen was in the
        // background takes effect when it returns.
        if (((GlobalApplication) getApplication()).adsRemoved) {

            adView.setVisibility(View.GONE);

        } else {

            startAds();

        }
    }


}
