/*
 * Robolectric tests drive the cut-out screen AddTransparent and its erasing view Lienzo. The
 * helper cutOut sets a background in the editor, picks the given bitmap through the gallery
 * button, answers yes to the cut-out question and builds AddTransparent from the intent the editor
 * starts for a result, keeping the editor and that request in fields. Most tests then click the
 * screen's buttons and touch its Lienzo, and one hands the result back to the editor. strokeRules
 * instead builds a Lienzo over a bitmap and checks erasing and undo pixel by pixel.
 */
package com.pelmelix.fotomontaje;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelmelix.fotomontaje.util.AppConfig;
import com.pelmelix.fotomontaje.view.Lienzo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.pelmelix.fotomontaje.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cut-out screen, opened from the editor by answering yes to the cut-out question.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransparentTest {

    /**
     * Set by each call to cutOut; the first test uses both to hand AddTransparent's result back to
     * the editor under the request it was started with.
     */
    private EditarImagen editor;
    private ShadowActivity.IntentForResult open;

    private AddTransparent cutOut(Bitmap image) throws Exception {
        editor = launch().get();
        background(editor, 320, 470, Color.WHITE);
        pick(editor, editor.findViewById(R.id.btnAddImgGallery), file(image));
        answer(Dialog.BUTTON_POSITIVE);
        open = shadowOf(editor).getNextStartedActivityForResult();
        AddTransparent activity = Robolectric.buildActivity(AddTransparent.class, open.intent).setup().get();
        // The helper waits for contentLienzo to hold its one child, the Lienzo that lienzo()
        // reads.
        until(() -> ((ViewGroup) activity.findViewById(R.id.contentLienzo)).getChildCount() == 1);
        return activity;
    }

    /**
     * getChildAt gives null when contentLienzo is empty, which the recreation test relies on to
     * show the old screen never got a Lienzo.
     */
    private static Lienzo lienzo(Activity activity) {
        return (Lienzo) ((ViewGroup) activity.findViewById(R.id.contentLienzo)).getChildAt(0);
    }

    /**
     * A press and release at one point, with no move in between, is enough for Lienzo to erase
     * there, as strokeRules shows.
     */
    static void stroke(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void strokeThenOkAddsTheCutOutToTheEditor() throws Exception {
        AddTransparent activity = cutOut(bitmap(400, 40, Color.RED));
        // Scaled to the 320 pixel wide screen less padding_transparent.
        assertEquals(280, lienzo(activity).getBitmap().getWidth());
        // On entry the screen shows the ins_3 message, and AppConfig.getInstruccion1 then reads
        // false.
        assertEquals(activity.getString(R.string.ins_3), message());
        assertFalse(AppConfig.getInstruccion1(activity));

        activity.findViewById(R.id.btnPincel1).performClick();
        stroke(lienzo(activity), 20, 20);
        activity.findViewById(R.id.btnOk).performClick();
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Delivers the result to the editor as the answer to the same request, which is what puts
        // the cut-out into canvasImage.
        shadowOf(editor).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Bitmap added = image((ImageView) ((ViewGroup) editor.findViewById(R.id.canvasImage)).getChildAt(0));
        assertTrue(added.getWidth() < 240 && added.getWidth() > 200);
        assertEquals(40, added.getHeight());
        assertEquals(Color.TRANSPARENT, added.getPixel(0, 20));
        assertEquals(Color.RED, added.getPixel(added.getWidth() - 1, 20));
        // The bitmapTransparent directory is empty once the editor has taken the result, so the
        // exchange leaves no files in app storage.
        assertEquals(0, editor.getDir("bitmapTransparent", Context.MODE_PRIVATE).listFiles().length);
    }

    @Test
    public void backReopensTheDrawerAndCancelReturnsCanceled() throws Exception {
        AddTransparent activity = cutOut(bitmap(100, 40, Color.RED));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Choosing a brush closes the side drawer; back then reopens it instead of leaving the
        // screen, and only Cancel finishes.
        activity.findViewById(R.id.btnPincel2).performClick();
        settle(activity);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        activity.onBackPressed();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void undoRestoresTheStrokeAndRotateTurnsTheImage() throws Exception {
        Bitmap image = bitmap(100, 40, Color.RED);
        // Marks the top-left corner so the turn can be checked: afterwards that corner reads BLUE
        // at (99, 39) while (0, 0) is plain red.
        block(image, 0, 0, 10, 10);
        AddTransparent activity = cutOut(image);
        Lienzo lienzo = lienzo(activity);

        activity.findViewById(R.id.btnPincel3).performClick();
        stroke(lienzo, 20, 20);
        assertEquals(Color.TRANSPARENT, lienzo.getBitmap().getPixel(20, 20));
        // The turn maps (x, y) to (99 - x, 39 - y) on the 100 by 40 image, so the disc erased at
        // (20, 20) is now found at (79, 19).
        activity.findViewById(R.id.btnRotateBackground).performClick();
        assertEquals(Color.BLUE, lienzo.getBitmap().getPixel(99, 39));
        assertEquals(Color.RED, lienzo.getBitmap().getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, lienzo.getBitmap().getPixel(79, 19));

        // The first undo restores the disc at its turned place, so undo entries follow the
        // rotation; the turn is no undo entry itself, since the second undo finds nothing left.
        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(Color.RED, lienzo.getBitmap().getPixel(79, 19));
        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals("No se puede deshacer más.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningWhileTheImageLoadsLeavesTheOldScreenAlone() throws Exception {
        // The runnables in the list from hold() are run only after recreate, so the load begun for
        // the first instance ends after it was replaced and must fill only the new one.
        List<Runnable> held = hold();
        ActivityController<AddTransparent> controller = Robolectric.buildActivity(AddTransparent.class,
                new Intent().putExtra(AddTransparent.IMG_PATH, file(bitmap(400, 40, Color.RED)))).setup();
        AddTransparent old = controller.get();
        controller.recreate();
        held.forEach(Runnable::run);
        until(() -> lienzo(controller.get()) != null);
        assertNull(lienzo(old));
    }

    @Test
    public void strokeRules() {
        Bitmap bitmap = bitmap(250, 250, Color.RED);
        Lienzo lienzo = new Lienzo(RuntimeEnvironment.getApplication(), bitmap);

        // From the last erased point (0, 0 at first), both axes must move more than brush / 10.
        stroke(lienzo, 1, 40);
        // Here x moves only 1 from (0, 0), so nothing is erased even though y moves 40.
        assertEquals(0, transparent(bitmap));
        // The brush erases a disc: the upper edge is in, the lower edge is out.
        stroke(lienzo, 20, 40);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 30));
        assertEquals(Color.RED, bitmap.getPixel(20, 50));
        // (27, 47) lies about 9.9 from the centre and (28, 48) about 11.3, so the disc's edge
        // falls between them.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(27, 47));
        assertEquals(Color.RED, bitmap.getPixel(28, 48));
        lienzo.undo();
        assertEquals(0, transparent(bitmap));

        // Over 20000 pixels, a stroke is split into two undo entries.
        lienzo.setNumPincel(100);
        stroke(lienzo, 125, 125);
        // The first undo restores only the second entry, leaving the first 20000 erased pixels;
        // the second undo restores those.
        lienzo.undo();
        assertEquals(20000, transparent(bitmap));
        lienzo.undo();
        assertEquals(0, transparent(bitmap));

        // Only the last 5 strokes are kept.
        lienzo.setNumPincel(10);
        // Each of the six points is 30 pixels from the last on both axes, well past brush / 10 =
        // 1, so each one erases.
        for (int i = 1; i <= 6; i++) stroke(lienzo, 30 * i, 30 * i);
        for (int i = 0; i < 6; i++) lienzo.undo();
        // Six undos restore only the five newest strokes, so the first one at (30, 30) stays
        // erased.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(30, 30));
        assertEquals(Color.RED, bitmap.getPixel(60, 60));
    }

    /**
     * Counts pixels equal to Color.TRANSPARENT, reading the whole bitmap in one getPixels call
     * with the row stride set to its width.
     */
    private static int transparent(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels) if (pixel == Color.TRANSPARENT) count++;
        return count;
    }
}
