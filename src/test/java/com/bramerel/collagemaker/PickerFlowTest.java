/*
 * Robolectric tests that drive the layout picker and the image picker through their RecyclerView
 * grids and check the intents they start. Before each test MediaStoreProvider is registered, so
 * the image picker lists the PNG files that images() writes under external storage, ordered by the
 * modified times it sets. The grid, item, tap and overlay helpers give each grid a fixed 600 by
 * 4000 pixel layout so holders exist for the positions read. pickLayout and imagePicker chain the
 * two screens by handing the layout picker's intent to ImagePicker.
 */
package com.bramerel.collagemaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.providers.media.MediaStoreProvider;
import com.bramerel.collagemaker.activity.CollageActivity;
import com.bramerel.collagemaker.activity.CollageLayoutPicker;
import com.bramerel.collagemaker.activity.ImagePicker;
import com.bramerel.collagemaker.layout.LayoutProvider;
import com.bramerel.collagemaker.layout.grid.GridPuzzleLayout;
import com.bramerel.collagemaker.layout.slant.SlantPuzzleLayout;
import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.xiaopo.flying.puzzle.PuzzleLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerFlowTest {

    @Before
    public void setUp() {
        // Done before each test so that every query against MediaStore.AUTHORITY reaches
        // MediaStoreProvider, which returns the .jpg, .jpeg and .png files under external storage.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static RecyclerView grid(Activity a, int id) {
        // Runs the tasks queued on the main looper during activity setup before the grid is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(id);
        // findViewHolderForAdapterPosition gives null for positions without a bound holder, so the
        // grid needs a real size; the tall fixed bounds leave room for many rows to be bound at
        // once.
        rv.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rv.layout(0, 0, 600, 4000);
        return rv;
    }

    private static View item(RecyclerView rv, int pos) {
        // Laid out again on each call so that adapter changes since the last layout, such as a
        // selection changed by an earlier tap, are bound before the holder is read; a position
        // with no holder makes the next line throw NullPointerException.
        rv.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rv.layout(0, 0, 600, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void tap(RecyclerView rv, int pos) {
        // The click goes to the item's image_view child, not to the item root as in the layout
        // grid.
        item(rv, pos).findViewById(R.id.image_view).performClick();
    }

    private static int overlay(RecyclerView rv, int pos) {
        return item(rv, pos).findViewById(R.id.selected_image_view).getVisibility();
    }

    /** Image files with lastModified 1000, 2000, ... in the given order. */
    private static String[] images(String... names) throws Exception {
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Only the suffix comes from the name: every file holds the same 4 by 4 PNG, and
            // MediaStoreProvider picks files by suffix alone.
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + names[i]);
            // FileOutputStream fails with FileNotFoundException when the DCIM parent folder is
            // missing.
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Set after the stream has closed, because writing updates the modified time;
            // images("a.jpg", "b.png", "c.jpeg") gives 1000, 2000 and 3000 ms, reported by
            // MediaStoreProvider as datetaken, so c is newest.
            f.setLastModified(1000L * (i + 1));
            paths[i] = f.getAbsolutePath();
        }
        return paths;
    }

    /** Taps layout pos in the layout picker and returns the intent it starts. */
    private static Intent pickLayout(int pos) {
        CollageLayoutPicker p = Robolectric.buildActivity(CollageLayoutPicker.class).setup().get();
        item(grid(p, R.id.collage_layout_view), pos).performClick();
        return shadowOf(p).getNextStartedActivity();
    }

    /** The image picker as the layout picker opens it for layout pos. */
    private static ImagePicker imagePicker(int pos) {
        // The started intent goes to buildActivity so ImagePicker receives the type, piece_size
        // and theme_id extras chosen by the tap.
        return Robolectric.buildActivity(ImagePicker.class, pickLayout(pos)).setup().get();
    }

    private static void choose(Activity a) {
        a.findViewById(R.id.choose_icon).performClick();
    }

    // Job 6: 3-column grid of all layouts; a tap opens ImagePicker with that layout's extras.
    @Test
    public void layoutPickerOpensImagePicker() {
        CollageLayoutPicker p = Robolectric.buildActivity(CollageLayoutPicker.class).setup().get();
        RecyclerView rv = grid(p, R.id.collage_layout_view);
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(LayoutProvider.getLayouts().size(), rv.getAdapter().getItemCount());
        // Each trailing comment names the getLayouts() entry at that position; the asserts tie
        // SlantPuzzleLayout to type 0 and GridPuzzleLayout to type 1, with piece_size as the area
        // count and theme_id as the theme.
        item(rv, 13).performClick(); // SlantPuzzleLayout(3, 1)
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(ImagePicker.class.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("type", -1));
        assertEquals(3, i.getIntExtra("piece_size", -1));
        assertEquals(1, i.getIntExtra("theme_id", -1));
        item(rv, 4).performClick(); // GridPuzzleLayout(3, 1)
        // getNextStartedActivity removes the intent it returns, so this reads the second tap's
        // intent.
        i = shadowOf(p).getNextStartedActivity();
        assertEquals(1, i.getIntExtra("type", -1));
        assertEquals(3, i.getIntExtra("piece_size", -1));
        assertEquals(1, i.getIntExtra("theme_id", -1));
    }

    // Rule: each offered layout comes back from getPuzzleLayout(type, getAreaCount(), getTheme())
    // unchanged.
    @Test
    public void layoutRoundTrip() {
        CollageLayoutPicker p = Robolectric.buildActivity(CollageLayoutPicker.class).setup().get();
        RecyclerView rv = grid(p, R.id.collage_layout_view);
        List<PuzzleLayout> all = LayoutProvider.getLayouts();
        for (int pos = 0; pos < all.size(); pos++) {
            PuzzleLayout want = all.get(pos);
            item(rv, pos).performClick();
            Intent i = shadowOf(p).getNextStartedActivity();
            // Any offered layout that is neither slant nor grid fails here with
            // ClassCastException.
            int theme = want instanceof SlantPuzzleLayout ? ((SlantPuzzleLayout) want).getTheme()
                    : ((GridPuzzleLayout) want).getTheme();
            assertEquals(want.getAreaCount(), i.getIntExtra("piece_size", -1));
            assertEquals(theme, i.getIntExtra("theme_id", -1));
            PuzzleLayout got = LayoutProvider.getPuzzleLayout(i.getIntExtra("type", -1),
                    i.getIntExtra("piece_size", -1), i.getIntExtra("theme_id", -1));
            assertEquals(want.getClass(), got.getClass());
            assertEquals(want.getAreaCount(), got.getAreaCount());
            assertEquals(theme, got instanceof SlantPuzzleLayout ? ((SlantPuzzleLayout) got).getTheme()
                    : ((GridPuzzleLayout) got).getTheme());
            // Areas are float arrays, whose equals compares identity, so Arrays.deepEquals
            // compares their values and a rebuilt layout with the same points passes.
            assertTrue("layout " + pos, Arrays.deepEquals(want.getAreas().toArray(), got.getAreas().toArray()));
        }
    }

    // Job 7: device images newest first in 3 columns; picks in tap order open the editor.
    @Test
    public void imagePickerOpensEditor() throws Exception {
        String[] f = images("a.jpg", "b.png", "c.jpeg"); // c newest
        ImagePicker ip = imagePicker(1); // GridPuzzleLayout(2, 0)
        RecyclerView rv = grid(ip, R.id.camera_images);
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, ip.findViewById(R.id.no_images_texts).getVisibility());
        // Newest first puts c at 0, b at 1 and a at 2, so tapping 2 then 0 picks f[0] then f[2],
        // the order checked in photos_array.
        tap(rv, 2);
        tap(rv, 0);
        choose(ip);
        Intent i = shadowOf(ip).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("type", -1));
        assertEquals(2, i.getIntExtra("piece_size", -1));
        assertEquals(0, i.getIntExtra("theme_id", -1));
        assertEquals(Arrays.asList(f[0], f[2]), i.getStringArrayListExtra("photos_array"));
    }

    // Job 7: no images shows the empty-state text; an empty pick is refused.
    @Test
    public void imagePickerEmpty() {
        ImagePicker ip = imagePicker(0);
        RecyclerView rv = grid(ip, R.id.camera_images);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ip.findViewById(R.id.no_images_texts).getVisibility());
        choose(ip);
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ip).getNextStartedActivity());
    }

    // Rule: selection limit (unselect frees a slot, overlay shows/hides) and the three toasts.
    @Test
    public void selectionLimitAndToasts() throws Exception {
        // Modified times 1000 to 4000 put d at position 0, c at 1, b at 2 and a at 3.
        String[] f = images("a.jpg", "b.jpg", "c.jpg", "d.jpg");
        ImagePicker ip = imagePicker(3); // GridPuzzleLayout(3, 0)
        RecyclerView rv = grid(ip, R.id.camera_images);
        choose(ip);
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());
        tap(rv, 0);
        tap(rv, 1);
        assertEquals(View.VISIBLE, overlay(rv, 0));
        choose(ip);
        assertEquals("Please select more photos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ip).getNextStartedActivity());
        tap(rv, 2);
        tap(rv, 3);
        // Taps on 0, 1 and 2 filled the three slots, so this fourth tap on a is refused and its
        // overlay stays hidden.
        assertEquals("You cannot select more photos for this type of layout",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, overlay(rv, 3));
        // Tapping c again unselects it and frees a slot, so the next tap on a is accepted; the
        // pick order becomes d, b, a, which is f[3], f[1], f[0].
        tap(rv, 1);
        assertEquals(View.GONE, overlay(rv, 1));
        tap(rv, 3);
        assertEquals(View.VISIBLE, overlay(rv, 3));
        choose(ip);
        assertEquals(Arrays.asList(f[3], f[1], f[0]),
                shadowOf(ip).getNextStartedActivity().getStringArrayListExtra("photos_array"));
    }
}
