package com.pelmelix.fotomontaje;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part in the tests: the gallery, the camera, the permission grant, the
 * user's taps on dialogs, and waiting for the app's background work.
 */
final class Device {

    /** The row that the gallery's content provider returns: DATA is this path, or absent if null. */
    static String galleryData;
    /** The last row that the app inserted in the media store. */
    static ContentValues inserted;

    private Device() {
    }

    /** Starts the app from the launcher, with a gallery installed and storage permission granted. */
    @SuppressWarnings("unchecked")
    static ActivityController<EditarImagen> launch() throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        inserted = null;
        // A new process on a device: FileProvider keeps the roots of the last test's storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // As on a device, Pictures lies in the external storage root that the FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (ActivityController<EditarImagen>) StartApp.launch();
    }

    /** Taps the button and picks the image file at path in the gallery that it opens. */
    static void pick(Activity activity, View button, String path) {
        galleryData = path;
        button.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
    }

    /** Loads a background of w x h pixels, filled with color, from the load dialog's gallery button. */
    static Bitmap background(Activity activity, int w, int h, int color) throws IOException {
        return background(activity, bitmap(w, h, color));
    }

    static Bitmap background(Activity activity, Bitmap picture) throws IOException {
        pick(activity, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnGallery), file(picture));
        until(() -> image(activity.findViewById(R.id.imageMain)) != null);
        return image(activity.findViewById(R.id.imageMain));
    }

    /** Adds a floating image from the gallery, answering no to the cut-out question. */
    static ImageView floating(Activity activity, Bitmap bitmap) throws IOException {
        ViewGroup canvas = activity.findViewById(R.id.canvasImage);
        int count = canvas.getChildCount();
        pick(activity, activity.findViewById(R.id.btnAddImgGallery), file(bitmap));
        answer(Dialog.BUTTON_NEGATIVE);
        until(() -> canvas.getChildCount() > count);
        return (ImageView) canvas.getChildAt(count);
    }

    static Bitmap bitmap(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Paints a blue block from (left, top) to (right, bottom), exclusive. */
    static void block(Bitmap bitmap, int left, int top, int right, int bottom) {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
    }

    static String file(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("img", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static Bitmap image(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The message of the latest alert dialog. */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the latest alert dialog. */
    static void answer(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper and its clock until cond holds, while background tasks and requests go on. */
    static void until(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** From now on, the app's background tasks wait in the list until the test runs them. */
    static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets a drawer's slide run: it moves only while the window is drawn. */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** The gallery's and media store's content provider: one row for any query, and a row inserted. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{galleryData == null ? "_id" : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{galleryData == null ? 1 : galleryData});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
