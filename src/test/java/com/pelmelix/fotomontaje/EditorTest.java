/*
 * Runs each editing job from the launched activity through its buttons, with Device playing the
 * gallery, the camera, the media store and the user's taps. Each test then checks the bitmaps
 * shown in the views, the ImageFloat kept in each floating view's tag, the requested orientation
 * and the saved files. Several tests recreate the activity in the middle of a job, or between
 * jobs, to check that the background, a pending camera photo and the floating images survive.
 * Device.launch resets the fake state before each start.
 */
package com.pelmelix.fotomontaje;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelmelix.fotomontaje.model.ImageFloat;
import com.pelmelix.fotomontaje.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.pelmelix.fotomontaje.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs, each run from the launcher activity through its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * A 600 x 300 picture is wider than tall, so it is fitted to the swapped 470 x 320 bounds. The
     * width is cut from 600 to 470, and the height of 300 already fits. The load dialog closes
     * once the picture is shown.
     */
    @Test
    public void backgroundFromGalleryScaledToDisplayAndWideLocksLandscape() throws Exception {
        EditarImagen activity = launch().get();
        Bitmap background = background(activity, 600, 300, Color.RED);

        // The landscape bounds of the 320 x 470 display, which has not turned yet.
        assertEquals(470, background.getWidth());
        assertEquals(300, background.getHeight());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void turningWhileTheBackgroundLoadsKeepsIt() throws Exception {
        // The background tasks wait in held, so the decoding has not started when the activity is
        // recreated. Running them afterwards must still put the picture in the new activity's
        // view, at the same width.
        List<Runnable> held = hold();
        ActivityController<EditarImagen> controller = launch();
        pick(controller.get(), ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnGallery), file(bitmap(600, 300, Color.RED)));
        controller.recreate();
        held.forEach(Runnable::run);
        until(() -> image(controller.get().findViewById(R.id.imageMain)) != null);
        assertEquals(470, image(controller.get().findViewById(R.id.imageMain)).getWidth());
    }

    @Test
    public void backgroundFromCameraReadsThePhotoFile() throws Exception {
        ActivityController<EditarImagen> controller = launch();
        EditarImagen activity = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnPhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // Writes the photo where the app asked the camera to put it. Pictures is created first,
        // since the external storage root that the FileProvider serves holds it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            bitmap(200, 300, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The app is recreated while the camera is in front.
        controller.recreate();
        // The result carries no intent, so the app has to find the photo from the output location
        // it kept across recreation. At 200 x 300 the photo fits the portrait bounds, keeps its
        // width and does not lock landscape.
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        until(() -> image(controller.get().findViewById(R.id.imageMain)) != null);

        Bitmap background = image(controller.get().findViewById(R.id.imageMain));
        assertEquals(200, background.getWidth());
        assertEquals(Color.GREEN, background.getPixel(100, 150));
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    /**
     * The 100 x 100 sticker is transparent apart from a block covering x 30 to 69 and y 40 to 59.
     * The floating image is therefore cropped to 40 x 20. The instructions dialog appears until
     * "not again" is tapped, which stores false in AppConfig, and the second add shows no new
     * dialog.
     */
    @Test
    public void floatingImageFromGalleryIsCroppedAndInstructionsShowUntilDeclined() throws Exception {
        EditarImagen activity = launch().get();
        background(activity, 320, 470, Color.WHITE);
        Bitmap sticker = bitmap(100, 100, Color.TRANSPARENT);
        block(sticker, 30, 40, 70, 60);

        ImageView floating = floating(activity, sticker);
        assertEquals(40, image(floating).getWidth());
        assertEquals(20, image(floating).getHeight());
        Dialog instructions = ShadowDialog.getLatestDialog();
        assertTrue(instructions.isShowing());
        instructions.findViewById(R.id.ins_btnNotIns).performClick();
        assertFalse(AppConfig.getInstruccion(activity));

        floating(activity, sticker);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void floatingImageSelectZoomRotateMirrorDragDelete() throws Exception {
        EditarImagen activity = launch().get();
        background(activity, 320, 470, Color.WHITE);
        Bitmap sticker = bitmap(40, 20, Color.BLUE);
        sticker.setPixel(0, 0, Color.RED);
        ImageView floating = floating(activity, sticker);
        View controls = activity.findViewById(R.id.control_image_float);
        ImageFloat state = (ImageFloat) floating.getTag();

        // Selecting a view shows the controls. The 40 x 20 bitmap sits in a view 4 pixels larger
        // in each dimension.
        floating.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(getMainLooper()).idle();
        assertEquals(44, floating.getWidth());
        assertEquals(24, floating.getHeight());
        Button delete = activity.findViewById(R.id.btnDeleteImageFloat);
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        // The delete label is measured after its text transformation and with its padding. The
        // button must be at least that wide, and its right edge must stay inside the window.
        float needed = delete.getPaint().measureText(delete.getTransformationMethod().getTransformation(delete.getText(), delete).toString())
                + delete.getTotalPaddingLeft() + delete.getTotalPaddingRight();
        assertTrue(delete.getWidth() >= needed);
        assertTrue(at[0] + Math.max(delete.getWidth(), needed) <= activity.getWindow().getDecorView().getWidth());
        // A tap on the empty canvas hides the controls, and the next tap on the view selects it
        // again.
        activity.findViewById(R.id.canvasImage).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        floating.performClick();

        // Twenty taps up leave the scale between 2.0 and 2.2, and thirty taps down leave it
        // between 0.07 and 0.2, so the range stops both runs. The bitmap's width follows 40 times
        // the scale to within one pixel of rounding. Nine taps up then bring the width back to
        // about 40.
        for (int i = 0; i < 20; i++) activity.findViewById(R.id.btnZoomMasImageFloat).performClick();
        assertTrue(state.getScale() > 2.0f && state.getScale() < 2.2f);
        for (int i = 0; i < 30; i++) activity.findViewById(R.id.btnZoomMenosImageFloat).performClick();
        assertTrue(state.getScale() > 0.07f && state.getScale() < 0.2f);
        assertEquals(Math.round(40 * state.getScale()), image(floating).getWidth(), 1);
        for (int i = 0; i < 9; i++) activity.findViewById(R.id.btnZoomMasImageFloat).performClick();

        activity.findViewById(R.id.btnRotateMas).performClick();
        assertEquals(90f, state.getAngle(), 0);
        // After the quarter turn the side of about 40 becomes the height.
        assertEquals(40, image(floating).getHeight());
        activity.findViewById(R.id.btnMirror).performClick();
        // The corner that was red in the source must end at (19, 39) of the turned bitmap after
        // the mirror.
        assertEquals(Color.RED, image(floating).getPixel(19, 39));

        // A long click starts a drag and hides the view. Dropping at (200, 150) after STARTED,
        // LOCATION and ENDED shows the view again, centred on that point.
        floating.performLongClick();
        assertEquals(View.INVISIBLE, floating.getVisibility());
        ViewGroup canvas = activity.findViewById(R.id.canvasImage);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            canvas.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(200).setY(150).build());
        }
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertEquals(200 - floating.getWidth() / 2, floating.getX(), 0);
        assertEquals(150 - floating.getHeight() / 2, floating.getY(), 0);

        floating.performClick();
        // Deleting the selected view empties the canvas and hides the controls, since nothing is
        // selected any more.
        activity.findViewById(R.id.btnDeleteImageFloat).performClick();
        assertEquals(0, canvas.getChildCount());
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void rotateBackground180() throws Exception {
        EditarImagen activity = launch().get();
        Bitmap picture = bitmap(200, 300, Color.RED);
        // The top half is red and the bottom half blue. After a half turn, blue must be at the top
        // and red at the bottom, with the width unchanged.
        block(picture, 0, 150, 200, 300);
        background(activity, picture);

        activity.findViewById(R.id.btnRotateBackground).performClick();
        Bitmap rotated = image(activity.findViewById(R.id.imageMain));
        assertEquals(200, rotated.getWidth());
        assertEquals(Color.BLUE, rotated.getPixel(100, 10));
        assertEquals(Color.RED, rotated.getPixel(100, 290));
    }

    @Test
    public void saveWritesDoubledJpegWithTheFloatingImage() throws Exception {
        EditarImagen activity = launch().get();
        background(activity, 320, 470, Color.WHITE);
        ImageView floating = floating(activity, bitmap(40, 20, Color.BLUE));

        activity.findViewById(R.id.btnSave).performClick();

        // Exactly one JPEG goes into Pictures/Fotomontaje, and its path is what the app inserted
        // into the media store.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fotomontaje").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(saved[0].getPath(), inserted.getAsString(MediaStore.MediaColumns.DATA));
        Bitmap montage = BitmapFactory.decodeFile(saved[0].getPath());
        // The 320 x 470 screen is saved at twice its size, 640 x 940.
        assertEquals(640, montage.getWidth());
        assertEquals(940, montage.getHeight());
        // The floating bitmap's centre, 20 and 10 pixels in from the view's corner, is doubled to
        // map screen points onto the saved image.
        int x = (int) (floating.getX() + 20) * 2, y = (int) (floating.getY() + 10) * 2;
        assertTrue(Color.blue(montage.getPixel(x, y)) > 200 && Color.red(montage.getPixel(x, y)) < 50);
        // The OR sets the low two bits of each colour channel, so any value from 252 to 255 passes
        // as white despite JPEG loss.
        assertEquals(Color.WHITE, montage.getPixel(10, 10) | 0x030303);
        assertEquals(activity.getString(R.string.save_image_ok), message());
    }

    @Test
    public void cancelEditExitBackAndMenu() throws Exception {
        EditarImagen activity = launch().get();
        background(activity, 320, 470, Color.WHITE);
        floating(activity, bitmap(40, 20, Color.BLUE));
        // Closes the instructions dialog, so the dialog taps below go to the cancel and exit
        // questions.
        ShadowDialog.getLatestDialog().dismiss();

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer only slides while the window is drawn, so settle runs the frames after each
        // tap on the menu button.
        activity.findViewById(R.id.btnMenu).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.findViewById(R.id.btnMenu).performClick();
        settle(activity);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        // Confirming cancel clears the background and the floating views, goes back to portrait,
        // and shows the load dialog again.
        activity.findViewById(R.id.btnCancel).performClick();
        answer(Dialog.BUTTON_POSITIVE);
        assertNull(image(activity.findViewById(R.id.imageMain)));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.canvasImage)).getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnGallery));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Declining exit keeps the activity open. Back with yes finishes it.
        activity.findViewById(R.id.btnExit).performClick();
        answer(Dialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsBackgroundAndFloatingImages() throws Exception {
        ActivityController<EditarImagen> controller = launch();
        background(controller.get(), 320, 470, Color.RED);
        ImageView floating = floating(controller.get(), bitmap(40, 20, Color.BLUE));
        // One tap up gives a scale of 1.1, and a quarter turn gives an angle of 90.
        floating.performClick();
        controller.get().findViewById(R.id.btnZoomMasImageFloat).performClick();
        controller.get().findViewById(R.id.btnRotateMas).performClick();
        float x = floating.getX(), y = floating.getY();

        controller.recreate();
        ViewGroup canvas = controller.get().findViewById(R.id.canvasImage);
        assertEquals(Color.RED, image(controller.get().findViewById(R.id.imageMain)).getPixel(5, 5));
        assertEquals(1, canvas.getChildCount());
        ImageView restored = (ImageView) canvas.getChildAt(0);
        assertEquals(x, restored.getX(), 0);
        assertEquals(y, restored.getY(), 0);
        assertEquals(1.1f, ((ImageFloat) restored.getTag()).getScale(), 0.001);
        assertEquals(90f, ((ImageFloat) restored.getTag()).getAngle(), 0);
        // The restored bitmap is 40 times 1.1, which is 44, turned onto the height. A further
        // quarter turn moves the 44 onto the width, so the restored angle is still acted on.
        assertEquals(44, image(restored).getHeight());
        restored.performClick();
        controller.get().findViewById(R.id.btnRotateMas).performClick();
        assertEquals(44, image(restored).getWidth());

        // A second start with no background, recreated, must bring back the load dialog.
        ActivityController<EditarImagen> empty = launch();
        empty.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnGallery));
    }
}
