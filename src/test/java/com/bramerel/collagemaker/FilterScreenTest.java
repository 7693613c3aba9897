/*
 * Robolectric tests for the collage filter screen, run with native graphics so bitmaps hold real
 * pixels. Each test calls start(), which paints a 40x40 four-colour image, JPEG-encodes it and
 * hands the bytes to CollageFilterActivity as the "byte_array" extra, then returns the decoded
 * image as the reference. item() binds and returns a row of the filter RecyclerView, dialog() taps
 * the save icon and then one button of the dialog that appears, and assertGrey() checks that
 * strongly coloured source pixels came out near-grey and opaque. start() resets the shared fields
 * act and list, so it must run before item() or dialog().
 */
package com.bramerel.collagemaker;

import android.content.Intent;
import android.graphics.*;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bramerel.collagemaker.activity.CollageFilterActivity;
import com.collagemaker.filter.textonphotos.stickers.frames.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.*;

import static com.bramerel.collagemaker.HomeScreenTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterScreenTest {
    CollageFilterActivity act;
    RecyclerView list;

    // Job 14: preview, 18 named thumbnails, tap applies, Save asks then saves/scans/toasts/closes; Cancel stays.
    @Test
    public void filterScreenSavesTappedFilter() throws Exception {
        // The save folder under external storage; creating it first as a plain file leaves the
        // save with nowhere to write, which should produce the error toast.
        File dir = new File(Environment.getExternalStorageDirectory(), "Collage Maker");
        // A save that can't be written says so.
        assertTrue(dir.createNewFile());
        start();
        dialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("There was an error while saving this collage", ShadowToast.getTextOfLatestToast());
        // Swap the plain file for a real directory so the second activity's save can succeed.
        assertTrue(dir.delete());
        assertTrue(dir.mkdirs());
        // A fresh activity replaces the one from the failed save, and act and list now point at
        // it.
        Bitmap src = start();
        Bitmap shown = act.previewView.capture();
        assertEquals(src.getWidth(), shown.getWidth());
        // Pixel (10,10) lies in the red top-left quadrant, so a match shows the preview starts
        // unfiltered.
        assertEquals(src.getPixel(10, 10), shown.getPixel(10, 10));
        assertEquals(18, list.getAdapter().getItemCount());
        // A row as first shown already draws the collage through its own filter.
        assertGrey(drawn(item(11).findViewById(R.id.filter_preview)), src);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 18; i++)
            names.append(((TextView) item(i).findViewById(R.id.filter_name)).getText()).append(' ');
        assertEquals("NORMAL AMARO RISE HUDSON XPROII SIERRA LOMOFI EARLYBIRD SUTRO TOASTER BRANNAN "
                + "INKWELL WALDEN HEFE VALENCIA NASHVILLE 1977 LORDKELVIN ", names.toString());
        // Index 11 is the twelfth name in the list asserted above; tapping its preview must turn
        // the main preview grey.
        item(11).findViewById(R.id.filter_preview).performClick();
        assertGrey(act.previewView.capture(), src);

        dialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        // An empty folder after Cancel proves nothing was written.
        assertEquals(0, dir.list().length);

        dialog(AlertDialog.BUTTON_POSITIVE);
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("collage_\\d+\\.jpg"));
        byte[] jpg = java.nio.file.Files.readAllBytes(saved[0].toPath());
        // The saved file is decoded back from its bytes, so the grey check covers what was
        // actually written.
        assertGrey(BitmapFactory.decodeByteArray(jpg, 0, jpg.length), src);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The media-scan broadcast is expected to be the most recent one, sent after the file is
        // written.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
        assertEquals("Collage Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }

    // FilterFactory: each thumbnail's filter gives a distinct look on the same collage.
    @Test
    public void eighteenDistinctLooks() throws Exception {
        start();
        // Each look is keyed by its full pixel array as a string; identical outputs collapse into
        // one entry, so a size of 18 means every pair of filters differs.
        Set<String> looks = new HashSet<>();
        for (int i = 0; i < 18; i++) {
            item(i).findViewById(R.id.filter_preview).performClick();
            Bitmap b = act.previewView.capture();
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            looks.add(Arrays.toString(px));
        }
        assertEquals(18, looks.size());
    }

    private Bitmap start() {
        // Four 20x20 quadrants: q % 2 picks the column and q / 2 the row, so q = 3 fills
        // (20,20)-(40,40) in yellow.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(40, 180, 60), Color.rgb(50, 60, 200), Color.rgb(220, 200, 40)};
        Paint p = new Paint();
        for (int q = 0; q < 4; q++) {
            p.setColor(colours[q]);
            c.drawRect(q % 2 * 20, q / 2 * 20, q % 2 * 20 + 20, q / 2 * 20 + 20, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 70 is lossy, so the returned reference is decoded from these same bytes
        // rather than taken from b, and so matches what the activity decoded.
        b.compress(Bitmap.CompressFormat.JPEG, 70, out);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CollageFilterActivity.class)
                .putExtra("byte_array", out.toByteArray());
        act = Robolectric.buildActivity(CollageFilterActivity.class, i).setup().get();
        list = act.findViewById(R.id.collage_filter_view);
        // Drain the main looper so the list's rows and the preview are laid out before a test
        // reads them.
        idle();
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    private android.view.View item(int pos) {
        // A RecyclerView only holds view holders for bound rows, so scrolling there first keeps
        // findViewHolderForAdapterPosition from returning null for far positions.
        list.scrollToPosition(pos);
        idle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private void dialog(int button) {
        act.findViewById(R.id.save_icon).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void assertGrey(Bitmap b, Bitmap src) {
        // xy takes 10 and then 30, the centres of the red top-left and yellow bottom-right
        // quadrants; red (200,40,40) has spread 160 and yellow (220,200,40) 180, both above 50,
        // while the result must stay under 8.
        for (int xy = 10; xy < 40; xy += 20) {
            assertTrue(spread(src.getPixel(xy, xy)) > 50);
            assertTrue(spread(b.getPixel(xy, xy)) < 8);
            assertEquals(255, Color.alpha(b.getPixel(xy, xy)));
        }
    }

    private static Bitmap drawn(android.view.View v) {
        // Uses the view's laid-out size, so the row must already be measured, which item() ensures
        // by idling first.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static int spread(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // Largest channel minus smallest; for rgb(200,40,40) that is 200 - 40 = 160, and a true
        // grey gives 0.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }
}
