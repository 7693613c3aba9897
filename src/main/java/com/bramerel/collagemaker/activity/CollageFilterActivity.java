/*
 * Previews a collage decoded from a byte array passed by the caller in a GPUImageView and lists
 * filters for it in a horizontal RecyclerView through FilterAdapter. The save button asks for
 * confirmation. On Save it captures what the preview currently renders, writes it as a timestamped
 * JPEG under a "Collage Maker" folder on external storage and asks the media scanner to index it.
 * It then finishes the activity, including after a caught IOException or InterruptedException. An
 * interstitial is requested once in onCreate unless ads are removed. The banner follows the
 * lifecycle: resume starts a load or offline polling through adRetryRunnable, pause stops the
 * polling, destroy releases it.
 */
package com.bramerel.collagemaker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.adapter.FilterAdapter;
import com.bramerel.collagemaker.ads.InterstitialAdManager;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CollageFilterActivity extends AppCompatActivity {

    /**
     * Receives the decoded bitmap in onCreate; the save action captures from this view, so the
     * file holds whatever it renders at that moment.
     */
    public GPUImageView previewView;
    private Toolbar toolbar;
    private ImageButton saveButton;
    private RecyclerView filterList;
    private FilterAdapter filterAdapter;
    private LinearLayoutManager layoutManager;
    private Bitmap bitmap;
    /**
     * Raw bytes from the launching intent, decoded once into bitmap, the single instance that both
     * the preview and FilterAdapter receive.
     */
    private byte[] imageBytes;
    /**
     * Replaced on each save; it is also the file handed to the media scanner broadcast.
     */
    private File savedFile;
    private AnalyticsTracker tracker;
    private AdView adView;
    /**
     * Main-thread handler that carries adRetryRunnable.
     */
    private final Handler handler = new Handler();
    private int adRetryDelay = 3000;
    /**
     * Delay, in milliseconds, that reloadAd copies into adRetryDelay when offline, making the
     * retry period 10000 ms.
     */
    private int adRefreshInterval = 10000;

    /**
     * At most one copy is ever queued, since every post first removes pending ones.
     */
    private Runnable adRetryRunnable = new Runnable() {
        @Override
        public void run() {

            Log.v("Ads", "Recall");
            reloadAd();
        }

    };

    /**
     * Covers four AdRequest codes; unknown codes log an empty label.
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

    private void initViews() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.apply_collage_filter));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        saveButton = toolbar.findViewById(R.id.save_icon);
        previewView = findViewById(R.id.collage_filter_preview);
        filterList = findViewById(R.id.collage_filter_view);
    }

    /**
     * Starts hidden and becomes visible only if a network is up at this point; onAdLoaded and
     * onAdFailedToLoad adjust it afterwards.
     */
    private void setupAdView() {

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        setupAdListener();

    }

    /**
     * Online: one load request, no reschedule. Offline: repost adRetryRunnable after
     * adRefreshInterval.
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
     * With ads removed nothing is requested; otherwise the InterstitialAdManager instance for this
     * activity is asked to show its ad.
     */
    private void showInterstitial() {

        if (!((GlobalApplication) getApplication()).adsRemoved) {

            InterstitialAdManager.getInstance(CollageFilterActivity.this).showAd();
        }

    }

    /**
     * Needs an active network that is both connected and available; no active network returns
     * false.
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
     * Runs from onResume; the zero-delay post defers reloadAd until after the resume callback
     * completes.
     */
    public void startAds() {

        Log.i("Ads", "Starts");

        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);

        adView.resume();

        handler.removeCallbacks(adRetryRunnable);
        handler.postDelayed(adRetryRunnable, 0);

    }

    /**
     * Removing the runnable before pausing the AdView keeps no offline retry queued while paused.
     */
    public void pauseAds() {

        Log.e("Ads", "Ends");

        handler.removeCallbacks(adRetryRunnable);

        adView.pause();

    }

    /**
     * Nulls adView after destroy; only onDestroy calls this.
     */
    public void destroyAds() {

        Log.e("Ads", "Destroy");

        adView.destroy();
        adView = null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collage_filter);

        // Precondition: the starting intent must carry extras with a byte array under
        // "byte_array"; getExtras returns null when there are none, and then this line throws.
        imageBytes = getIntent().getExtras().getByteArray("byte_array");

        tracker = new AnalyticsTracker(this);

        initViews();
        setupAdView();
        // The interstitial is requested once per creation, after the banner is set up.
        showInterstitial();

        tracker.trackScreen(this, "Collage Filter Screen");

        // decodeByteArray returns null for bytes it cannot decode, and getWidth would then throw,
        // so the bytes must hold a decodable image.
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Layout params are in pixels, so the preview takes the bitmap's exact pixel size whatever
        // the screen density; a 1080x1080 bitmap gives a 1080x1080 px view.
        previewView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        previewView.setImage(bitmap);

        filterAdapter = new FilterAdapter(CollageFilterActivity.this, bitmap);
        layoutManager = new LinearLayoutManager(CollageFilterActivity.this, LinearLayoutManager.HORIZONTAL, false);

        filterList.setLayoutManager(layoutManager);
        // The list's own size does not depend on its contents, so adapter changes need no
        // re-measure of the RecyclerView.
        filterList.setHasFixedSize(true);
        filterList.setAdapter(filterAdapter);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.trackEvent("Collage Save Button", "Button_Tapped");

                AlertDialog.Builder builder = new AlertDialog.Builder(CollageFilterActivity.this, R.style.DialogStyle);

                builder.setMessage("Do you want to save this collage?");

                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog closes before the capture and write, which run on the main
                        // thread inside this click handler.
                        dialog.dismiss();

                        try {

                            // capture declares InterruptedException, handled by the outer catch;
                            // any failure in the inner block is an IOException.
                            Bitmap savedImage = previewView.capture();

                            try {

                                // The name uses the current time in milliseconds, so two saves get
                                // different names unless made in the same millisecond. The folder
                                // is not created here; if it is missing, FileOutputStream throws
                                // FileNotFoundException, an IOException handled below.
                                savedFile = new File(Environment.getExternalStorageDirectory() + "/Collage Maker", "collage_" + System.currentTimeMillis() + ".jpg");

                                // Opened in append mode; because the name is new in practice, the
                                // JPEG starts at the beginning of the file.
                                FileOutputStream outputStream = new FileOutputStream(savedFile, true);

                                // Quality 100 is the highest JPEG setting the compress call
                                // accepts (range 0 to 100).
                                savedImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                                outputStream.close();

                                Toast.makeText(CollageFilterActivity.this, "Collage Saved", Toast.LENGTH_SHORT).show();

                                // Asks the media scanner to index the new file so it appears in
                                // gallery apps.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savedFile)));


                            } catch (IOException e) {

                                e.printStackTrace();
                                Toast.makeText(CollageFilterActivity.this, "There was an error while saving this collage", Toast.LENGTH_SHORT).show();
                            }


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Toast.makeText(CollageFilterActivity.this, "There was an error while saving this collage", Toast.LENGTH_SHORT).show();
                        }

                        // Runs after success or after either caught failure, closing the screen.
                        finish();

                    }

                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Only released when ads were not removed, matching the guard in onPause and onResume.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            destroyAds();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow works as back; the method returns false for every item.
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

        // Shown again on every resume.
        saveButton.setVisibility(View.VISIBLE);

        // The flag is reread each resume: hide the banner, or start ads.
        if (((GlobalApplication) getApplication()).adsRemoved) {

            adView.setVisibility(View.GONE);

        } else {

            startAds();

        }

    }

}
