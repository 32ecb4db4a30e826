/*
 * Holds a bitmap with its scale and rotation angle, keeping the source bitmap apart from a target
 * bitmap that starts as the same object and can be replaced later.
 */
package com.pelmelix.fotomontaje.model;

import android.graphics.Bitmap;

public class ImageFloat {

    private float scale, angle;
    private Bitmap imgOriginal;
    private Bitmap imgTarget;

    public ImageFloat(Bitmap bitmap, float scale, float angle) {
        this.imgOriginal = bitmap;
        this.imgTarget = bitmap;
        this.scale = scale;
        this.angle = angle;
    }

    public ImageFloat(Bitmap bitmap) {
        this.imgOriginal = bitmap;
        this.imgTarget = bitmap;
        this.scale = 1;
        this.angle = 0;
    }

    public Bitmap getImgOriginal() {
        return imgOriginal;
    }
    public void setImgTarget(Bitmap imgTarget) {
        this.imgTarget = imgTarget;
    }
    /**
     * Applies the change only if the new scale stays strictly between 0.07 and 2.2; from 2.1,
     * adding 0.2 would give 2.3, so the scale stays 2.1.
     */
    public void addScale(float scale) {
        if(0.07f < this.scale + scale && this.scale + scale < 2.2f) {
            this.scale += scale;
        }
    }
    /**
     * The angle has no bounds and accumulates every increment.
     */
    public void addAngle(float angle) {
        this.angle += angle;
    }

    public Bitmap getImgTarget() {
        return imgTarget;
    }
    public float getScale() {
        return scale;
    }
    public float getAngle() {
        return angle;
    }

    public void setImgOriginal(Bitmap imgOriginal) {
        this.imgOriginal = imgOriginal;
    }
}
