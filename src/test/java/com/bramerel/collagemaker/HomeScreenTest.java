/*
 * Robolectric tests for the home screen, plus static helpers that the filter and inner-screen
 * tests also import. setUp registers a MediaStore provider so gallery Uris can resolve to file
 * rows; home() builds MainActivity and drains the main looper; grant() grants or denies both
 * storage permissions on the application; next() pops the next started intent, skipping system
 * permission-request screens. Tests drive clicks, popup items, back presses and permission
 * callbacks, then inspect the started intent, the "Collage Maker" folder, shared preferences and
 * the latest dialog. The started-intent queue, the granted permissions and
 * GlobalApplication.adsRemoved persist across the steps of a test, so the order of steps matters.
 */
package com.bramerel.collagemaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.providers.media.MediaStoreProvider;
import com.bramerel.collagemaker.activity.*;
import com.bramerel.collagemaker.application.GlobalApplication;
import com.bramerel.collagemaker.preferences.AppPreferences;
import com.collagemaker.filter.textonphotos.stickers.frames.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Order matches the result arrays passed to onRequestPermissionsResult, where index 0 is read
     * and index 1 is write.
     */
    static final String[] PERMS = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * 0 is the platform's PERMISSION_GRANTED value and -1, used in other tests, is
     * PERMISSION_DENIED.
     */
    static final int[] OK = {0, 0};
    static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    static void idle() {
        // Runs every task posted to the main looper, so clicks, dialogs and started activities
        // take effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void grant(boolean yes) {
        if (yes) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
    }

    // next started intent, skipping the host's permission-request screens
    static Intent next(MainActivity a) {
        Intent i;
        // The loop body is empty: it keeps popping while the popped intent is a permission
        // request, and returns null once the queue is empty.
        while ((i = shadowOf(a).getNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) ;
        return i;
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static File image(String name, Bitmap.CompressFormat f) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates parent folders such as DCIM, so a nested name can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(f, 90, out);
        }
        return file;
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Collage Maker");
    }

    // Job 1: home screen parts
    @Test
    public void homeShowsToolbarButtonsAndBanner() {
        MainActivity a = home();
        assertEquals("Collage Maker", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        for (int id : new int[]{R.id.collage_button, R.id.gallery_button, R.id.menu_icon})
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        assertNotNull(a.findViewById(R.id.adView));
    }

    // Job 2: collage button with permissions makes the folder and opens the layout picker
    @Test
    public void collageButtonOpensLayoutPicker() {
        // Permissions are granted before the activity is built, so the click goes straight to its
        // flow instead of requesting them.
        grant(true);
        MainActivity a = home();
        // Deleting the folder first means isDirectory afterwards proves the click created it.
        folder().delete();
        click(a, R.id.collage_button);
        Intent i = next(a);
        assertEquals(CollageLayoutPicker.class.getName(), i.getComponent().getClassName());
        assertTrue(folder().isDirectory());
        assertFalse(Robolectric.buildActivity(CollageLayoutPicker.class, i).setup().get().isFinishing());
    }

    // Job 3: gallery pick -> media Uri -> file path -> viewer shows the image
    @Test
    public void galleryPickOpensViewerWithImage() throws Exception {
        File png = image("DCIM/p.png", Bitmap.CompressFormat.PNG);
        grant(true);
        MainActivity a = home();
        click(a, R.id.gallery_button);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The gallery pick is started for a result with request code 10, which receiveResult below
        // must reuse.
        assertEquals(10, r.requestCode);
        assertPick(r.intent);
        // Pops the chooser from the plain started-intent queue too, so the null check that follows
        // reflects only what the result triggers.
        next(a);
        // A Uri with no row opens nothing.
        shadowOf(a).receiveResult(r.intent, MainActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        assertNull(next(a));
        // Row 1 is expected to be the PNG just written, so its file path reaches the viewer as
        // "collage_path".
        shadowOf(a).receiveResult(r.intent, MainActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent v = next(a);
        assertEquals(CollageViewerActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(png.getAbsolutePath(), v.getStringExtra("collage_path"));
        CollageViewerActivity viewer = Robolectric.buildActivity(CollageViewerActivity.class, v).setup().get();
        BitmapDrawable d = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.collage_view)).getDrawable();
        assertEquals(20, d.getBitmap().getWidth());
    }

    static void assertPick(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real pick intent in EXTRA_INTENT, which must target the external
        // images collection.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
    }

    // Rule: permission request, refused / empty / granted results and which flow a grant resumes
    @Test
    public void permissionResultsResumeTheRightFlow() {
        // No permissions are granted here, so the click only requests them and starts nothing.
        MainActivity a = home();
        click(a, R.id.collage_button);
        assertNull(next(a));
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Request code 1 matches the request just recorded; one denied entry, or an empty array,
        // must start nothing.
        a.onRequestPermissionsResult(1, PERMS, new int[]{0, -1});
        a.onRequestPermissionsResult(1, PERMS, new int[0]);
        assertNull(next(a));
        folder().delete();
        grant(true);
        // Once the permissions are granted, an all-granted result resumes the collage flow that
        // asked, creating the folder and opening the layout picker.
        a.onRequestPermissionsResult(1, PERMS, OK);
        assertEquals(CollageLayoutPicker.class.getName(), next(a).getComponent().getClassName());
        assertTrue(folder().isDirectory());
        grant(false);
        click(a, R.id.gallery_button);
        // After a gallery click a result with a denial starts nothing, and the all-granted result
        // that follows resumes the gallery pick instead of the collage flow.
        a.onRequestPermissionsResult(1, PERMS, new int[]{-1, 0});
        assertNull(next(a));
        grant(true);
        a.onRequestPermissionsResult(1, PERMS, OK);
        assertEquals(10, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertPick(next(a));
        // A further granted result with no click in between is expected to open the layout picker
        // again.
        a.onRequestPermissionsResult(1, PERMS, OK);
        assertEquals(CollageLayoutPicker.class.getName(), next(a).getComponent().getClassName());
    }

    // taps the menu icon, then item `position` in the shown popup's list
    static void menu(MainActivity a, int position) {
        click(a, R.id.menu_icon);
        // The popup is added to the window manager as its newest view; its first child is the
        // popup content and that content's first child is the item ListView.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ViewGroup popup = (ViewGroup) ((ViewGroup) views.get(views.size() - 1)).getChildAt(0);
        ListView list = (ListView) popup.getChildAt(0);
        // position is passed as both the item position and its id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    // Job 4: the popup menu's four items
    @Test
    public void menuItemsOpenTheirTargets() {
        MainActivity a = home();
        // Menu order: 0 opens About Us, 1 views the privacy policy page, 2 opens the store listing
        // and 3 shares the app's store link.
        menu(a, 0);
        assertEquals(AboutUsActivity.class.getName(), next(a).getComponent().getClassName());
        menu(a, 1);
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://collage-app.example/privacy-policy", i.getDataString());
        menu(a, 3);
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Create your own picture collages"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE + a.getPackageName()));
        // Rate runs last because it records feedback as given, which changes back handling below.
        menu(a, 2);
        i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(STORE + a.getPackageName(), i.getDataString());
        assertTrue(new AppPreferences(a).isFeedbackGiven());
        // With feedback recorded, back finishes at once instead of showing the dialog.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    static AlertDialog back(MainActivity a) {
        a.onBackPressed();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Job 5: back shows the feedback dialog; giving feedback opens the store, later back leaves
    @Test
    public void backAsksForFeedbackUntilGiven() {
        MainActivity a = home();
        AlertDialog d = back(a);
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        // The positive button is expected to open the app's market page.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://market.android.com/details?id=" + a.getPackageName(), i.getDataString());
        // A new activity reads the stored feedback flag: back finishes it, and no new dialog
        // appears because the latest dialog is still d.
        MainActivity b = home();
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertSame(d, ShadowDialog.getLatestDialog());
        // Without ads, back leaves too.
        ((GlobalApplication) RuntimeEnvironment.getApplication()).adsRemoved = true;
        MainActivity c = home();
        c.onBackPressed();
        assertTrue(c.isFinishing());
    }

    // Rule: the dialog's exit and dismiss record prompt shown / session inactive
    @Test
    public void feedbackDialogExitAndDismiss() {
        // The app's preference file; the keys read below are the flags the dialog buttons write.
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("collage_maker_prefs", 0);
        MainActivity a = home();
        // Exit finishes the activity and records the prompt as shown and the session as inactive,
        // but not feedback as given.
        back(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(p.getBoolean("feedback_prompt_shown", false));
        assertFalse(p.getBoolean("session_active", true));
        assertFalse(p.getBoolean("feedback_given", false));
        // Clearing the preferences lets the dismiss case start from an empty file.
        p.edit().clear().commit();
        MainActivity b = home();
        AlertDialog d = back(b);
        // Dismissing without a button keeps the activity open, writes the same two flags, and the
        // next back press builds a new dialog.
        d.dismiss();
        idle();
        assertFalse(b.isFinishing());
        assertTrue(p.getBoolean("feedback_prompt_shown", false));
        assertFalse(p.getBoolean("session_active", true));
        assertNotSame(d, back(b));
    }
}
