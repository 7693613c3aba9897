/*
 * Home screen: sets up the toolbar, a popup menu and a banner ad, shows an interstitial unless ads
 * are removed, and creates a Collage Maker folder on external storage. The collage button opens
 * CollageLayoutPicker. The gallery button opens a system image chooser, whose result is resolved
 * to a file path and shown in CollageViewerActivity. Both buttons need read and write storage
 * permission; on API 23+ they request it with code 1, and galleryRequested tells
 * onRequestPermissionsResult which screen to open. Unless ads are removed, back presses show a
 * feedback dialog until feedback is recorded.
 */
package com.bramerel.collagemaker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.ads.InterstitialAdManager;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;
import com.bramerel.collagemaker.preferences.AppPreferences;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private AppPreferences prefs;
    Button collageButton;
    private ImageButton menuIcon, galleryButton;
    private Toolbar toolbar;
    private AnalyticsTracker analytics;
    private PopupMenu popupMenu;
    private AdView adView;
    /**
     * Static handle to the most recently created MainActivity, assigned in onCreate so code
     * outside this class can reach it.
     */
    public static Activity currentActivity = null;
    /**
     * Name of the folder created directly under the external storage root.
     */
    private String folderName = "Collage Maker";
    private File appFolder;
    /**
     * Request code for the image chooser; onActivityResult acts only on this code. Permission
     * requests use the separate code 1.
     */
    private int pickRequestCode = 10;
    /**
     * Set by the gallery button. It is cleared by the collage button, and when permissions come
     * back granted, just before the picker opens.
     */
    private boolean galleryRequested = false;

    private final Handler handler = new Handler();
    private int currentDelay = 3000;
    /**
     * Retry wait in milliseconds used by loadAd while offline.
     */
    private int maxDelay = 10000;
    /**
     * Queued by startAds and by loadAd's offline branch; pauseAds removes it.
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
        setContentView(R.layout.activity_main);
        currentActivity = this;

        prefs = new AppPreferences(this);
        analytics = new AnalyticsTracker(this);
        analytics.trackScreen(this, "Home Screen");

        initViews();

        setupAds();

        // Shows the interstitial once per creation, before the buttons are wired. It is skipped
        // when the application reports ads removed.
        showInterstitialAd();

        // Tried here at start-up, but its result is not checked. Without storage permission the
        // folder may not exist yet, and the button handlers below try again once permission is
        // confirmed.
        createAppFolder();

        collageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.trackEvent("Collage Button", "Button_Tapped");
                // Cleared so that a permission grant following this tap opens the layout picker
                // rather than the image chooser.
                galleryRequested = false;

                // Both storage permissions must already be granted. Otherwise, on API 23+, they
                // are requested together with code 1 and the screen opens from
                // onRequestPermissionsResult. Below API 23 the else branch does nothing.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission
                        .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest
                                .permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                                .PERMISSION_GRANTED) {
                    createAppFolder();
                    Intent openCollageActivity = new Intent(MainActivity.this,
                            CollageLayoutPicker.class);
                    startActivity(openCollageActivity);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        requestPermissions(new String[]{Manifest
                                .permission.READ_EXTERNAL_STORAGE, Manifest.permission
                                .WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }

            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.trackEvent("Gallery Button", "Button_Tapped");
                // Marks this tap so that onRequestPermissionsResult opens the image chooser if
                // permission is granted afterwards.
                galleryRequested = true;

                if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission
                        .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest
                                .permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                                .PERMISSION_GRANTED) {
                    createAppFolder();

                    // ACTION_PICK over the MediaStore image collection, wrapped in a chooser
                    // titled "Select Collage". The pick comes back to onActivityResult with
                    // pickRequestCode.
                    Intent i = new Intent();
                    i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    i.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(i, "Select Collage"),
                            pickRequestCode);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        requestPermissions(new String[]{Manifest
                                .permission.READ_EXTERNAL_STORAGE, Manifest.permission
                                .WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }

            }
        });

        // The popup is anchored to the toolbar menu icon and built once; each tap on the icon just
        // shows it.
        popupMenu = new PopupMenu(MainActivity.this, menuIcon);
        popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
        menuIcon = toolbar.findViewById(R.id.menu_icon);
        collageButton = findViewById(R.id.collage_button);
        galleryButton = findViewById(R.id.gallery_button);
    }

    private void createAppFolder() {
        // The path is the external storage root plus folderName. mkdirs also creates missing
        // parents, but its result is ignored, so a failure leaves appFolder pointing at a folder
        // that is absent.
        appFolder = new File(Environment.getExternalStorageDirectory(), folderName);

        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful pick from the chooser; a cancelled pick does nothing.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            // The content URI is turned into a file path, and when no path can be read the viewer
            // is not opened.
            String imagePath = getPathFromUri(data.getData());
            if (imagePath == null)
                return;

            Intent openViewerActivity = new Intent(this, CollageViewerActivity.class);
            // The viewer receives the file path as the collage_path extra.
            openViewerActivity.putExtra("collage_path", imagePath);
            startActivity(openViewerActivity);

        }
    }

    /**
     * Reads the MediaStore DATA column of the first row, or null when there is no such column or
     * row. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPathFromUri(Uri uri) {
        Cursor c = this.managedQuery(uri, new String[]{MediaStore.Images
                .Media.DATA}, null, null, null);
        int column_index = c.getColumnIndex(MediaStore.Images
                .Media.DATA);
        if (column_index < 0 || !c.moveToFirst())
            return null;
        return c.getString(column_index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyAds is called only when ads are on, matching the conditions under which onPause
        // and onResume pause and start them.
        if (!((GlobalApplication) getApplication()).adsRemoved) {
            destroyAds();
        }
    }

    @Override
    public void onBackPressed() {
        // With ads on and no feedback recorded, back shows the feedback dialog instead of leaving;
        // otherwise the default back action runs. Once feedback is recorded by the rate menu item
        // or the dialog's give-feedback button, back leaves directly.
        if (!((GlobalApplication) getApplication()).adsRemoved) {

            if (!prefs.isFeedbackGiven()) {
                showFeedbackDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showFeedbackDialog() {
        // Only the give-feedback button sets feedbackGiven. The exit button, the back key and any
        // dismissal all set feedbackPromptShown true and sessionActive false.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

        dialogBuilder.setTitle(getString(R.string.feedback));
        dialogBuilder.setMessage(getString(R.string.feedback_text));
        dialogBuilder.setPositiveButton(getString(R.string.give_feedback), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store listing for this package and records feedback as given, which
                // stops the dialog from appearing on later back presses.
                Uri uri = Uri.parse("https://market.android.com/details?id=" +
                        getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                prefs.setFeedbackGiven(true);
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // On API 16+, finishAffinity closes this activity and the activities below it in
                // the task that share its affinity; older versions only finish this one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    prefs.setFeedbackPromptShown(true);
                    prefs.setSessionActive(false);
                    finishAffinity();
                } else {
                    prefs.setFeedbackPromptShown(true);
                    prefs.setSessionActive(false);
                    finish();
                }

            }
        });


        // Runs on every dismissal, including after either button closes the dialog, so the two
        // flags are set however the dialog goes away.
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                prefs.setFeedbackPromptShown(true);
                prefs.setSessionActive(false);
            }
        });

        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the activity behind the dialog. The listener returns true for every
                // key, so all key events are consumed and the dialog's own back handling never
                // runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    prefs.setFeedbackPromptShown(true);
                    prefs.setSessionActive(false);
                }
                return true;
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void setupAds() {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        // The banner is visible only when a network exists at setup. The listener later shows it
        // on a successful load and hides it on a failure.
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        setAdListener();
    }

    /**
     * When online, it sends one banner request. When offline, it replaces any pending reload with
     * one due after maxDelay (10000 ms), so loading polls every ten seconds until the network
     * returns. A failed request is not retried here; the next attempt is queued by startAds on the
     * next resume.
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

    /**
     * Maps the four AdRequest error codes handled below to log text; any other code yields an
     * empty string.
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

    /**
     * Shown through InterstitialAdManager only when the application's adsRemoved flag is false.
     */
    private void showInterstitialAd() {
        if (!((GlobalApplication) getApplication()).adsRemoved) {
            InterstitialAdManager.getInstance(this).showAd();
        }
    }

    /**
     * Handles the popup menu items: about, privacy policy, rate and share. Every click returns
     * true, marking it consumed, including ids not listed.
     */
    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.about_us:
                    analytics.trackEvent("About Us Button", "Button_Tapped");
                    Intent openAboutUs = new Intent(MainActivity.this, AboutUsActivity.class);
                    startActivity(openAboutUs);
                    break;

                case R.id.privacypolicy:
                    openPrivacyPolicy();
                    break;

                case R.id.rate_us:
                    analytics.trackEvent("Rate Us Button", "Button_Tapped");

                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" +
                                    getPackageName()));
                    startActivity(goToMarket);
                    // Opening the store listing counts as feedback, so later back presses skip the
                    // feedback dialog.
                    prefs.setFeedbackGiven(true);
                    break;

                case R.id.share:
                    analytics.trackEvent("Share Button", "Button_Tapped");
                    // The share text ends with this package's store link, built from
                    // getPackageName at tap time.
                    final String shareText = "Create your own picture collages now in \"Collage Maker\" " +
                            "for free" +
                            ". Link:\nhttps://play.google.com/store/apps/details?id=" +
                            getPackageName();

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    // A chooser is shown so the user picks which app sends the text.
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    break;
            }
            return true;
        }
    }

    public void openPrivacyPolicy() {
        String url = "https://collage-app.example/privacy-policy";
        // Opens the privacy policy page in whichever app handles a VIEW intent for the URL.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports both connected and available.
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    public void startAds() {
        Log.i("Ads", "Starts");
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        adView.resume();
        // Removing before posting keeps at most one reload queued; the zero delay runs loadAd on
        // the next main-looper pass.
        handler.removeCallbacks(adReloadTask);
        handler.postDelayed(adReloadTask, 0);
    }

    public void pauseAds() {
        Log.e("Ads", "Ends");
        // Cancels any queued reload so no ad request is sent while paused.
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the only permission request this activity makes, and both buttons use it.
        if (requestCode == 1) {
            boolean permissionsGranted = false;

            int[] permissionResults = new int[2];
            // We are using two permissions
            permissionResults[0] = permissionResults[1] = 2;

            // The flag ends true only if every result is granted: each granted entry sets it true,
            // and the first denied one resets it and stops. Example: {GRANTED, DENIED} sets true,
            // then false, so nothing opens. An empty array leaves it false.
            for (int permissionValue : grantResults) {
                if (permissionValue != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    // Reads indexes 0 and 1, which exist because this request asked for two
                    // permissions.
                    permissionResults[0] = grantResults[0];
                    permissionResults[1] = grantResults[1];
                    break;
                }
                permissionsGranted = true;
            }

            if (permissionsGranted) {
                // The flag set by the last tapped button decides whether the image chooser or the
                // layout picker opens.
                if (galleryRequested) {
                    galleryRequested = false;
                    createAppFolder();

                    Intent i = new Intent();
                    i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    i.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(i, "Select Collage"),
                            pickRequestCode);
                } else {

                    // The folder is created again now that storage permission is held.
                    createAppFolder();

                    Intent openCollageActivity = new Intent(this,
                            CollageLayoutPicker.class);
                    startActivity(openCollageActivity);

                }
            }
        }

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
        // Re-shows the menu icon on every resume.
        menuIcon.setVisibility(View.VISIBLE);
        // With ads removed the banner stays hidden and no load is queued. Otherwise startAds shows
        // it when online and schedules an immediate load.
        if (((GlobalApplication) getApplication()).adsRemoved) {
            adView.setVisibility(View.GONE);
        } else {
            startAds();
        }

    }
}
