/*
 * Checks the rules that the editor's jobs rest on: ToolsImage's scaling, turning, mirroring and
 * cropping, and the range that ImageFloat's scale must stay inside. It also checks the permission
 * request codes that resume each action and the gallery lookup on a row with no path. The last two
 * run against the launched activity, with Device standing in for the gallery, the media store and
 * the permission grant.
 */
package com.pelmelix.fotomontaje;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelmelix.fotomontaje.model.ImageFloat;
import com.pelmelix.fotomontaje.util.ToolsImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.pelmelix.fotomontaje.Device.*;
import static com.pelmelix.fotomontaje.util.ToolsImage.scaledImage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that the editor's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {

    /**
     * Compares "w x h" strings, so a failure shows both sides at once.
     */
    private static void assertSize(int w, int h, Bitmap bitmap) {
        assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void scaledImageForms() throws Exception {
        // With 100 x 100 bounds, 50 x 40 is kept as is. 150 x 40 and 50 x 150 have only the
        // oversized side cut, so each side is held to its bound on its own. With one bound of 100,
        // 400 x 200 keeps its ratio at 100 x 50. A factor of 1.1 turns 200 x 100 into 220 x 110.
        assertSize(50, 40, scaledImage(file(bitmap(50, 40, Color.RED)), 100, 100));
        assertSize(100, 40, scaledImage(file(bitmap(150, 40, Color.RED)), 100, 100));
        assertSize(50, 100, scaledImage(file(bitmap(50, 150, Color.RED)), 100, 100));
        assertSize(100, 100, scaledImage(file(bitmap(300, 150, Color.RED)), 100, 100));
        assertSize(100, 50, scaledImage(file(bitmap(400, 200, Color.RED)), 100));
        assertSize(220, 110, scaledImage(bitmap(200, 100, Color.RED), 1.1f));
    }

    @Test
    public void rotateSwapsSidesAndMirrorFlips() {
        // A quarter turn swaps the sides, so 400 x 300 becomes 300 x 400. The mirror moves the red
        // pixel from (0, 0) to (3, 0) and keeps the size, so it flips left to right.
        assertSize(300, 400, ToolsImage.rotateImage(bitmap(400, 300, Color.RED), 90));
        Bitmap bitmap = bitmap(4, 2, Color.BLUE);
        bitmap.setPixel(0, 0, Color.RED);
        Bitmap mirror = ToolsImage.imgMirror(bitmap);
        assertSize(4, 2, mirror);
        assertEquals(Color.RED, mirror.getPixel(3, 0));
    }

    @Test
    public void optContentBitmapCropsToContentAndMaskClearsSpecks() {
        // The blue block covers x 10 to 29 and y 20 to 29, which is 20 x 10, and a lone red speck
        // sits at (50, 50). Without the mask the crop spans (10, 20) to (50, 50) inclusive, giving
        // 41 x 31. With the mask the speck is cleared and only the block is left. An
        // all-transparent bitmap comes back as the same object.
        Bitmap bitmap = bitmap(60, 60, Color.TRANSPARENT);
        block(bitmap, 10, 20, 30, 30);
        bitmap.setPixel(50, 50, Color.RED);

        assertSize(41, 31, ToolsImage.optContentBitmap(bitmap, false));
        assertSize(20, 10, ToolsImage.optContentBitmap(bitmap, true));
        Bitmap empty = bitmap(10, 10, Color.TRANSPARENT);
        assertSame(empty, ToolsImage.optContentBitmap(empty, false));
    }

    @Test
    public void imageFloatScaleStaysStrictlyBetweenBounds() {
        ImageFloat imageFloat = new ImageFloat(bitmap(10, 10, Color.RED));
        imageFloat.addScale(1.1f);
        imageFloat.addScale(0.2f);
        assertEquals(2.1f, imageFloat.getScale(), 0.0001);
        // A step that would take the scale out of range is dropped whole, not clamped. From 2.1,
        // adding -2.1 would reach zero, so the scale stays at 2.1. Adding -2.0 lands on 0.1, which
        // is kept.
        imageFloat.addScale(-2.1f);
        assertEquals(2.1f, imageFloat.getScale(), 0.0001);
        imageFloat.addScale(-2.0f);
        assertEquals(0.1f, imageFloat.getScale(), 0.0001);
    }

    @Test
    public void permissionRequestCodesResumeTheirAction() throws Exception {
        EditarImagen activity = launch().get();
        background(activity, 320, 470, Color.WHITE);
        // Revoked only after the background is in, so every click below must ask again instead of
        // acting at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The load dialog is closed by now, but its buttons are still found through its window and
        // still take clicks.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Object[][] cases = {
                {dialog.findViewById(R.id.dialog_btnGallery), 1, Intent.ACTION_PICK},
                {activity.findViewById(R.id.btnAddImgGallery), 4, Intent.ACTION_PICK},
                {dialog.findViewById(R.id.dialog_btnPhoto), 2, MediaStore.ACTION_IMAGE_CAPTURE},
                {activity.findViewById(R.id.btnAddPhoto), 5, MediaStore.ACTION_IMAGE_CAPTURE},
        };
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (Object[] c : cases) {
            ((View) c[0]).performClick();
            assertEquals(c[1], shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult((int) c[1], permission, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(c[2], started.intent.getAction());
            assertEquals(c[1], started.requestCode);
        }
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A refusal only shows the toast. A later grant with the same code still saves the
        // picture, inserts a media store row and shows the saved message.
        activity.onRequestPermissionsResult(104, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permiso_requerido), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(104, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(inserted);
        assertEquals(activity.getString(R.string.save_image_ok), message());
    }

    @Test
    public void galleryPathIsNullWhenTheRowHasNoData() throws Exception {
        Activity activity = launch().get();
        // With no path set, Device's provider answers with a row that has only an _id column, so
        // there is no DATA column for the lookup to read.
        galleryData = null;
        assertNull(ToolsImage.getPathOfIntent(activity, new Intent().setData(Uri.parse("content://gallery/1"))));
    }
}
