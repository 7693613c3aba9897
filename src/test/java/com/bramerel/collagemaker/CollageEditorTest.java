/*
 * Robolectric tests that drive the collage editor screen end to end. Each test opens
 * CollageActivity with solid-colour photos in a two-piece layout. It then clicks buttons, sends
 * touches, broadcasts and activity results. It checks the outcome by drawing views into bitmaps
 * and reading pixels, toasts and started intents. The fields hold the controller, the activity,
 * its PuzzleView and the piece last reported as selected, which the listener set in open writes.
 */
package com.bramerel.collagemaker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SeekBar;

import com.bramerel.collagemaker.activity.CollageActivity;
import com.bramerel.collagemaker.activity.CollageFilterActivity;
import com.bramerel.collagemaker.sticker.StickerView;
import com.bramerel.collagemaker.stickers.StickerFragment;
import com.bramerel.collagemaker.text.TextStickerView;
import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.xiaopo.flying.puzzle.PuzzlePiece;
import com.xiaopo.flying.puzzle.PuzzleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageEditorTest {
    private ActivityController<CollageActivity> ctl;
    private CollageActivity a;
    private PuzzleView cv;
    /**
     * A one-element array, so the lambda in open can store the last piece the listener reported.
     */
    private final PuzzlePiece[] sel = new PuzzlePiece[1];

    @Before
    public void setUp() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(image("red", Color.RED));
        photos.add(image("blue", Color.BLUE));
        open(photos);
    }

    // Opens the editor on a two-piece layout with these photos.
    private void open(ArrayList<String> photos) {
        // tapPiece and piece assume the two pieces are the left and right halves of the view, as
        // GridPuzzleLayout gives for two pieces in theme 0.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putExtra("type", 1).putExtra("piece_size", 2).putExtra("theme_id", 0)
                .putStringArrayListExtra("photos_array", photos);
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // the work it posted.
        a = (ctl = Robolectric.buildActivity(CollageActivity.class, i)).setup().get();
        idle();
        cv = a.findViewById(R.id.collage_view);
        // The listener is set after setup, so only selections made by the test itself are
        // recorded.
        cv.setOnPieceSelectedListener((p, pos) -> sel[0] = p);
    }

    private static String image(String name, int color) throws Exception {
        // A 100 by 100 PNG of one colour. Writing the same name again overwrites the file, which
        // collageFilledAndSelectedPieceEdited does with "green".
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(Environment.getExternalStorageDirectory(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private static void idle() {
        // Advances the main looper by one second of simulated time, running posted work and short
        // animations due within it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // The event goes through dispatchTouchEvent, so interception and child handling run as
        // they would for a real finger.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tapPiece(int i) {
        // Taps the centre of piece i: on a 400 by 300 view, piece 0 is at (100, 150) and piece 1
        // at (300, 150).
        float x = cv.getWidth() * (i + 0.5f) / 2, y = cv.getHeight() / 2f;
        touch(cv, MotionEvent.ACTION_DOWN, x, y);
        touch(cv, MotionEvent.ACTION_UP, x, y);
    }

    private int pixel(View v, int x, int y) {
        // Draws the whole view, background and children included, into a fresh bitmap and reads
        // one pixel.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private int piece(int i) {
        // The same centres in integer maths: width times (2i+1) over 4, giving 100 or 300 on a
        // 400-wide view.
        return pixel(cv, cv.getWidth() * (2 * i + 1) / 4, cv.getHeight() / 2);
    }

    private int bg(int id) {
        // The cast requires a ColorDrawable background. The panel tests compare it with grey and
        // colorPrimary.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    // Moves a text box from its random spot to a fixed one and lays it out again.
    private static void placeText(View t, int left, int top) {
        // The cast relies on TextStickerView carrying margin layout params from construction.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) t.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        t.requestLayout();
        idle();
    }

    private int vis(int id) {
        return a.findViewById(id).getVisibility();
    }

    private static View find(View v, Class<?> c) {
        // A depth-first search that returns the first view in child order that is an instance of
        // c, or null if there is none.
        if (c.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    private int pickColour(int i) {
        // The colour dialog is found under the tag "dialog" in the framework fragment manager,
        // while the sticker dialog uses the support one.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        ((GridLayout) find(f.getDialog().getWindow().getDecorView(), GridLayout.class)).getChildAt(i).performClick();
        idle();
        // Returns the entry at the same index of colors_array, which callers expect the picked
        // colour to equal.
        return a.getResources().getIntArray(R.array.colors_array)[i];
    }

    private static boolean near(int c, int d) {
        // A channel difference sum under 40 allows for JPEG rounding: (255, 0, 0) and (250, 10, 5)
        // differ by 20 and count as near. Alpha is ignored.
        return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d))
                + Math.abs(Color.blue(c) - Color.blue(d)) < 40;
    }

    // Job 8: layout filled with the photos; replace, rotate, flip the selected piece
    @Test
    public void collageFilledAndSelectedPieceEdited() throws Exception {
        assertEquals(Color.RED, piece(0));
        assertEquals(Color.BLUE, piece(1));
        tapPiece(0);
        // A cancelled pick keeps the red photo, and an accepted one puts the green file into piece
        // 0.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            click(R.id.change_image_button);
            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            // The pick is a chooser wrapping a GET_CONTENT request for any image, under request
            // code 15.
            assertEquals(15, r.requestCode);
            Intent pick = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(a).receiveResult(r.intent, result,
                    new Intent().setData(Uri.fromFile(new File(image("green", Color.GREEN)))));
            assertEquals(result == Activity.RESULT_OK ? Color.GREEN : Color.RED, piece(0));
        }
        // A replacement that can't be opened leaves the piece as it was.
        click(R.id.change_image_button);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/missing.png"))));
        assertEquals(Color.GREEN, piece(0));
        assertEquals(Color.BLUE, piece(1));
        // Rotate turns the selected piece by 90 degrees, and each flip sets its own flag on the
        // piece.
        click(R.id.rotate_image_button);
        assertEquals(90f, sel[0].getRotation(), 0);
        click(R.id.flip_horizontal_image_button);
        assertTrue(sel[0].isFlippedHorizontally());
        click(R.id.flip_vertical_image_button);
        assertTrue(sel[0].isFlippedVertically());
        // A photo that can't be opened adds no empty piece; the others fill the layout.
        ArrayList<String> photos = new ArrayList<>();
        // The unreadable first path is skipped, so the blue photo fills the left piece.
        photos.add("/missing.png");
        photos.add(image("blue", Color.BLUE));
        open(photos);
        assertEquals(Color.BLUE, piece(0));
    }

    // Rule: rotate/flip/replace act only on a selected piece, else the toasts
    @Test
    public void actionsWithoutSelectionOnlyToast() {
        // The first tap selects piece 1 and records it in p. The second tap on the same piece
        // leaves nothing selected, which the toasts below confirm.
        tapPiece(1);
        PuzzlePiece p = sel[0];
        tapPiece(1);
        int[] ids = {R.id.change_image_button, R.id.rotate_image_button,
                R.id.flip_horizontal_image_button, R.id.flip_vertical_image_button};
        String[] words = {"replace", "rotate", "flip", "flip"};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            // Each click adds exactly one toast, so the count reaches i + 1.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("Please select the image to " + words[i], ShadowToast.getTextOfLatestToast());
        }
        // No activity started, so the replace button opened no picker.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0f, p.getRotation(), 0);
        assertFalse(p.isFlippedHorizontally() || p.isFlippedVertically());
        assertEquals(Color.BLUE, piece(1));
    }

    // Job 9: border colour from the picker, round corners from the degree bar
    @Test
    public void borderColourAndRoundCorners() {
        click(R.id.collage_edit_bar_button);
        click(R.id.border_color_image_button);
        int colour = pickColour(8);
        assertEquals(colour, ((ColorDrawable) cv.getBackground()).getColor());
        // Before rounding, pixel (14, 14) near the top-left corner shows the red photo. At
        // progress 45 that corner is cut away and the border colour behind it shows.
        assertEquals(Color.RED, pixel(cv, 14, 14));
        click(R.id.round_corner_image_button);
        assertEquals(View.VISIBLE, vis(R.id.round_corner_measure_seekbar));
        ((SeekBar) a.findViewById(R.id.round_corner_measure_seekbar)).setProgress(45);
        assertEquals(colour, pixel(cv, 14, 14));
        assertEquals(Color.RED, piece(0));
    }

    // Job 10: sticker category -> sticker dialog -> broadcast adds a sticker; move and remove it
    @Test
    public void stickerAddedMovedRemoved() {
        ctl.pause().resume(); // as when the filter screen closes: one tap still adds one sticker
        click(R.id.stickers_button);
        RecyclerView bar = a.findViewById(R.id.stickers_category_view);
        // The bar shows ten categories, matching the ten names stickerIds knows, and position 1 is
        // "Cat".
        assertEquals(10, bar.getAdapter().getItemCount());
        bar.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_tab).performClick();
        idle();
        StickerFragment f = (StickerFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        assertEquals("Cat", f.getArguments().getString("sticker_category"));
        ((RecyclerView) f.getView()).getChildAt(0).findViewById(R.id.sticker_tab).performClick();
        idle();
        // The sticker tap sends this broadcast with the drawable id under sticker_url. The
        // activity adds the sticker when it receives it and closes the dialog.
        Intent b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("sticker_broadcast", b.getAction());
        assertEquals(R.drawable.cat_1, b.getIntExtra("sticker_url", 0));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
        assertEquals(1, a.stickers.size());
        StickerView s = (StickerView) a.stickers.get(0);
        assertSame(a.findViewById(R.id.collage_layout), s.getParent());
        float x = s.getX(), y = s.getY();
        // Down at (10, 10) and then a move to (40, 50) shift the sticker by the raw difference: 30
        // right and 40 down.
        touch(s, MotionEvent.ACTION_DOWN, 10, 10);
        touch(s, MotionEvent.ACTION_MOVE, 40, 50);
        assertEquals(x + 30, s.getX(), 0.01);
        assertEquals(y + 40, s.getY(), 0.01);
        // Child 1 is the remove button, added after the image.
        s.getChildAt(1).performClick();
        assertNull(s.getParent());
    }

    // Job 11: frames bar of 52; a tap lays that frame over the collage
    @Test
    public void frameLaidOverCollage() throws Exception {
        click(R.id.frames_button);
        RecyclerView bar = a.findViewById(R.id.collage_frame_view);
        assertEquals(52, bar.getAdapter().getItemCount());
        bar.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frame_tab).performClick();
        // The frame loads off the main thread, so this polls up to 100 times with 50 ms sleeps,
        // about five seconds, until a drawable is set.
        for (int n = 0; n < 100 && a.frameImage.getDrawable() == null; n++) {
            idle();
            Thread.sleep(50);
        }
        Bitmap shown = ((BitmapDrawable) a.frameImage.getDrawable()).getBitmap();
        // Position 2 must show frame_3, compared pixel by pixel with the decoded resource.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.frame_3)));
    }

    // Job 12: text boxes; the selected one takes the colour and size
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // reveal animations end only in LEGACY mode
    public void selectedTextTakesColourAndSize() {
        click(R.id.text_button);
        click(R.id.text_button);
        assertEquals(2, a.texts.size());
        TextStickerView t = (TextStickerView) a.texts.get(1);
        placeText(t, 0, 0); // the random spot may squeeze it off the small test screen
        // Child 0 of each box is its EditText, and child 1 is its edit button.
        EditText et = (EditText) t.getChildAt(0), other = (EditText) ((ViewGroup) a.texts.get(0)).getChildAt(0);
        assertSame(a.findViewById(R.id.collage_layout), t.getParent());
        int before = other.getCurrentTextColor();
        float size = other.getTextSize();
        // Clicking t's edit button makes t the selected box. The colour and size below must reach
        // it alone.
        t.getChildAt(1).performClick();
        idle();
        assertTrue(et.hasFocus());
        assertEquals(View.VISIBLE, vis(R.id.text_edit_bar));
        assertEquals(a.getResources().getColor(R.color.grey), bg(R.id.text_button));
        click(R.id.text_color_button);
        int colour = pickColour(2);
        assertEquals(colour, et.getCurrentTextColor());
        click(R.id.text_size_button);
        assertEquals(View.VISIBLE, vis(R.id.text_size_bar));
        assertEquals(View.GONE, vis(R.id.text_edit_bar));
        ((SeekBar) a.findViewById(R.id.text_size_seekbar)).setProgress(40);
        // The seek bar's value is a size in sp: progress 40 becomes 40 times scaledDensity pixels.
        assertEquals(40 * a.getResources().getDisplayMetrics().scaledDensity, et.getTextSize(), 0.01);
        // The first box keeps the colour and size it had before.
        assertEquals(before, other.getCurrentTextColor());
        assertEquals(size, other.getTextSize(), 0.01);
    }

    // Job 13: next clears the selection, captures without controls, opens the filter screen with JPEG bytes
    @Test
    public void nextCapturesCollageWithoutControls() {
        // The broadcast adds a sticker directly, without the category and sticker dialogs.
        a.sendBroadcast(new Intent("sticker_broadcast").putExtra("sticker_url", R.drawable.cat_1));
        click(R.id.text_button);
        TextStickerView t = (TextStickerView) a.texts.get(0);
        placeText(t, 160, 0);
        StickerView s = (StickerView) a.stickers.get(0);
        // The sticker's remove button and the text's edit button: their spots must look white in
        // the capture and not white on the live layout afterwards.
        View[] controls = {s.getChildAt(1), t.getChildAt(1)};
        tapPiece(0);
        click(R.id.next_button);
        assertFalse(cv.getSelectedPiece());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CollageFilterActivity.class.getName(), next.getComponent().getClassName());
        byte[] jpeg = next.getByteArrayExtra("byte_array");
        // JPEG data starts with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // (80, 230) must fall on the red left piece in the capture.
        assertTrue(near(Color.RED, shot.getPixel(80, 230)));
        View layout = a.findViewById(R.id.collage_layout);
        int[] base = new int[2], at = new int[2];
        layout.getLocationInWindow(base);
        for (View c : controls) {
            c.getLocationInWindow(at);
            // Four pixels into each button, converted to coordinates relative to collage_layout,
            // which the capture's pixels are expected to match.
            int x = at[0] - base[0] + 4, y = at[1] - base[1] + 4;
            assertFalse(near(Color.WHITE, pixel(layout, x, y)));
            assertTrue(near(Color.WHITE, shot.getPixel(x, y)));
        }
        // Building the filter screen from this intent checks that it starts on the captured bytes
        // without throwing.
        Robolectric.buildActivity(CollageFilterActivity.class, next).setup();
    }

    // Rule: opening a panel closes the others and greys its button; a second tap closes it
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void panelsToggleExclusively() {
        int grey = a.getResources().getColor(R.color.grey), primary = a.getResources().getColor(R.color.colorPrimary);
        int[][] panels = {{R.id.collage_edit_bar_button, R.id.collage_edit_bar},
                {R.id.stickers_button, R.id.sticker_tab}, {R.id.frames_button, R.id.frames_tab}};
        for (int[] open : panels) {
            click(open[0]);
            for (int[] p : panels) {
                // Only the opened panel is visible, and only its button is grey. Each other panel
                // is gone and its button is primary again.
                assertEquals(p == open ? View.VISIBLE : View.GONE, vis(p[1]));
                assertEquals(p == open ? grey : primary, bg(p[0]));
            }
        }
        // A second tap on the open panel's button closes it and restores the primary colour.
        click(R.id.frames_button);
        assertEquals(View.GONE, vis(R.id.frames_tab));
        assertEquals(primary, bg(R.id.frames_button));
        click(R.id.collage_edit_bar_button);
        // Round corner swaps the edit bar for its seek bar, and a second tap hides the seek bar.
        click(R.id.round_corner_image_button);
        assertEquals(View.GONE, vis(R.id.collage_edit_bar));
        assertEquals(View.VISIBLE, vis(R.id.round_corner_measure_seekbar));
        click(R.id.round_corner_image_button);
        assertEquals(View.GONE, vis(R.id.round_corner_measure_seekbar));
    }
}
