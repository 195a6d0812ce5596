package com.library.pdf;

import android.graphics.Bitmap;

public class Utils {

    /**
     * True when nothing was drawn on the bitmap: every pixel is still fully transparent.
     */
    public static boolean isEmpty(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (pixel != 0) {
                return false;
            }
        }
        return true;
    }
}
