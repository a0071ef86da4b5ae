/*
 * Scales a bitmap to exactly the given width and height with filtering, without keeping its aspect
 * ratio.
 */
package com.briletro.print.utils;

import android.graphics.Bitmap;

/**
 * 位图工具
 */
public class BitmapUtils {

    /**
     * 缩放到 width x height
     */
    public static Bitmap reSize(Bitmap bmp, int width, int height) {
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }
}
