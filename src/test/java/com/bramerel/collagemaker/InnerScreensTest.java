/*
 * Robolectric tests that start each inner screen with the extras the app would supply. screens()
 * builds one intent per activity, adding an image path, JPEG bytes, or collage type, piece size,
 * theme and a one-photo list where a screen reads them, and start() turns an intent back into an
 * ActivityController by loading the class named in its component. The tests check toolbar titles
 * and the viewer's image, that the Up item finishes every screen, and the banner view's visibility
 * through the lifecycle on each screen, including the home screen.
 */
package com.bramerel.collagemaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.collagemaker.activity.*;
import com.bramerel.collagemaker.application.GlobalApplication;
import com.collagemaker.filter.textonphotos.stickers.frames.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static com.bramerel.collagemaker.HomeScreenTest.idle;
import static com.bramerel.collagemaker.HomeScreenTest.image;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InnerScreensTest {

    // Every screen with the extras it needs, as the app starts it
    static Intent[] screens() throws Exception {
        // Writes the PNG through HomeScreenTest.image, so the viewer and collage screens get a
        // real file path.
        String png = image("DCIM/p.png", Bitmap.CompressFormat.PNG).getAbsolutePath();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new Intent[]{
                at(AboutUsActivity.class), at(CollageLayoutPicker.class), at(ImagePicker.class),
                at(CollageViewerActivity.class).putExtra("collage_path", png),
                at(CollageFilterActivity.class).putExtra("byte_array", jpeg.toByteArray()),
                at(CollageActivity.class).putExtra("type", 1).putExtra("piece_size", 1).putExtra("theme_id", 0)
                        .putStringArrayListExtra("photos_array", new ArrayList<>(Arrays.asList(png)))};
    }

    static Intent at(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> start(Intent i) throws Exception {
        // The unchecked cast holds because every class in screens() is an Activity.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
    }

    // Job 15: viewer and about screens start and show
    @Test
    public void viewerAndAboutShow() throws Exception {
        Intent[] s = screens();
        // Index 0 is the About screen and index 3 the viewer, following the order of the array
        // built in screens().
        Activity about = start(s[0]).setup().get();
        assertEquals("About Us", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle());
        Activity viewer = start(s[3]).setup().get();
        assertEquals("Collage Viewer", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle());
        assertEquals(20, ((ImageView) viewer.findViewById(R.id.collage_view)).getDrawable().getIntrinsicWidth());
    }

    // Job 15: toolbar Up goes back on every inner screen
    @Test
    public void upFinishesEveryInnerScreen() throws Exception {
        for (Intent i : screens()) {
            Activity a = start(i).setup().get();
            assertFalse(i.toString(), a.isFinishing());
            // A menu item carrying android.R.id.home stands for the toolbar's Up arrow.
            a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(i.toString(), a.isFinishing());
        }
    }

    static void cycle(Intent i) throws Exception {
        ActivityController<Activity> c = start(i).create();
        View ad = c.get().findViewById(R.id.adView);
        // After create alone, before start and resume, the banner must still be visible.
        assertEquals(i.toString(), View.VISIBLE, ad.getVisibility());
        c.start().resume();
        idle();
        // After resume and a drained looper the banner is expected to be GONE.
        assertEquals(i.toString(), View.GONE, ad.getVisibility());
        // Pausing and destroying runs the rest of the lifecycle on the banner view.
        c.pause().destroy();
    }

    // Job 16: banner shows on resume, hides on no fill, pauses and destroys; adsRemoved keeps it hidden
    @Test
    public void bannerAdCycleOnEveryScreen() throws Exception {
        ArrayList<Intent> all = new ArrayList<>(Arrays.asList(screens()));
        // The home screen is added here because screens() covers only inner screens.
        all.add(at(MainActivity.class));
        for (Intent i : all) cycle(i);
        ((GlobalApplication) RuntimeEnvironment.getApplication()).adsRemoved = true;
        // Clearing the log first means only this last cycle, with ads removed, can add "Ads"
        // entries.
        ShadowLog.clear();
        cycle(all.get(0));
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }
}
