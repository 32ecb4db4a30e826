/*
 * Carries a placed image's file path, position, scale and angle as an immutable Parcelable, so it
 * can be written to a Parcel and rebuilt with the same values.
 */
package com.pelmelix.fotomontaje.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageFloatTemp implements Parcelable {

    private final String path;
    private final float x, y, scale, angle;

    public ImageFloatTemp(String path, float x, float y, float scale, float angle) {
        this.path = path;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.angle = angle;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: path, x, y, scale, angle.
     * Changing one order without the other shifts every value.
     */
    public ImageFloatTemp(Parcel in) {
        this.path = in.readString();
        x = in.readFloat();
        y = in.readFloat();
        scale = in.readFloat();
        angle = in.readFloat();
    }

    /**
     * The framework uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new ImageFloatTemp(in);
        }

        public Object[] newArray(int size) {
            return new ImageFloatTemp[size];
        }
    };

    public String getPath() {
        return path;
    }

    public float getScale() {
        return scale;
    }

    public float getAngle() {
        return angle;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(path);
        parcel.writeFloat(x);
        parcel.writeFloat(y);
        parcel.writeFloat(scale);
        parcel.writeFloat(angle);

    }
}
