/*
 * Converts bitmaps into GS v 0 raster print data, using a luminance threshold that CanvasUtils and
 * the NV bitmap download also use.
 */
package com.briletro.print.utils;

import android.graphics.Bitmap;

/**
 * 位图转打印指令
 */
public class PrintImageUtils {

    /**
     * 转为 GS v 0 光栅位图指令：每行补齐到整字节，1 为黑点，每字节高位在左
     *
     * @param bmp 图片(灰度低于 128 的像素打印为黑点)
     * @return 完整指令
     */
    public static byte[] parseBmpToByte(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int xBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        // Eight header bytes plus xBytes per row: a 16x3 bitmap gives 8 + 2*3 = 14 bytes.
        byte[] cmd = new byte[8 + xBytes * height];
        cmd[0] = 0x1D;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = 0x00;
        cmd[4] = (byte) (xBytes % 256);
        cmd[5] = (byte) (xBytes / 256);
        cmd[6] = (byte) (height % 256);
        cmd[7] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isBlack(pixels[y * width + x])) {
                    // Rows follow each other, with the leftmost pixel in the high bit: x = 9 on
                    // row 1 sets 0x40 in cmd[8+1*2+1].
                    cmd[8 + y * xBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return cmd;
    }

    /**
     * 灰度低于 128 时为黑点
     */
    public static boolean isBlack(int pixel) {
        return gray(pixel) < 128;
    }

    /**
     * 像素的灰度值(0~255)，忽略透明度
     */
    public static int gray(int pixel) {
        // Weighted luminance: pure red 0xFFFF0000 gives 76, so it prints black.
        return (int) (0.299 * ((pixel >> 16) & 0xff) + 0.587 * ((pixel >> 8) & 0xff) + 0.114 * (pixel & 0xff));
    }
}
