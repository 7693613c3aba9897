/*
 * Shows a three-column grid of collage layouts that LayoutProvider supplies through PuzzleAdapter.
 * Tapping a layout starts ImagePicker with three extras: the layout kind, its number of areas and
 * the theme id the adapter reports. Alongside this runs the banner-ad lifecycle. onResume either
 * hides the banner because the application's adsRemoved flag is set, or resumes it and schedules
 * adRetryRunnable. That runnable loads an ad when a network is up or retries every
 * adRefreshInterval milliseconds while offline. onPause cancels the pending retry and pauses the
 * banner, and onDestroy destroys it, both only when ads are not removed.
 */
package com.bramerel.collagemaker.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.adapter.PuzzleAdapter;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;
import com.bramerel.collagemaker.layout.LayoutProvider;
import com.xiaopo.flying.puzzle.PuzzleLayout;

public class CollageLayoutPicker extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView layoutList;
    private PuzzleAdapter layoutAdapter;
    private AnalyticsTracker tracker;
    private AdView adView;
    /**
     * Created with the main thread's looper, so queued ad retries run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten with adRefreshInterval on the first offline attempt; only that offline repost
     * reads it.
     */
    private int adRetryDelay = 3000;
    private int adRefreshInterval = 10000;

    /**
     * Every post of this runnable is preceded by removeCallbacks, so retries never stack.
     */
    private Runnable adRetryRunnable = new Runnable() {
        @Override
        public void run() {

            Log.v("Ads", "Recall");
            reloadAd();
        }

    };

    /**
     * Any code other than the four listed gives an empty label in the log.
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
     * Relies on setContentView having run; the action bar calls need setSupportActionBar first.
     */
    private void initViews() {

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.choose_collage_layout));

        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        layoutList = findViewById(R.id.collage_layout_view);
    }

    private void setupAdView() {

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        // Final visibility follows connectivity at setup; the GONE just above is replaced at once.
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        setupAdListener();

    }

    /**
     * Only the offline branch reschedules; an online call makes one request and leaves visibility
     * to the listener.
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
     * Success shows the banner, failure hides it; the remaining callbacks only log.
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
     * All three conditions must hold; a null active network short-circuits to false.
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
     * The zero-delay post makes the first load attempt run just after onResume returns.
     */
    public void startAds() {

        Log.i("Ads", "Starts");

        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        adView.resume();

        handler.removeCallbacks(adRetryRunnable);
        handler.postDelayed(adRetryRunnable, 0);

    }

    /**
     * Cancels any queued retry before pausing, so no load runs while the screen is hidden.
     */
    public void pauseAds() {

        Log.e("Ads", "Ends");

        handler.removeCallbacks(adRetryRunnable);

        adView.pause();

    }

    /**
     * Called only from onDestroy, after which adView is not used.
     */
    public void destroyAds() {

        Log.e("Ads", "Destroy");

        adView.destroy();
        adView = null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before initViews and setupAdView, since both find their views in this layout.
        setContentView(R.layout.activity_collage_picker);

        tracker = new AnalyticsTracker(this);

        initViews();
        setupAdView();

        tracker.trackScreen(this, "Collage Layout Screen");

        layoutAdapter = new PuzzleAdapter();

        // Three columns, so for example 10 layouts fill four rows with one in the last.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        layoutList.setLayoutManager(layoutManager);
        layoutList.setHasFixedSize(true);
        layoutList.setAdapter(layoutAdapter);

        // Layouts come from LayoutProvider; the adapter reports the tapped layout together with its
        // theme id.
        layoutAdapter.setLayouts(LayoutProvider.getLayouts());

        layoutAdapter.setListener(new PuzzleAdapter.OnLayoutSelectedListener() {

            @Override
            public void onLayoutSelected(PuzzleLayout layout, int themeId) {

                // A slant layout with three areas, for example, sends type 0 and piece_size 3
                // together with its theme id.
                Intent intent = new Intent(CollageLayoutPicker.this, ImagePicker.class);

                // type is 0 for layouts of class SlantPuzzleLayout and 1 otherwise. ImagePicker receives it along
                // with layout.getAreaCount() as piece_size and the theme id as theme_id.
                intent.putExtra("type", layout instanceof com.bramerel.collagemaker.layout.slant.SlantPuzzleLayout ? 0 : 1);
                intent.putExtra("piece_size", layout.getAreaCount());
                intent.putExtra("theme_id", themeId);

                startActivity(intent);

            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Skipped when ads were removed, as the banner was then never started.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            destroyAds();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as back; the method returns false for any item.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        return false;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Guard matches onResume, so pause only follows a start.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            pauseAds();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // adsRemoved is checked on each resume, so the choice follows its current value.
        if (((GlobalApplication) getApplication()).adsRemoved) {

            adView.setVisibility(View.GONE);

        } else {

            startAds();

        }

    }
}
