/*
 * Static helpers that read, resize, rotate, mirror, crop and save bitmaps for the rest of the app.
 * getPathOfIntent turns a gallery pick into a file path, and the file-based scaledImage overloads
 * take such paths: they read only the image size first, then decode a subsampled copy. The
 * Bitmap-based helpers build their results with Matrix transforms, createBitmap or
 * createScaledBitmap, while clearPointMask edits its input in place. saveBitmapTemp,
 * loadBitmapTemp and deleteBitmatTemp share a private app folder for intermediate images, and
 * saveCanvas flattens a main image with its overlaid stickers into a JPEG under the public
 * Pictures folder.
 */
package com.pelmelix.fotomontaje.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.pelmelix.fotomontaje.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/* Clase encargada de gestionar imagenes en toda la app;
 *     - Escalar, Rotar, espejar y guardar */

public class ToolsImage {

    /**
     * Public step sizes for callers: a scale change of one tenth and a rotation of 90 degrees,
     * which is a quarter turn in the degrees that rotateImage takes.
     */
    public static final float INCREMENT_SCALE = 0.1f;
    public static final float DECREMENT_SCALE = -0.1f;
    public static final float INCREMENT_ANGLE = 90;

    // Devuelve la path de la imagen de la parta que hemos seleciconado de nuestra galería
    public static String getPathOfIntent(Context context, Intent data) {
        Uri uri = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // Any failure here ends in the catch and the method returns null, including a null
            // cursor, a missing DATA column or an empty result, which makes getString throw; the
            // finally block closes the cursor on every path.
            cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Devuelve un true si el fichero no es alto, false si es alto
    public static boolean isLanscape(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated; a square image gives false
        // because the width must be strictly greater.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > options.outHeight;
    }

    public static Bitmap scaledImage(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;              // Solo decodificamos los bounds
        BitmapFactory.decodeFile(path, options);
        // Integer division picks the smaller whole ratio: a 4000x3000 file with 1000x1000 limits
        // gives min(4, 3) = 3, which the decoder rounds down to a sample size of 2; a zero limit
        // throws ArithmeticException.
        int scale = Math.min(options.outWidth / maxWidth, options.outHeight / maxHeight);
        options.inJustDecodeBounds = false;              // Decodificamos los pixels
        options.inSampleSize = scale;
        options.inMutable = true;

        Log.d("traza", "escala:" + scale);
        // The branches compare the file's own size, not the decoded one: 1200x800 with 1000x1000
        // limits gives scale 0, decoded at full size and stretched to 1000x800. When both sides
        // reach the limits, or a side exactly equals its limit, the last branch stretches to
        // exactly maxWidth x maxHeight without keeping the aspect ratio.
        if (options.outWidth < maxWidth && options.outHeight < maxHeight) {
            return BitmapFactory.decodeFile(path, options);
        } else if (options.outWidth > maxWidth && options.outHeight < maxHeight) {
            return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, options), maxWidth, options.outHeight, false);
        } else if (options.outWidth < maxWidth && options.outHeight > maxHeight) {
            return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, options), options.outWidth, maxHeight, false);
        }
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight, false);
    }

    // Escala una imagen leida del dispositivo
    public static Bitmap scaledImage(String path, int maxSizeDimension) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;              // Solo decodificamos los bounds
        BitmapFactory.decodeFile(path, options);
        // The larger ratio keeps both sides near or under the limit: 4000x3000 with 1000 gives
        // max(4, 3) = 4 and a 1000x750 bitmap. Only subsampling is used, so 3000x2000 gives 3,
        // which is rounded down to 2, and a 1500x1000 bitmap.
        int scale = Math.max(options.outWidth / maxSizeDimension, options.outHeight / maxSizeDimension);

        options.inJustDecodeBounds = false;              // Decodificamos los pixels
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    // Redefinimos las dimensiones de una imagen
    public static Bitmap scaledImage(Bitmap imageInit, int maxWidth, int maxHeight) {
        // Stretches to exactly the given size with filtering off, so the aspect ratio can change
        // and enlarged images look blocky.
        return Bitmap.createScaledBitmap(imageInit, maxWidth, maxHeight, false);
    }

    // Reescalamos la imagen
    public static Bitmap scaledImage(Bitmap imageInit, float scale) {
        Matrix matrix = new Matrix();
        // The same factor on both axes keeps the aspect ratio: 0.5 turns 800x600 into 400x300.
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(imageInit, 0, 0, imageInit.getWidth(), imageInit.getHeight(), matrix, false);
    }

    // Rotamos la imagen
    public static Bitmap rotateImage(Bitmap imageInit, float angle) {
        Matrix m = new Matrix();
        // createBitmap sizes the result to the bounding box of the rotated rectangle, so 90
        // degrees swaps width and height; filtering is on to smooth angles that aren't multiples
        // of 90.
        m.postRotate(angle, imageInit.getWidth() / 2, imageInit.getHeight() / 2);
        return Bitmap.createBitmap(imageInit, 0, 0, imageInit.getWidth(), imageInit.getHeight(), m, true);
    }

    /*
        Guardar en la memoria externa
     */
    public static String saveCanvas(Context context, ImageView mainImage, List<ImageView> stickerList, String idTelf) {
        Bitmap background = Bitmap.createBitmap(((BitmapDrawable) mainImage.getDrawable()).getBitmap());
        // The mutable ARGB_8888 copy is what the Canvas draws on, so the bitmap shown in mainImage
        // is left unchanged; both the main drawable and each sticker drawable must be
        // BitmapDrawable or the cast throws.
        Bitmap mutableBitmap = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);  // Creamos un canvas sobre la imagen para sobreponer las demás imágenes

        for (ImageView iv : stickerList) {
            Bitmap sticker = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            // Stickers are placed at their view coordinates relative to their parent, used as
            // bitmap pixels, and drawn in list order so later ones cover earlier ones.
            canvas.drawBitmap(sticker, iv.getX(), iv.getY(), null);
        }
        int scale = 1;
        // Only the id "phone" doubles both sides before encoding, so 720x1280 becomes 1440x2560; a
        // null id throws here, before the try block.
        if (idTelf.equals("phone")) {
            scale = 2;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap bitmapScale = Bitmap.createScaledBitmap(mutableBitmap, mutableBitmap.getWidth() * scale, mutableBitmap.getHeight() * scale, false);
        // The whole JPEG, at quality 100, is built in memory before any file is opened.
        bitmapScale.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        Calendar now = Calendar.getInstance();
        // The file name is the current time in milliseconds, and the same instant is stored as
        // DATE_TAKEN.
        String namePart = now.getTimeInMillis() + ".jpg";

        // Files go to a subfolder of the public Pictures directory named after the app; the result
        // of mkdirs is not checked, so a folder that can't be made shows up as an exception when
        // the stream opens.
        File saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        saveFile.mkdirs();
        File destination = new File(saveFile, namePart);

        try {
            OutputStream output = new FileOutputStream(destination);
            try {
                output.write(bytes.toByteArray());
            } finally {
                output.close();
            }

            // Registering the file with MediaStore, with its path in DATA, lets gallery apps list
            // it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, now.getTimeInMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, destination.getPath());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.d("traza", "foto guardada");
            // The folder path is returned rather than the file path, and any exception while
            // writing or inserting gives null.
            return saveFile.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
         Crear una imagen espejada
    */
    public static Bitmap imgMirror(Bitmap imageInit) {
        Matrix m = new Matrix();
        // preScale(-1, 1) flips horizontally; createBitmap moves the mirrored rectangle back to
        // the origin, so the size stays the same.
        m.preScale(-1, 1);
        return Bitmap.createBitmap(imageInit, 0, 0, imageInit.getWidth(), imageInit.getHeight(), m, false);
    }

    public static String saveBitmapTemp(Context context, Bitmap bitmapImage, String folder, String nameImage) {
        // getDir creates the folder if needed inside app-private storage.
        File directory = context.getDir(folder, Context.MODE_PRIVATE);
        // The same folder and nameImage overwrite the earlier file.
        File mypath = new File(directory, nameImage + ".jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // The bytes are PNG despite the .jpg name, which keeps transparency; loadBitmapTemp
            // decodes by content, so it reads them back.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
        // The absolute path is returned whether or not the write succeeded.
        return mypath.getAbsolutePath();
    }

    public static Bitmap loadBitmapTemp(String filename) {
        Bitmap bitmap = null;
        try {
            File filePath = new File(filename);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A mutable bitmap lets callers change pixels with setPixel, as clearPointMask does.
            options.inMutable = true;
            FileInputStream fi = new FileInputStream(filePath);
            // A missing file ends in the IOException catch and the method returns null; data that
            // can't be decoded also yields null.
            bitmap = BitmapFactory.decodeStream(fi, null, options);
            fi.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Borrado de los ficheros temporales..
    public static void deleteBitmatTemp(Context context, String folder) {
        // Only the folder's direct entries are deleted; a failure is only logged.
        File directory = context.getDir(folder, Context.MODE_PRIVATE);
        Log.d("traza", folder + " " + directory.listFiles().length);
        if (directory != null) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.delete()) {
                    Log.d("traza", "delete ok");
                } else {
                    Log.d("traza", "delete fail");
                }
            }
        }
    }

    /**
     * Crops to the bounding box of pixels whose value isn't Color.TRANSPARENT, after
     * clearPointMask has removed isolated specks from the input itself when isMask is true; a null
     * isMask throws on unboxing.
     */
    public static Bitmap optContentBitmap(Bitmap bitmapInit, Boolean isMask) {
        if (isMask) {
            bitmapInit = clearPointMask(bitmapInit);
        }

        // Each limit starts at the opposite extreme so that the first content pixel replaces it.
        int left = bitmapInit.getWidth() - 1; // Valor mayor sin pasarnos
        int top = bitmapInit.getHeight() - 1;
        int right = 0;
        int bottom = 0;

        // Each pixel is read with getPixel, so the cost grows with width times height.
        for (int y = 0; y < bitmapInit.getHeight(); y++) {
            for (int x = 0; x < bitmapInit.getWidth(); x++) {
                if (bitmapInit.getPixel(x, y) != Color.TRANSPARENT) {
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }

                    if (y < top) {
                        top = y;
                    } else if (y > bottom) {
                        bottom = y;
                    }
                }
            }
        }
        // A crop is made only when content spans more than one column and more than one row:
        // content from x 10 to 50 and y 20 to 80 gives a 41x61 bitmap at (10, 20). A fully
        // transparent bitmap keeps left above right and comes back as it was.
        if (right > left && bottom > top) {
            return Bitmap.createBitmap(bitmapInit, left, top, right - left + 1, bottom - top + 1);
        } else {
            return bitmapInit;
        }
    }

    // Si nos llega una mascara binaria con puntillos eliminemoslos
    private static Bitmap clearPointMask(Bitmap bitmapData) {
        // A tolerance of 2 gives a 5x5 window around each pixel, clipped at the edges, so
        // numPixels is 25 inside and 9 in a corner.
        int w = 2; //Tolerancia de entornos de pixel
        float contPixelNegros;
        int numPixels;

        // The bitmap is changed in place and must be mutable, and pixels cleared earlier count as
        // empty in later windows.
        for (int y = 0; y < bitmapData.getHeight(); y++) {
            for (int x = 0; x < bitmapData.getWidth(); x++) {
                if (bitmapData.getPixel(x, y) != Color.TRANSPARENT) {
                    contPixelNegros = 0;
                    numPixels = 0;
                    for (int i = y - w; i <= y + w; i++) {
                        for (int j = x - w; j <= x + w; j++) {
                            if (j >= 0 && j < bitmapData.getWidth() && i >= 0
                                    && i < bitmapData.getHeight()) {
                                if (bitmapData.getPixel(j, i) == Color.TRANSPARENT) {
                                    contPixelNegros++;
                                }
                                numPixels++;
                            }
                        }
                    }
                    // The centre pixel is never transparent here, so a pixel is cleared when more
                    // than half of its window is transparent, e.g. 13 of 25 inside or 5 of 9 in a
                    // corner; float division keeps the fraction.
                    if (contPixelNegros / numPixels > 0.5f) {
                        bitmapData.setPixel(x, y, Color.TRANSPARENT);
                    }
                }
            }
        }
        return bitmapData;
    }
}
