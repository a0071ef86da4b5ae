/*
 * Static helpers that turn layouts, images and barcode content into black-and-white bitmaps for
 * printing. view2Bitmap renders a view at its layout size, and rotateBitmap and bitmapReSize
 * reshape images. threshold reduces images to pure black and white, using the same gray formula
 * and 128 cut-off as PrintImageUtils. The barcode methods render zxing bit matrices through
 * toBitmap.
 */
package com.briletro.print.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * 画布打印工具：尺寸换算、视图转位图、二值化与条码生成
 */
public class CanvasUtils {

    /**
     * 打印点数换算为布局像素(按屏幕密度)
     */
    public static int num(int dots) {
        // Rounds to the nearest pixel: 100 dots at density 2.0 give 200 pixels, and at 1.5 give
        // 150.
        return (int) (dots * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 按视图布局参数的尺寸测量、布局并绘制为位图
     */
    public static Bitmap view2Bitmap(View view) {
        // The view needs layout params that hold concrete pixel sizes, since both are passed as
        // EXACTLY measure specs.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        view.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap bitmapReSize(Bitmap bmp, int width, int height) {
        return BitmapUtils.reSize(bmp, width, height);
    }

    /**
     * @param isInvert true 时旋转 180 度
     */
    public static Bitmap rotateBitmap(boolean isInvert, Bitmap bmp) {
        if (!isInvert) {
            // Without inverting, the same bitmap object is returned, not a copy.
            return bmp;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * 二值化
     *
     * @param isDither false:灰度 128 阈值；true:Floyd-Steinberg 误差扩散
     */
    public static Bitmap threshold(Bitmap bmp, boolean isDither) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // Gray values live in a separate int array so that diffused error can push them outside
        // 0~255 without clipping.
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            gray[i] = PrintImageUtils.gray(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int value = gray[i] < 128 ? 0 : 255;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                if (isDither) {
                    // Error goes only to pixels not yet visited, in 7/16, 3/16, 5/16 and 1/16
                    // shares with integer division: gray 100 becomes black with error 100, adding
                    // 43 to the right, 18 below-left, 31 below and 6 below-right.
                    int err = gray[i] - value;
                    if (x + 1 < width) gray[i + 1] += err * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) gray[i + width - 1] += err * 3 / 16;
                        gray[i + width] += err * 5 / 16;
                        if (x + 1 < width) gray[i + width + 1] += err / 16;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 生成一维条码
     *
     * @param showText 非 0 时在条码下方显示内容
     * @return 内容无法编码时为 null
     */
    public static Bitmap createBarCode(String content, BarcodeFormat format, int width, int height, int showText) {
        Bitmap bars;
        try {
            // Any encoding exception, such as content the format cannot hold, gives null.
            bars = toBitmap(new MultiFormatWriter().encode(content, format, width, height));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (showText == 0) {
            return bars;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text is a quarter of the bar height, and the bitmap grows by the rounded font
        // spacing to hold it.
        paint.setTextSize(height / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        int textHeight = (int) (paint.getFontSpacing() + 0.5f);
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bars, 0, 0, null);
        // The baseline sits one descent above the bottom so descenders stay inside, and the text
        // is centered horizontally.
        canvas.drawText(content, bitmap.getWidth() / 2f, bitmap.getHeight() - paint.descent(), paint);
        return bitmap;
    }

    /**
     * 生成二维码(UTF-8)
     *
     * @return 内容无法编码时为 null
     */
    public static Bitmap createQrCode(String content, int size) {
        try {
            // The character-set hint makes zxing encode the content as UTF-8.
            return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become black and unset ones white.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
