package com.ralsalia.magiclock.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GrayUtil {
    /**
     * A filter that draws a picture with no saturation, in grayscale.
     */
    public static ColorFilter image2Gray() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }
}
