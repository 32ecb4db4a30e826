/*
 * An eraser view that shows a bitmap and turns the pixels under the finger transparent inside a
 * disc of radius numPincel. Each gesture saves the colour and position of every pixel it erases
 * into a stroke, and finished strokes are kept for undo, which writes the saved colours back. The
 * bitmap is edited in place, so it must be mutable, and getBitmap returns that same edited bitmap.
 * rotate turns the image half a turn and moves the saved points with it.
 */
package com.pelmelix.fotomontaje.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelmelix.fotomontaje.model.Pixel;
import com.pelmelix.fotomontaje.util.ToolsImage;

import java.util.ArrayList;
import java.util.List;

/**
 * View para dibujar y balorar los pinceles...
 */
public class Lienzo extends View {

    /**
     * Finished strokes, oldest first; addTrazo drops the oldest once five are stored.
     */
    private final List<List<Pixel>> trazos = new ArrayList<>();
    private List<Pixel> trazo;
    private Bitmap bitmap;
    private int numPincel;
    /**
     * Last point where erasing happened; both start at 0.
     */
    private int xm;
    private int ym;

    public Lienzo(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        numPincel = 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                trazo = new ArrayList<>();
                drawTransparent((int) event.getX(), (int) event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                drawTransparent((int) event.getX(), (int) event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that erased nothing is not stored as an undo step.
                if (trazo.size() < 1) {
                    break;
                }
                addTrazo();
                break;
        }
        return true;
    }

    // Pintamos de transparencia partes de la imagen...
    private void drawTransparent(int x, int y) {
        // A point erases only if it moved more than numPincel / 10 on both axes since the last
        // erase; with the default 10 that means at least 2 pixels on each axis.
        if (Math.abs(xm - x) > (numPincel / 10) && Math.abs(ym - y) > (numPincel / 10)) {
            for (int i = x - numPincel; i < x + numPincel; i++) {
                for (int j = y - numPincel; j < y + numPincel; j++) {
                    if (i >= 0 && i < bitmap.getWidth() && j >= 0 && j < bitmap.getHeight()) {
                        if ((Math.pow(i - x, 2) + Math.pow(j - y, 2)) <= Math.pow(numPincel, 2)) {
                            if (bitmap.getPixel(i, j) != Color.TRANSPARENT) {
                                // A stroke holds at most 20000 pixels; a longer one is closed as
                                // its own undo step and a new stroke is started.
                                if (trazo.size() < 20000) {
                                    trazo.add(new Pixel(bitmap.getPixel(i, j), new Point(i, j)));
                                } else {
                                    addTrazo();
                                    trazo = new ArrayList<>();
                                    trazo.add(new Pixel(bitmap.getPixel(i, j), new Point(i, j)));
                                }
                                bitmap.setPixel(i, j, Color.TRANSPARENT);
                            }
                        }
                    }
                }
            }
            xm = x;
            ym = y;
        }
    }

    private void addTrazo() {
        if (trazos.size() < 5) {
            trazos.add(trazo);
        } else {
            trazos.remove(0);
            trazos.add(trazo);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setNumPincel(int numPincel) {
        this.numPincel = numPincel;
    }

    public void undo() {
        if (trazos.size() > 0) {
            List<Pixel> listBackup = trazos.get(trazos.size() - 1);
            for (Pixel p : listBackup) {
                // Only the newest stroke is restored per call.
                if (p.getColor() != Color.TRANSPARENT) {
                    bitmap.setPixel(p.getPoint().x, p.getPoint().y, p.getColor());
                }
            }
            trazos.remove(trazos.size() - 1);
            invalidate();
        } else {
            Toast.makeText(getContext(), "No se puede deshacer más.", Toast.LENGTH_SHORT).show();
        }
    }

    public void rotate() {
        // A half turn keeps width and height, so a point maps to (w-1-x, h-1-y): in a 100x50
        // bitmap, (10, 5) becomes (89, 44).
        bitmap = ToolsImage.rotateImage(bitmap, 180);
        // The stored strokes turn with the image, so undo restores them where they now lie.
        for (List<Pixel> t : trazos)
            for (Pixel p : t)
                p.getPoint().set(bitmap.getWidth() - 1 - p.getPoint().x, bitmap.getHeight() - 1 - p.getPoint().y);
        invalidate();
    }
}
