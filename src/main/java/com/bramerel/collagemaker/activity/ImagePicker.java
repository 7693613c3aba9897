/*
 * Lets the user pick photos for a collage. On creation it reads the collage type, piece size and
 * theme id from the launching intent, walks external storage to gather every folder holding .png,
 * .jpg or .jpeg files, and shows a three-column grid backed by ImageAdapter. The toolbar choose
 * button checks the adapter's selectedPaths against the piece size, then forwards the selection
 * and the same three extras to CollageActivity. A banner ad follows the lifecycle unless the
 * application's adsRemoved flag is set: onResume starts loading, onPause cancels pending reloads,
 * and onDestroy releases the view.
 */
package com.bramerel.collagemaker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.adapter.ImageAdapter;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;

import java.io.File;
import java.util.ArrayList;

public class ImagePicker extends AppCompatActivity {

    private AnalyticsTracker analytics;

    private Toolbar toolbar;
    private ImageButton chooseIcon;
    private RecyclerView imageList;
    public TextView noImagesText;
    /**
     * Fewest selected photos the choose button accepts. It is copied from pieceSize in onCreate,
     * so a missing piece_size extra makes it 0 and any non-empty selection passes.
     */
    private int minPhotos = 0;
    private int collageType = 0;
    private int pieceSize = 0;
    private int themeId = 0;

    /**
     * Distinct parent directories of image files, filled by collectImageFolders in order of
     * discovery. It is public, so other code holding this activity can read it.
     */
    public ArrayList<String> imageFolders = new ArrayList();

    private ImageAdapter adapter;
    private AdView adView;
    private final Handler handler = new Handler();
    private int currentDelay = 3000;
    /**
     * Wait in milliseconds before loadAd retries while offline; loadAd copies it into currentDelay
     * before each repost.
     */
    private int maxDelay = 10000;
    /**
     * Posted on handler by startAds and by loadAd's offline branch; pauseAds removes it so no load
     * runs while the activity is paused.
     */
    private Runnable adReloadTask = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads", "Recall");
            loadAd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        // Each extra defaults to 0 when the launcher did not supply it, and all three are passed
        // on unchanged to CollageActivity.
        collageType = getIntent().getIntExtra("type", 0);
        pieceSize = getIntent().getIntExtra("piece_size", 0);
        themeId = getIntent().getIntExtra("theme_id", 0);
        minPhotos = pieceSize;

        analytics = new AnalyticsTracker(this);

        // Runs synchronously here, so onCreate continues only after every readable directory under
        // the storage root has been listed.
        collectImageFolders(new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()));

        // Must run before the ad setup, adapter and click listener below, which all use the views
        // it assigns.
        initViews();

        setupAds();

        analytics.trackScreen(this, "Image Picker Screen");

        adapter = new ImageAdapter(this, minPhotos);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        imageList.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself on each change.
        imageList.setHasFixedSize(true);
        imageList.setAdapter(adapter);

        chooseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two separate checks: an empty selection gets one message, and a non-empty one
                // short of minPhotos gets another. Example: with piece_size 4, three selected
                // photos show "Please select more photos", while four or more open the collage.
                if (adapter.selectedPaths.isEmpty()) {
                    Toast.makeText(ImagePicker.this, "Please select a photo", Toast.LENGTH_SHORT).show();
                } else {
                    Intent openCollageIntent = new Intent(ImagePicker.this, CollageActivity.class);
                    openCollageIntent.putExtra("type", collageType);
                    openCollageIntent.putExtra("piece_size", pieceSize);
                    openCollageIntent.putExtra("theme_id", themeId);

                    if (adapter.selectedPaths.size() >= minPhotos) {
                        // The selected paths travel as the photos_array extra, and CollageActivity
                        // is started only in this branch.
                        openCollageIntent.putStringArrayListExtra("photos_array", adapter.
                                selectedPaths);
                        startActivity(openCollageIntent);
                    } else {
                        Toast.makeText(ImagePicker.this, "Please select more photos",
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Logs each discovered folder at error level under the tag "Files Folders".
        for (int i = 0; i < imageFolders.size(); i++) {
            Log.e("Files Folders", imageFolders.get(i));
        }
    }

    /**
     * Depth-first recursive walk. Subdirectories are descended into, and a file whose name ends in
     * .png, .jpg or .jpeg adds its parent path to imageFolders once. The match is case-sensitive,
     * so photo.JPG is skipped. listFiles returns null for an unreadable directory, which is then
     * skipped. Results accumulate in the field, and the returned list is that same field.
     */
    private ArrayList<String> collectImageFolders(File rootDir) {

        File[] file = rootDir.listFiles();
        if (file != null && file.length > 0) {
            for (File f : file) {

                if (f.isDirectory()) {
                    collectImageFolders(f);
                } else {
                    if ((f.getName().endsWith(".png") || f.getName().endsWith(".jpg") ||
                            f.getName().endsWith(".jpeg"))) {
                        // Cuts the path at its last slash to get the folder; for example,
                        // /sdcard/Pictures/a.jpg gives /sdcard/Pictures.
                        String path = f.getPath().substring(0, f.getPath().
                                lastIndexOf('/'));

                        // contains is a linear scan; it keeps the list free of duplicates when one
                        // folder holds many images.
                        if (!imageFolders.contains(path)) {
                            imageFolders.add(path);
                        }
                    }
                }
            }
        }
        return imageFolders;

    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.choose_photos));

        // Action bar elevation is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
        }

        // The choose button sits inside the toolbar layout, so it is looked up on the toolbar.
        chooseIcon = toolbar.findViewById(R.id.choose_icon);

        imageList = findViewById(R.id.camera_images);
        noImagesText = findViewById(R.id.no_images_texts);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyAds runs only when ads are on; with ads removed the banner is not destroyed here.
        if (!((GlobalApplication) getApplication()).adsRemoved) {
            destroyAds();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow acts as back. Every item, handled or not, returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
        }
        return false;
    }

    /**
     * Turns the four listed AdRequest error codes into log text; any other code gives an empty
     * string.
     */
    private String getErrorText(int error) {
        String errorText;

        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorText = "Internal error";
                break;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorText = "Invalid request";
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorText = "Network Error";
                break;

            case AdRequest.ERROR_CODE_NO_FILL:
                errorText = "No fill";
                break;

            default:
                errorText = "";
        }

        return errorText;
    }

    private void setupAds() {
        adView = findViewById(R.id.adView);
        // The banner is visible only when a network is present at setup time. The listener then
        // shows or hides it as loads succeed or fail.
        adView.setVisibility(View.GONE);
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        setAdListener();
    }

    /**
     * When online, it sends one banner request. When offline, it replaces any pending reload task
     * with one due after maxDelay (10000 ms), so it polls until the network returns. A failed
     * request is not rescheduled; the next attempt comes from startAds on the next resume.
     */
    private final void loadAd() {
        if (isNetworkAvailable()) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } else {
            currentDelay = maxDelay;
            handler.removeCallbacks(adReloadTask);
            handler.postDelayed(adReloadTask, currentDelay);
        }
    }

    private void setAdListener() {

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Ads", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d("Ads", "onAdFailedToLoad: " + getErrorText(error));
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

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only with an active network that reports both connected and available; false when
        // there is no active network.
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    public void startAds() {
        Log.i("Ads", "Starts");
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        adView.resume();
        handler.removeCallbacks(adReloadTask);
        // Removing first keeps at most one reload task queued. Posting with delay 0 runs loadAd on
        // the next pass of the main looper.
        handler.postDelayed(adReloadTask, 0);
    }

    public void pauseAds() {
        Log.e("Ads", "Ends");
        handler.removeCallbacks(adReloadTask);
        adView.pause();
    }

    public void destroyAds() {
        Log.e("Ads", "Destroy");
        // Releases the banner and drops the reference; reached only from onDestroy.
        adView.destroy();
        adView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!((GlobalApplication) getApplication()).adsRemoved) {
            pauseAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-shows the choose button on every resume.
        chooseIcon.setVisibility(View.VISIBLE);
        // With ads removed the banner stays hidden and no load is scheduled.
        if (((GlobalApplication) getApplication()).adsRemoved) {
            adView.setVisibility(View.GONE);
        } else {
            startAds();
        }

    }
}
