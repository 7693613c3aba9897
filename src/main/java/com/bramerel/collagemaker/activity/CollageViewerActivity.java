/*
 * Shows one saved collage image whose file path arrives in the "collage_path" extra, decoded at
 * half resolution into an ImageView under a toolbar whose up button acts as back, and records one
 * screen view. A banner ad follows the lifecycle. onResume hides it when the application's
 * adsRemoved flag is set. Otherwise it resumes the banner and posts adRetryRunnable. That runnable
 * loads an ad when a network is up and otherwise retries every adRefreshInterval milliseconds.
 * onPause cancels any pending retry and pauses the banner. onDestroy destroys it. Both act only
 * when ads are not removed.
 */
package com.bramerel.collagemaker.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;

public class CollageViewerActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private ImageView collageView;
    /**
     * Path read from the intent in onCreate; null when the extra is absent.
     */
    private String collagePath;

    private AnalyticsTracker tracker;

    private AdView adView;
    /**
     * Bound to the main thread's looper, which runs the queued ad retries.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by adRefreshInterval on the first offline retry, the only place it is read.
     */
    private int adRetryDelay = 3000;
    private int adRefreshInterval = 10000;

    /**
     * Never queued twice: each post first removes any pending copy.
     */
    private Runnable adRetryRunnable = new Runnable() {
        @Override
        public void run() {

            Log.v("Ads", "Recall");
            reloadAd();
        }

    };

    /**
     * Labels four AdRequest codes; any other code logs an empty label.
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
     * Must follow setContentView, and setSupportActionBar must precede the getSupportActionBar
     * calls.
     */
    private void initViews() {

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.collage_viewer));
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        collageView = findViewById(R.id.collage_view);

    }

    private void setupAdView() {

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        // Visibility at setup follows connectivity, replacing the GONE set just before; the
        // listener changes it later.
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        setupAdListener();

    }

    /**
     * Online: one load, no reschedule. Offline: poll again after adRefreshInterval.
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
     * Shows the banner on a loaded ad, hides it on failure; other callbacks only log.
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
     * False when there is no active network or it is not both connected and available.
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
     * The zero-delay post runs the first load attempt after onResume finishes.
     */
    public void startAds() {

        Log.i("Ads", "Starts");

        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        adView.resume();

        handler.removeCallbacks(adRetryRunnable);
        handler.postDelayed(adRetryRunnable, 0);

    }

    /**
     * Cancels queued retries so nothing loads while paused.
     */
    public void pauseAds() {

        Log.e("Ads", "Ends");

        handler.removeCallbacks(adRetryRunnable);

        adView.pause();

    }

    /**
     * Invoked only from onDestroy; adView is not touched afterwards.
     */
    public void destroyAds() {

        Log.e("Ads", "Destroy");

        adView.destroy();
        adView = null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collage_viewer);

        // BitmapFactory.decodeFile returns null for a null path or an undecodable file, and
        // setImageBitmap(null) then leaves the view empty, so a missing extra shows a blank
        // screen.
        collagePath = getIntent().getStringExtra("collage_path");

        tracker = new AnalyticsTracker(CollageViewerActivity.this);

        initViews();
        setupAdView();

        tracker.trackScreen(CollageViewerActivity.this, "Saved Collage Viewer Screen");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension, so a 2000x1500 file decodes to 1000x750, a
        // quarter of the pixels and memory.
        options.inSampleSize = 2;

        Bitmap imageBitmap = BitmapFactory.decodeFile(collagePath, options);
        collageView.setImageBitmap(imageBitmap);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Only destroyed when ads were not removed, since only then was the banner started.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            destroyAds();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back; false is returned for every item.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        return false;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Same adsRemoved guard as onResume, so pausing only follows starting.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            pauseAds();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Read on every resume, so the banner follows the flag's current value.
        if (((GlobalApplication) getApplication()).adsRemoved) {

            adView.setVisibility(View.GONE);

        } else {

            startAds();

        }

    }
}
