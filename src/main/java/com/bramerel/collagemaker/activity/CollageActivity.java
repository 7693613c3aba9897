/*
 * Runs the collage editing screen. onCreate reads the layout type, piece count, theme and photo
 * paths from the launching intent, builds a PuzzleLayout, decodes each photo at half resolution
 * into a puzzle piece, and wires the toolbar buttons. Those buttons open panels (edit bar,
 * round-corner slider, stickers, frames, text edit and text size) that close each other. Boolean
 * flags track which panels are open, and circular reveal animations show and hide them. Stickers
 * arrive through a broadcast receiver that is registered only between onResume and onPause, and
 * text boxes are added on demand. Both are kept in lists so their controls can be hidden while the
 * layout is snapshotted and sent to CollageFilterActivity. Banner ads are loaded, retried while
 * offline, paused and destroyed in step with the lifecycle.
 */
package com.bramerel.collagemaker.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collagemaker.adapter.FrameAdapter;
import com.bramerel.collagemaker.adapter.StickerCategoryAdapter;
import com.bramerel.collagemaker.analytics.AnalyticsTracker;
import com.bramerel.collagemaker.application.GlobalApplication;
import com.bramerel.collagemaker.layout.LayoutProvider;
import com.bramerel.collagemaker.sticker.StickerItem;
import com.bramerel.collagemaker.sticker.StickerView;
import com.bramerel.collagemaker.text.TextEditable;
import com.bramerel.collagemaker.text.TextStickerView;
import com.bramerel.collagemaker.views.DegreeSeekBar;
import com.xiaopo.flying.puzzle.PuzzleLayout;
import com.xiaopo.flying.puzzle.PuzzlePiece;
import com.xiaopo.flying.puzzle.PuzzleView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The activity is its own click listener for the toolbar buttons, its own seek bar listener for
 * the text size bar and its own color listener for the text color dialog, so all three callback
 * paths run through this one instance and share its fields.
 */
public class CollageActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        ColorPickerSwatch.OnColorSelectedListener {
    public ImageButton
            borderColorButton,
            roundCornerButton;
    /**
     * Holds the most recently added sticker. It stays null until the first sticker broadcast
     * arrives, and captureLayout uses that null check to decide whether to walk the stickers list.
     */
    public StickerView stickerView;
    /**
     * Holds the most recently added text box. The text button replaces it on every tap, and
     * captureLayout checks it for null before walking texts.
     */
    public TextStickerView textView;
    /**
     * Public so other classes can reach the frame overlay image; nothing in this class sets its
     * drawable.
     */
    public ImageView frameImage;
    public ImageButton nextButton,
            changeImageButton,
            rotateImageButton,
            collageEditBarButton,
            stickersButton,
            framesButton,
            textButton,
            flipHorizontalButton,
            flipVerticalButton,
            textSizeButton,
            textColorButton;
    private Toolbar toolbar;
    private AnalyticsTracker tracker;
    private PuzzleView collageView;
    private RecyclerView
            stickerCategoryView,
            collageFrameView;
    private StickerCategoryAdapter stickerCategoryAdapter;
    private FrameAdapter frameAdapter;
    private PuzzleLayout puzzleLayout;
    private InputStream inputStream;
    private Bitmap bitmap;
    private DegreeSeekBar roundCornerSeekBar;
    private SeekBar textSizeSeekBar;
    private LinearLayout
            collageEditBar,
            textEditBar;
    private RelativeLayout collageLayout,
            stickerTab,
            framesTab,
            textSizeBar;
    private AdView adView;

    // Collage frames
    int[] frameResIds = new int[]{
            R.drawable.frame_1,
            R.drawable.frame_2,
            R.drawable.frame_3,
            R.drawable.frame_4,
            R.drawable.frame_5,
            R.drawable.frame_6,
            R.drawable.frame_7,
            R.drawable.frame_8,
            R.drawable.frame_9,
            R.drawable.frame_10,
            R.drawable.frame_11,
            R.drawable.frame_12,
            R.drawable.frame_13,
            R.drawable.frame_14,
            R.drawable.frame_15,
            R.drawable.frame_16,
            R.drawable.frame_17,
            R.drawable.frame_18,
            R.drawable.frame_19,
            R.drawable.frame_20,
            R.drawable.frame_21,
            R.drawable.frame_22,
            R.drawable.frame_23,
            R.drawable.frame_24,
            R.drawable.frame_25,
            R.drawable.frame_26,
            R.drawable.frame_27,
            R.drawable.frame_28,
            R.drawable.frame_29,
            R.drawable.frame_30,
            R.drawable.frame_31,
            R.drawable.frame_32,
            R.drawable.frame_33,
            R.drawable.frame_34,
            R.drawable.frame_35,
            R.drawable.frame_36,
            R.drawable.frame_37,
            R.drawable.frame_38,
            R.drawable.frame_39,
            R.drawable.frame_40,
            R.drawable.frame_41,
            R.drawable.frame_42,
            R.drawable.frame_43,
            R.drawable.frame_44,
            R.drawable.frame_45,
            R.drawable.frame_46,
            R.drawable.frame_47,
            R.drawable.frame_48,
            R.drawable.frame_49,
            R.drawable.frame_50,
            R.drawable.frame_51,
            R.drawable.frame_52,
    };
    // Sticker category icons
    private int[] stickerResIds = new int[]{
            R.drawable.eyemask_1,
            R.drawable.cat_1,
            R.drawable.face_1,
            R.drawable.beard_1,
            R.drawable.glasses_1,
            R.drawable.mouth_3,
            R.drawable.head_1,
            R.drawable.mustache_3,
            R.drawable.hat_1,
            R.drawable.category_others,
    };

    /**
     * Read from the intent extras in onCreate, with 0 as the default, and passed to
     * LayoutProvider. pieceSize also decides how many entries of photoPaths are decoded.
     */
    private int collageType = 0;
    private int pieceSize = 0;
    private int themeId = 0;
    /**
     * Both the replace button and onActivityResult use this code, so a picker result is only acted
     * on when it answers that request.
     */
    private int pickImageRequestCode = 15;
    /**
     * Next id for a sticker view. Each sticker takes the current value and then increments it, so
     * ids run 0, 1, 2 in arrival order.
     */
    private int stickerIdCounter = 0;
    /**
     * Id of the text box last passed to selectText. Text ids come from textIdCounter in the same
     * order that boxes are appended to texts, so the id also equals the box's index.
     * onColorSelected and onProgressChanged use it as that index.
     */
    private int selectedTextIndex = 0;
    private int clickCount = 0;

    // Text
    public int textIdCounter = 0;

    /**
     * One flag per panel, true while that panel is open. Every toggle reads these flags to decide
     * which panels to close, so each flag must change together with its matching hideView or
     * showView call.
     */
    private boolean
            collageEditVisible = false,
            roundCornerVisible = false,
            stickersVisible = false,
            framesVisible = false,
            textEditVisible = false,
            textSizeVisible = false;

    private String message = "";

    /**
     * Dialog for text color. onCreate sets this activity as its listener, so a picked color ends
     * up in onColorSelected.
     */
    private ColorPickerDialog textColorPicker;

    /**
     * Posted on handler to call loadAd. startAds posts it with no delay, and loadAd reposts it
     * while offline. This forms a retry loop that pauseAds ends by removing the pending post.
     */
    private Runnable adRecallTask = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads", "Recall");
            loadAd();
        }
    };
    /**
     * Parallel to stickerResIds: entry i names the category whose icon is stickerResIds[i]. Both
     * arrays go to StickerCategoryAdapter together, so a new category must be added to both at the
     * same position. Each currently holds ten entries.
     */
    private String[] stickerCategories = new String[]{
            "EyeMask",
            "Cat",
            "Faces",
            "HairBeared",
            "Glasses",
            "Mouths",
            "Head",
            "Moustaches",
            "Hats",
            "Others",
    };
    /**
     * Replaced in onCreate by the photos_array extra. It must then hold at least pieceSize paths,
     * because the decode loop reads indexes 0 to pieceSize - 1.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    private StickerReceiver stickerReceiver;
    // Stickers
    public ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * Text boxes in creation order, appended by the text button. The position of each box matches
     * the id it was given.
     */
    public ArrayList<TextEditable> texts = new ArrayList<>();
    // Ads
    private final Handler handler = new Handler();
    /**
     * Delay before the next ad retry. loadAd sets it from adRetryDelayMs when offline, so retries
     * come every 10000 ms, that is every 10 seconds.
     */
    private int adDelayMs = 3000;
    private int adRetryDelayMs = 10000;

    /**
     * Snapshots the layout into a bitmap without on-screen controls. Every sticker and text box
     * hides its controls, the drawing cache is built and copied, and then the controls are shown
     * again. Each list is walked only once its latest view exists, and null entries are skipped in
     * both passes.
     */
    private Bitmap captureLayout(RelativeLayout layout) {
        if (stickerView != null)
            for (int i = 0; i < stickers.size(); i++) {
                if (stickers.get(i) != null)
                    stickers
                            .get(i)
                            .hideControls();
            }
        if (textView != null)
            for (int i = 0; i < texts.size(); i++) {
                if (texts.get(i) != null)
                    texts
                            .get(i)
                            .hideControls();
            }
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        // The copy is needed because the cache bitmap belongs to the view, and turning caching off
        // on the next line releases it.
        Bitmap bmp = Bitmap.createBitmap(layout.getDrawingCache());
        layout.setDrawingCacheEnabled(false);
        if (stickerView != null)
            for (int i = 0; i < stickers.size(); i++) {
                if (stickers.get(i) != null)
                    stickers
                            .get(i)
                            .showControls();
            }
        if (textView != null)
            for (int i = 0; i < texts.size(); i++) {
                if (texts.get(i) != null)
                    texts
                            .get(i)
                            .showControls();
            }
        return bmp;
    }

    /**
     * Reveals v with a circle that grows from its center to half its larger side. For example, a
     * 400 by 300 view ends at radius 200. Before Lollipop, which has no circular reveal, the view
     * simply becomes visible.
     */
    private void showView(View v) {
        int cx = (v.getMeasuredWidth()) / 2;
        int cy = (v.getMeasuredHeight()) / 2;
        int finalRadius = Math.max(v.getWidth(), v.getHeight()) / 2;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Animator anim =
                    ViewAnimationUtils
                            .createCircularReveal(
                                    v,
                                    cx,
                                    cy,
                                    0,
                                    finalRadius
                            );
            // Visibility is set before the animation starts so the reveal has content to draw from
            // its first frame.
            v.setVisibility(View.VISIBLE);
            anim.start();
        } else
            v.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the AdRequest error codes into log text for onAdFailedToLoad. Any code not listed
     * gives an empty string.
     */
    private String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network Error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill";
        }
        return "";
    }

    /**
     * Shrinks v with a circle from half its width down to zero around its center. On Lollipop and
     * later the view keeps its space until the animation ends and only then becomes GONE; before
     * Lollipop it becomes INVISIBLE at once. Both branches also clear roundCornerVisible,
     * whichever view is hidden.
     */
    private void hideView(final View v) {
        int cx = (v.getMeasuredWidth()) / 2;
        int cy = (v.getMeasuredHeight()) / 2;
        int initialRadius = v.getWidth() / 2;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Animator anim =
                    ViewAnimationUtils
                            .createCircularReveal(
                                    v,
                                    cx,
                                    cy,
                                    initialRadius,
                                    0
                            );
            // The listener is needed because the view has to stay visible while it shrinks;
            // setting GONE right away would cut the animation off.
            anim.addListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
            roundCornerVisible = false;
            anim.start();
        } else {
            v.setVisibility(View.INVISIBLE);
            roundCornerVisible = false;
        }
    }

    /* Initiations... */
    private void initViews() {
        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        // Installs the toolbar as the action bar. The getSupportActionBar calls that follow depend
        // on this having run first.
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected, which treats it as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.collage_setup));
        getSupportActionBar().setElevation(
                getResources()
                        .getDimension(
                                R.dimen._5sdp
                        ));
        // Views
        collageLayout = findViewById(R.id.collage_layout);
        nextButton = findViewById(R.id.next_button);
        collageView = findViewById(R.id.collage_view);
        // puzzleLayout must already exist. onCreate builds it with LayoutProvider before it calls
        // initViews.
        collageView.setPuzzleLayout(puzzleLayout);
        collageView.setTouchEnable(true);
        // Divider lines and the outer border are not drawn. Pieces are instead separated by the
        // 10-pixel padding set below, over the white background that the border color dialog can
        // change.
        collageView.setNeedDrawLine(false);
        collageView.setNeedDrawOuterLine(false);
        collageView.setLineSize(4);
        collageView.setLineColor(getResources()
                .getColor(R.color.colorPrimary));
        collageView.setSelectedLineColor(getResources()
                .getColor(R.color.colorPrimary));
        collageView.setHandleBarColor(getResources()
                .getColor(R.color.colorPrimary));
        // Piece movements in the collage view animate over 300 ms.
        collageView.setAnimateDuration(300);
        collageView.setBackgroundColor(getResources()
                .getColor(R.color.white));
        collageView.setPiecePadding(10);
        roundCornerSeekBar = findViewById(R.id.round_corner_measure_seekbar);
        roundCornerSeekBar.setCurrentDegrees(0);
        textSizeSeekBar = findViewById(R.id.text_size_seekbar);
        frameImage = findViewById(R.id.image_frame);
        changeImageButton = findViewById(R.id.change_image_button);
        rotateImageButton = findViewById(R.id.rotate_image_button);
        collageEditBarButton = findViewById(R.id.collage_edit_bar_button);
        stickersButton = findViewById(R.id.stickers_button);
        framesButton = findViewById(R.id.frames_button);
        textButton = findViewById(R.id.text_button);
        flipHorizontalButton = findViewById(R.id.flip_horizontal_image_button);
        flipVerticalButton = findViewById(R.id.flip_vertical_image_button);
        borderColorButton = findViewById(R.id.border_color_image_button);
        roundCornerButton = findViewById(R.id.round_corner_image_button);
        textSizeButton = findViewById(R.id.text_size_button);
        textColorButton = findViewById(R.id.text_color_button);
        collageEditBar = findViewById(R.id.collage_edit_bar);
        textEditBar = findViewById(R.id.text_edit_bar);
        stickerTab = findViewById(R.id.sticker_tab);
        framesTab = findViewById(R.id.frames_tab);
        textSizeBar = findViewById(R.id.text_size_bar);
        stickerCategoryView = findViewById(R.id.stickers_category_view);
        collageFrameView = findViewById(R.id.collage_frame_view);
        // The frames strip is a horizontal, non-reversed list fed from frameResIds in array order.
        // setHasFixedSize is allowed because adapter changes do not resize the strip.
        frameAdapter = new FrameAdapter(
                this,
                frameResIds);
        LinearLayoutManager frameLayoutManager = new LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false);
        collageFrameView.setLayoutManager(frameLayoutManager);
        collageFrameView.setHasFixedSize(true);
        collageFrameView.setAdapter(frameAdapter);
    }

    /**
     * Finds the banner and shows it only when a network is up, then attaches the listener. The
     * first load happens later, when onResume calls startAds and it posts adRecallTask.
     */
    private void initAds() {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        setAdListener();
    }

    /**
     * Requests a banner when online. When offline it switches to the 10-second retry delay and
     * reposts adRecallTask, removing any pending copy first so only one retry is queued at a time.
     */
    private final void loadAd() {
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            adDelayMs = adRetryDelayMs;
            handler.removeCallbacks(adRecallTask);
            handler.postDelayed(adRecallTask, adDelayMs);
        }
    }

    /**
     * Shows the banner when an ad loads and hides it when a load fails, logging the reason through
     * getErrorMessage. The open, close and leave callbacks only log.
     */
    private void setAdListener() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Ads", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "onAdFailedToLoad: " + getErrorMessage(errorCode));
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

    // Text
    public void selectText(TextEditable textEditable) {
        // The box's id doubles as its index in texts, which the color and size handlers read.
        selectedTextIndex = textEditable.getId();
        // textEditable must be in texts. Otherwise indexOf returns -1 and the get call below
        // throws.
        int index = texts.indexOf(textEditable);
        // Every edit button is released first, so only the chosen box ends up pressed.
        for (int i = 0; i < texts.size(); i++) {
            texts
                    .get(i)
                    .releaseEditButton();
        }
        texts
                .get(index)
                .setPressedEditButton(textEditable);
        textEditVisible = false;
        // Every other open panel is closed before the text edit bar is shown, keeping at most one
        // panel open.
        if (textSizeVisible) {
            textSizeVisible = false;
            hideView(textSizeBar);
        }
        // Sticker tab
        if (stickersVisible) {
            stickersButton.setBackgroundColor(
                    getResources()
                            .getColor(
                                    R.color.colorPrimary
                            ));
            stickersVisible = false;
            hideView(stickerTab);
        }
        // Frames tab
        if (framesVisible) {
            framesVisible = false;
            hideView(framesTab);
        }
        // Round corners
        if (roundCornerVisible) {
            roundCornerVisible = false;
            hideView(roundCornerSeekBar);
        }
        // Edit bar
        if (collageEditVisible) {
            collageEditBarButton.setBackgroundColor(
                    getResources()
                            .getColor(
                                    R.color.colorPrimary
                            ));
            collageEditVisible = false;
            hideView(collageEditBar);
        }
        // Grey marks the text button as active; closing handlers set it back to colorPrimary.
        textButton.setBackgroundColor(
                getResources()
                        .getColor(
                                R.color.grey
                        ));
        textEditVisible = true;
        showView(textEditBar);
    }

    /**
     * Applies the color from textColorPicker to the box at selectedTextIndex, which is the one
     * last passed to selectText. That box may differ from the one currently holding focus.
     */
    @Override
    public void onColorSelected(int color) {
        texts
                .get(selectedTextIndex)
                .setTextColor(color);
    }

    /**
     * Closes the text edit bar and the text size bar if they are open and returns the text button
     * to the primary color. The other panels are left as they are.
     */
    public void clearTextEditState() {
        if (textEditVisible) {
            textButton.setBackgroundColor(
                    getResources()
                            .getColor(
                                    R.color.colorPrimary
                            ));
            textEditVisible = false;
            hideView(textEditBar);
        }
        if (textSizeVisible) {
            textButton.setBackgroundColor(
                    getResources()
                            .getColor(
                                    R.color.colorPrimary
                            ));
            textSizeVisible = false;
            hideView(textSizeBar);
        }
    }

    /**
     * getActiveNetworkInfo gives null when no network is active, so that check comes first. A
     * network also has to be both connected and available to count.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.isAvailable();
    }

    /**
     * Sets the banner visibility from the current network state and resumes it. It then posts
     * adRecallTask with zero delay so loadAd runs on the next pass of the handler's loop. Removing
     * the task first avoids a duplicate queued load.
     */
    public void startAds() {
        Log.i("Ads", "Starts");
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        adView.resume();
        handler.removeCallbacks(adRecallTask);
        handler.postDelayed(adRecallTask, 0);
    }

    /**
     * Cancels any pending retry before pausing the banner, so no load starts while the screen is
     * paused.
     */
    public void pauseAds() {
        Log.e("Ads", "Ends");
        handler.removeCallbacks(adRecallTask);
        adView.pause();
    }

    /**
     * After this call adView is null, so no other ad method may run afterwards. onDestroy is the
     * only caller in this class.
     */
    public void destroyAds() {
        Log.e("Ads", "Destroy");
        adView.destroy();
        adView = null;
    }

    /**
     * Handles the picker started by the replace button. Only the matching request code with
     * RESULT_OK gets through. The chosen image is decoded at reduced size and replaces the
     * selected piece. If the stream cannot be opened, the method returns and the piece stays
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            try {
                inputStream = getContentResolver().openInputStream(
                        imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves both sides. For example, a 4000 by 3000 photo decodes to 2000
            // by 1500, a quarter of the pixels and memory.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeStream(
                    inputStream,
                    null,
                    options
            );
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            collageView.replace(bitmap);
        }
    }

    /**
     * Dispatches every toolbar button by view id and logs each tap through tracker. Piece actions
     * (replace, rotate, flip) need a selected piece and otherwise show a toast. Panel buttons
     * toggle their own panel, close the others and turn grey while their panel is open.
     */
    @Override
    public void onClick(View view) {
        // clickCount cycles through 1 and 2: once it reaches 2 it resets to 0, and the increment
        // below makes it 1 again.
        if (clickCount == 2)
            clickCount = 0;
        clickCount++;
        switch (view.getId()) {
            case R.id.change_image_button:
                tracker.trackEvent("Collage Image Replace Button", "Button_Tapped");
                // The picker starts only while a piece is selected. Its result returns to
                // onActivityResult under pickImageRequestCode and replaces that piece.
                if (collageView.getSelectedPiece()) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(intent, "Select Picture"),
                            pickImageRequestCode
                    );
                } else {
                    Toast.makeText(
                            this,
                            "Please select the image to replace",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case R.id.rotate_image_button:
                tracker.trackEvent("Collage Image Rotate Button", "Button_Tapped");
                if (collageView.getSelectedPiece()) {
                    // Each tap turns the selected piece by a further 90 degrees, so four taps
                    // bring it back to its starting angle.
                    collageView.rotate(90);
                } else {
                    Toast.makeText(
                            this,
                            "Please select the image to rotate",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case R.id.collage_edit_bar_button:
                tracker.trackEvent("Collage Edit Button", "Button_Tapped");
                // Show or hide collage edit bar
                if (collageEditVisible) {

                    // The bar is open, so this tap closes it and restores the button's primary
                    // color.
                    collageEditBarButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    collageEditVisible = false;
                    hideView(collageEditBar);
                } else {
                    // Text size bar
                    if (textSizeVisible) {
                        textSizeVisible = false;
                        hideView(textSizeBar);
                    }
                    // Text edit bar
                    if (textEditVisible) {
                        textButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        textEditVisible = false;
                        hideView(textEditBar);
                    }
                    // Frames tab
                    if (framesVisible) {
                        framesButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        framesVisible = false;
                        hideView(framesTab);
                    }
                    // Round corners
                    if (roundCornerVisible) {
                        roundCornerVisible = false;
                        hideView(roundCornerSeekBar);
                    }
                    // Sticker tab
                    if (stickersVisible) {
                        stickersButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        stickersVisible = false;
                        hideView(stickerTab);
                    }
                    // The panels above are closed before the edit bar opens and its button turns
                    // grey.
                    collageEditBarButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.grey
                                    ));
                    collageEditVisible = true;
                    showView(collageEditBar);
                }
                break;
            case R.id.flip_horizontal_image_button:
                tracker.trackEvent("Collage Image Horizontal Flip Button", "Button_Tapped");
                if (collageView.getSelectedPiece()) {
                    collageView.flipHorizontally();
                } else {
                    Toast.makeText(
                            this,
                            "Please select the image to flip",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case R.id.flip_vertical_image_button:
                tracker.trackEvent("Collage Image Vertical Flip Button", "Button_Tapped");
                if (collageView.getSelectedPiece()) {
                    collageView.flipVertically();
                } else {
                    Toast.makeText(
                            this,
                            "Please select the image to flip",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case R.id.border_color_image_button:
                tracker.trackEvent("Collage Border Color Button", "Button_Tapped");
                // The border and text color dialogs both use the same colors_array resource, so
                // editing it changes both palettes.
                int[] colors = getResources()
                        .getIntArray(R.array.colors_array);
                ColorPickerDialog borderColorPicker = new ColorPickerDialog();
                borderColorPicker
                        .initialize(
                                R.string.color_border_choose,
                                colors,
                                getResources().getColor(R.color.black),
                                4,
                                colors.length
                        );
                borderColorPicker
                        .show(
                                getFragmentManager(),
                                "dialog"
                        );
                // The listener is attached after show. Each color picked from this dialog becomes
                // the collage view's background color.
                borderColorPicker
                        .setOnColorSelectedListener(
                                new ColorPickerSwatch.OnColorSelectedListener() {
                                    @Override
                                    public void onColorSelected(int color) {
                                        collageView
                                                .setBackgroundColor(color);
                                    }
                                });
                break;
            case R.id.round_corner_image_button:
                tracker.trackEvent("Collage Round Corners Bar Button", "Button_Tapped");
                // Show or hide round corner seekbar
                if (roundCornerVisible) {
                    roundCornerVisible = false;
                    hideView(roundCornerSeekBar);
                } else {
                    // Opening the round-corner slider closes only the edit bar. Any other open
                    // panel stays open.
                    if (collageEditVisible) {
                        collageEditBarButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        collageEditVisible = false;
                        hideView(collageEditBar);
                    }
                    roundCornerVisible = true;
                    showView(roundCornerSeekBar);
                }
                break;
            case R.id.stickers_button:
                tracker.trackEvent("Collage Stickers Button", "Button_Tapped");
                // Show or hide sticker category bar
                if (stickersVisible) {
                    // The sticker tab is open, so this tap closes it and restores the primary
                    // color.
                    stickersButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    stickersVisible = false;
                    hideView(stickerTab);
                } else {
                    // Text size bar
                    if (textSizeVisible) {
                        textSizeVisible = false;
                        hideView(textSizeBar);
                    }
                    // Text edit bar
                    if (textEditVisible) {
                        textButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        textEditVisible = false;
                        hideView(textEditBar);
                    }
                    // Frames tab
                    if (framesVisible) {
                        framesButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        framesVisible = false;
                        hideView(framesTab);
                    }
                    // Round corners
                    if (roundCornerVisible) {
                        roundCornerVisible = false;
                        hideView(roundCornerSeekBar);
                    }
                    // Edit bar
                    if (collageEditVisible) {
                        collageEditBarButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        collageEditVisible = false;
                        hideView(collageEditBar);
                    }
                    // All other panels are closed by now, so the sticker tab opens alone.
                    stickersButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.grey
                                    ));
                    stickersVisible = true;
                    showView(stickerTab);
                }
                break;
            case R.id.frames_button:
                tracker.trackEvent("Collage Frames Button", "Button_Tapped");
                // Show or hide frames tab
                if (framesVisible) {
                    // The frames tab is open, so this tap closes it and restores the primary
                    // color.
                    framesButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    framesVisible = false;
                    hideView(framesTab);
                } else {
                    // Text size bar
                    if (textSizeVisible) {
                        textSizeVisible = false;
                        hideView(textSizeBar);
                    }
                    // Text edit bar
                    if (textEditVisible) {
                        textButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        textEditVisible = false;
                        hideView(textEditBar);
                    }
                    // Sticker tab
                    if (stickersVisible) {
                        stickersButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        stickersVisible = false;
                        hideView(stickerTab);
                    }
                    // Round corners
                    if (roundCornerVisible) {
                        roundCornerVisible = false;
                        hideView(roundCornerSeekBar);
                    }
                    // Edit bar
                    if (collageEditVisible) {
                        collageEditBarButton.setBackgroundColor(
                                getResources()
                                        .getColor(
                                                R.color.colorPrimary
                                        ));
                        collageEditVisible = false;
                        hideView(collageEditBar);
                    }
                    // All other panels are closed by now, so the frames tab opens alone.
                    framesButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.grey
                                    ));
                    framesVisible = true;
                    showView(framesTab);
                }
                break;
            case R.id.text_button:
                tracker.trackEvent("Collage Text Button", "Button_Tapped");
                // Unlike the other panel buttons this one is not a toggle. It closes every open
                // panel, including both text bars, and then adds a new text box.
                if (framesVisible) {
                    framesButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    framesVisible = false;
                    hideView(framesTab);
                }
                if (textSizeVisible) {
                    textSizeVisible = false;
                    hideView(textSizeBar);
                }
                if (textEditVisible) {
                    textButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    textEditVisible = false;
                    hideView(textEditBar);
                }
                // Sticker tab
                if (stickersVisible) {
                    stickersButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    stickersVisible = false;
                    hideView(stickerTab);
                }
                // Round corners
                if (roundCornerVisible) {
                    roundCornerVisible = false;
                    hideView(roundCornerSeekBar);
                }
                // Edit bar
                if (collageEditVisible) {
                    collageEditBarButton.setBackgroundColor(
                            getResources()
                                    .getColor(
                                            R.color.colorPrimary
                                    ));
                    collageEditVisible = false;
                    hideView(collageEditBar);
                }
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Each tap creates a new box that takes the current textIdCounter as its id and
                // becomes the new textView.
                textView = new TextStickerView(this);
                textView.setId(textIdCounter);
                // The cast requires that the new text view already carries margin layout params
                // when it is created.
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                layoutParams.width =
                        Math.round(
                                getResources()
                                        .getDimension(
                                                R.dimen._150sdp
                                        ));
                layoutParams.height =
                        Math.round(
                                getResources()
                                        .getDimension(
                                                R.dimen._125sdp
                                        ));
                // nextInt(499) yields 0 to 498, and adding one gives margins from 1 to 499 pixels,
                // so each box lands at its own random offset.
                layoutParams.leftMargin = new Random().nextInt(499) + 1;
                layoutParams.topMargin = new Random().nextInt(499) + 1;
                textView.setLayoutParams(layoutParams);
                // The counter advances right after setId and the box is appended next, which keeps
                // every id equal to its position in texts.
                textIdCounter++;
                texts.add(textView);
                collageLayout.addView(textView);
                break;
            case R.id.text_color_button:
                tracker.trackEvent("Collage Text Color Button", "Button_Tapped");
                // The dialog is set up and shown once for each box that has focus. With no box
                // focused, nothing opens.
                for (int i = 0; i < texts.size(); i++) {
                    if (texts
                            .get(i)
                            .hasFocus()) {
                        int[] colorsArray = getResources()
                                .getIntArray(R.array.colors_array);
                        textColorPicker
                                .initialize(
                                        R.string.color_text_choose,
                                        colorsArray,
                                        getResources().getColor(R.color.white),
                                        4,
                                        colorsArray.length
                                );
                        textColorPicker
                                .show(
                                        getFragmentManager(),
                                        "dialog");
                    }
                }
                break;
            case R.id.text_size_button:
                tracker.trackEvent("Collage Text Size Button", "Button_Tapped");
                // The size bar only toggles while some text box has focus. The seek bar then
                // drives onProgressChanged.
                for (int i = 0; i < texts.size(); i++) {
                    if (texts
                            .get(i)
                            .hasFocus()) {
                        if (textSizeVisible) {
                            textSizeVisible = false;
                            hideView(textSizeBar);
                        } else {
                            // Opening the size bar closes the text edit bar and resets the text
                            // button color.
                            if (textEditVisible) {
                                textButton.setBackgroundColor(
                                        getResources()
                                                .getColor(
                                                        R.color.colorPrimary
                                                ));
                                textEditVisible = false;
                                hideView(textEditBar);
                            }
                            textSizeVisible = true;
                            showView(textSizeBar);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);
        // Missing extras default to 0 for the type, piece count and theme.
        collageType = getIntent().getIntExtra(
                "type",
                0);
        pieceSize = getIntent().getIntExtra(
                "piece_size",
                0);
        themeId = getIntent().getIntExtra(
                "theme_id",
                0);
        // The list must hold at least pieceSize paths, since the loop below reads that many.
        photoPaths = getIntent().getStringArrayListExtra("photos_array");
        // Built before initViews, because initViews hands it to the collage view.
        puzzleLayout = LayoutProvider.getPuzzleLayout(
                collageType,
                pieceSize,
                themeId);
        // Analytics
        tracker = new AnalyticsTracker(this);
        tracker.trackScreen(this, "Collage Setup Screen");
        textColorPicker = new ColorPickerDialog();
        initViews();
        initAds();
        // Text
        textColorPicker = new ColorPickerDialog();
        // Only created here; onResume registers it for sticker_broadcast intents.
        stickerReceiver = new StickerReceiver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // Each path is opened as a file URI and decoded at half width and height. A file that
        // cannot be opened is skipped, so the collage may end up with fewer pieces than pieceSize.
        for (int i = 0; i < pieceSize; i++) {
            Uri imageUri = Uri.parse("file://" + photoPaths.get(i));
            try {
                inputStream = getContentResolver().openInputStream(
                        imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                continue;
            }
            bitmap = BitmapFactory.decodeStream(
                    inputStream,
                    null,
                    options
            );
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Pieces are added in the order of photoPaths.
            collageView
                    .addPiece(
                            bitmap
                    );
        }
        // The slider starts at the collage view's current line size and ranges from 0 to 45. Each
        // scroll value is passed straight to setPieceRadian.
        roundCornerSeekBar.setCurrentDegrees(collageView.getLineSize());
        roundCornerSeekBar.setDegreeRange(0, 45);
        roundCornerSeekBar.setScrollingListener(
                new DegreeSeekBar.ScrollingListener() {
                    @Override
                    public void onScrollStart() {
                    }

                    @Override
                    public void onScroll(int value) {
                        collageView.setPieceRadian(value);
                    }

                    @Override
                    public void onScrollEnd() {
                    }
                });
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The collage view's clearHandling runs before the snapshot. captureLayout
                        // then hides the sticker and text controls itself and restores them
                        // afterwards.
                        tracker.trackEvent("Collage Setup Done Button", "Button_Tapped");
                        collageView.clearHandling();
                        Bitmap collageBitmap = captureLayout(collageLayout);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // JPEG at quality 70; the encoded bytes travel to CollageFilterActivity as
                        // the byte_array extra.
                        collageBitmap
                                .compress(
                                        Bitmap.CompressFormat.JPEG,
                                        70,
                                        byteArrayOutputStream
                                );
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        Intent intent = new Intent(
                                CollageActivity.this,
                                CollageFilterActivity.class);
                        intent.putExtra("byte_array", byteArray);
                        startActivity(intent);
                    }
                });
        changeImageButton.setOnClickListener(this);
        rotateImageButton.setOnClickListener(this);
        collageEditBarButton.setOnClickListener(this);
        stickersButton.setOnClickListener(this);
        framesButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);
        borderColorButton.setOnClickListener(this);
        roundCornerButton.setOnClickListener(this);
        textSizeButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        // Ties text color choices to onColorSelected, which colors the box at selectedTextIndex.
        textColorPicker.setOnColorSelectedListener(this);
        textSizeSeekBar.setOnSeekBarChangeListener(this);
        // The sticker category strip gets the icon and name arrays together, plus the support
        // fragment manager.
        stickerCategoryAdapter = new StickerCategoryAdapter(
                this,
                stickerResIds,
                stickerCategories,
                getSupportFragmentManager()
        );
        LinearLayoutManager stickerCategoryLayoutManager = new LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false);
        stickerCategoryView.setLayoutManager(stickerCategoryLayoutManager);
        stickerCategoryView.setHasFixedSize(true);
        stickerCategoryView.setAdapter(stickerCategoryAdapter);
        // Only a notice: the screen still sets up fully while offline.
        if (!isNetworkAvailable()) {
            Toast.makeText(
                    this,
                    "No internet connected can't load frames",
                    Toast.LENGTH_SHORT
            ).show();
        }
        // The listener is set but takes no action when a piece is selected. Piece buttons ask
        // getSelectedPiece instead.
        collageView
                .setOnPieceSelectedListener(
                        new PuzzleView.OnPieceSelectedListener() {
                            @Override
                            public void onPieceSelected(PuzzlePiece piece, int position) {
                                // Nothing...
                            }
                        }
                );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ads are torn down only when enabled, matching onPause and onResume, which skip ad calls
        // when adsRemoved is set.
        if (!((GlobalApplication) getApplication()).adsRemoved)
            destroyAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow acts as the back button. The method returns false for every item,
        // including home.
        if (menuItem.getItemId() == android.R.id.home)
            super.onBackPressed();
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, since each pause follows a resume.
        unregisterReceiver(stickerReceiver);
        if (!((GlobalApplication) getApplication()).adsRemoved)
            pauseAds();
    }

    /**
     * Fires on every progress change, including ones not made by the user. The raw progress value
     * becomes the text size of the box at selectedTextIndex, so texts must already contain that
     * index.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        texts
                .get(selectedTextIndex)
                .setTextSize(progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the Next button and registers the sticker receiver. Stickers therefore arrive only
        // while the screen is in the foreground.
        nextButton.setVisibility(View.VISIBLE);
        registerReceiver(
                stickerReceiver,
                new IntentFilter("sticker_broadcast"));
        // adsRemoved is read again on every resume.
        if (((GlobalApplication) getApplication()).adsRemoved)
            adView.setVisibility(View.GONE);
        else
            startAds();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Turns each sticker broadcast into a new StickerView placed on the collage layout.
     */
    public class StickerReceiver extends BroadcastReceiver {
        /**
         * Last sticker id received. It is the default when an intent lacks the sticker_url extra,
         * so such an intent repeats the previous sticker, or uses 0 before any sticker has
         * arrived.
         */
        int stickerId;

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            stickerId =
                    intent
                            .getIntExtra(
                                    "sticker_url",
                                    stickerId
                            );
            // Assigning the field also makes captureLayout start walking the stickers list.
            stickerView =
                    new StickerView(
                            context,
                            stickerId
                    );
            // Every sticker starts as a square of 150sdp on each side.
            stickerView
                    .setLayoutParams(
                            new ViewGroup.LayoutParams(
                                    Math.round(
                                            getResources()
                                                    .getDimension(
                                                            R.dimen._150sdp
                                                    )),
                                    Math.round(
                                            getResources()
                                                    .getDimension(
                                                            R.dimen._150sdp
                                                    ))));
            // Ids come from stickerIdCounter in arrival order, and each sticker is kept in
            // stickers so captureLayout can hide its controls.
            stickerView.setId(stickerIdCounter);
            stickerIdCounter++;
            stickers.add(stickerView);
            collageLayout.addView(stickerView);
        }
    }
}
