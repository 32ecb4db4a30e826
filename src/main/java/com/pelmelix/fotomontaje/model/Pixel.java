package com.pelmelix.fotomontaje.model;

import android.graphics.Point;

/**
 * A pixel that a Lienzo stroke erased: its colour before the stroke and where it was, for undo.
 */
public class Pixel {

    private final int color;
    private final Point point;

    public Pixel(int color, Point point) {
        this.color = color;
        this.point = point;
    }

    public int getColor() {
        return color;
    }
    public Point getPoint() {
        return point;
    }
}
