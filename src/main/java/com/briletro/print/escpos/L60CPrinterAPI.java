/*
 * Wraps the shared PrinterAPI singleton in a single app-wide printer facade that hands back
 * integer codes: 1 or a byte count for success, negatives for failures, and small positive numbers
 * for sensor states. Raw commands go out through writePrintByte, and queries go through
 * writeToReadPrintByte, whose one- or four-byte replies the status getters decode. A second path
 * builds a page from Android views. canvasSize must run first, the canvas* methods then add
 * children, and canvasPrinter renders the layout to a bitmap and prints it on a background thread.
 * The label* methods build TSC text commands and send them as GBK text through escPrintText.
 */
package com.briletro.print.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.utils.BitmapUtils;
import com.briletro.print.utils.CanvasUtils;
import com.briletro.print.utils.PrintImageUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class L60CPrinterAPI {

    private static volatile L60CPrinterAPI mL60CPrinterAPI;
    /**
     * Static, so every instance and the background print thread use the same PrinterAPI singleton.
     */
    private static volatile PrinterAPI mPrinterAPI;
    private volatile Context mContext;
    /**
     * Created by canvasSize and null until then, so any canvas* drawing call made before
     * canvasSize throws a NullPointerException.
     */
    private RelativeLayout relativeLayout;
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Runs once, so the singleton keeps whichever Context was passed on the first getInstance
     * call.
     */
    private L60CPrinterAPI(Context mContext) {
        this.mPrinterAPI = PrinterAPI.getInstance();
        this.mContext = mContext;
    }

    /**
     * Double-checked locking on the volatile field; after the first call, the Context argument is
     * ignored.
     */
    public static L60CPrinterAPI getInstance(Context mContext) {
        if (null == mL60CPrinterAPI) {
            synchronized (L60CPrinterAPI.class) {
                if (null == mL60CPrinterAPI) {
                    mL60CPrinterAPI = new L60CPrinterAPI(mContext);
                }
            }
        }
        return mL60CPrinterAPI;
    }

    /**
     * 连接IO接口
     *
     * @param io InterFace接口
     * @return 0,调用成功
     */
    public synchronized int connect(InterfaceAPI io) {
        return mPrinterAPI.connect(io);
    }

    /**
     * 断开IO 接口
     *
     * @return 0,调用成功
     */
    public synchronized int disconnect() {
        return mPrinterAPI.disconnect();
    }

    /**
     * 判断连接状态
     *
     * @return true,已连接
     */
    public synchronized Boolean isConnect() {
        return mPrinterAPI.isConnect();
    }

    /**
     * 写入指令
     *
     * @param bytes 指令数组
     * @return 1：成功、<0：失败
     */
    public int writePrintByte(byte[] bytes) {
        int writeRetValue;

        writeRetValue = mPrinterAPI.sendOrder(bytes);
        // Any non-zero result from sendOrder, not only a negative one, is reported as the write
        // error -3.
        if (writeRetValue != 0) {
            return -3;  //写入出错
        }
        return 1;   //调用成功
    }

    /**
     * 打印机写入并等待返回指令
     *
     * @param writeBytes
     * @param readBytes
     * @return >=0;读取到的字节数
     * -3 ；写入出错
     * -4；超时，未读到数据
     */
    public int writeToReadPrintByte(byte[] writeBytes, byte[] readBytes) {
        int retValue;
        int writeRetValue;

        writeRetValue = mPrinterAPI.sendOrder(writeBytes);
        if (writeRetValue != 0) {
            return -3;  //写入出错
        }

        //读取返回的指令
        retValue = mPrinterAPI.readIO(readBytes, 0, readBytes.length, 1000);
        if (retValue < 0) {
            return -4;
        }
        return retValue;
    }

    /**
     * 获取取纸状态
     *
     * @return 4,取走纸
     * 5,未取纸
     */
    public int getTakePaperState() {
        int retValue;
        byte[] cmdByte = {0x10, 0x04, 0x11};
        byte[] readByte = new byte[1];

        // A -3 or -4 from the write/read step is passed straight through, so it never collides
        // with the positive state codes.
        retValue = this.writeToReadPrintByte(cmdByte, readByte);
        if(retValue < 0){
            return retValue;
        }

        // Only the reply bytes 0x00 and 0x01 are recognised; any other byte gives -5.
        switch (readByte[0]) {
            case 0x00:
                return 5;
            case 0x01:
                return 4;
            default:
                return -5;
        }
    }

    /**
     * 获取打印机缺口传感器状态
     *
     * @return 6,有纸
     * 7,黑标
     */
    public int getGapState() {
        int retValue;
        byte[] cmdByte = {0x10, 0x04, 0x06};
        byte[] readByte = new byte[1];

        retValue = this.writeToReadPrintByte(cmdByte, readByte);
        if(retValue < 0){
            return retValue;
        }

        // Reply 0x12 gives 6 and reply 0x16 gives 7; anything else gives -5.
        switch (readByte[0]) {
            case 0x12:
                return 6;
            case 0x16:
                return 7;
            default:
                return -5;
        }
    }

    /**
     * 获取开盖状态
     *
     * @return 8,未开盖
     * 9,开盖
     */
    public int getBoxOpenState() {
        int retValue;
        byte[] cmdByte = {0x10, 0x04, 0x02};
        byte[] readByte = new byte[1];

        retValue= writeToReadPrintByte(cmdByte, readByte);
        if(retValue < 0){
            return retValue;
        }

        // Both bits of 0x12 must be present for the reply to count as valid. For example, 0x16
        // passes and has bit 0x04 set, giving 9, while 0x12 gives 8 and 0x00 gives -5.
        if ((readByte[0] & 0x12) != 0x12) {
            return -5;   //返回指令错误
        }
        if ((readByte[0] & 0x04) == 0x04) {
            return 9;
        }
        return 8;
    }

    /**
     * 获取错误状态
     *
     * @return 10,有纸
     * 11,缺纸
     */
    public int getLackPaperState() {
        int retValue;
        byte[] cmdByte = {0x10, 0x04, 0x04};
        byte[] readByte = new byte[1];

        retValue = writeToReadPrintByte(cmdByte, readByte);
        if(retValue < 0){
            return retValue;
        }

        if ((readByte[0] & 0x12) != 0x12) {
            return -5;   //返回指令错误
        }
        // Both 0x60 bits must be set to report 11. For example, 0x72 gives 11, while 0x32 has only
        // 0x20 and gives 10.
        if ((readByte[0] & 0x60) == 0x60) {
            return 11;
        }
        return 10;
    }

    /**
     * 获取打印机固件版本
     *
     * @return
     */
    public String getPrinterVersion() {
        return mPrinterAPI.getPrinterVersion();
    }

    /**
     * 获取打印机类型
     *
     * @return
     */
    public String getPrinterType() {
        return mPrinterAPI.getPrinterType();
    }

    /**
     * 获取开关设置
     *
     * @return
     */
    public int getSwitch1Value() {
        return mPrinterAPI.getSwitch1Value();
    }

    public int getSwitch2Value() {
        return mPrinterAPI.getSwitch2Value();
    }

    /**
     * 设置开关
     *
     * @param switchNo
     * @param switchBit
     * @param value
     * @return
     */
    public int setSwitchValue(int switchNo, int switchBit, Boolean value) {
        return mPrinterAPI.setSwitchValue(switchNo, switchBit, value);
    }

    /**
     * 打印机重置
     */
    public void resetPrinter() {
        mPrinterAPI.resetPrinter();
    }

    /**
     * 打印渐变条
     */
    public void printGradient() {
        byte[] cmdByte = {0x1B, (byte) 0xFD, (byte) 0xFE, 't', 'e', 's', 't', 'T', 'P', 'H'};
        writePrintByte(cmdByte);
    }

    /**
     * 获取打印机状态
     */
    public int getStatus() {
        return mPrinterAPI.getStatus();
    }

    /**
     * 初始化打印机
     */
    public void init() {
        mPrinterAPI.init();
    }

    /**
     * ESC 指令打印文本
     *
     * @param text
     * @return
     */
    public int escPrintText(String text) {
        // Uses the GBK charset and no paper feed.
        return escPrintText(text, "GBK", false);
    }

    /**
     * ESC 指令打印文本
     *
     * @param text        文本
     * @param charsetName 编码类型：GBK/ASCII/UTF-8
     * @param isFeed      是否进纸
     * @return 1：成功、<0：失败
     */
    public int escPrintText(String text, String charsetName, boolean isFeed) {
        try {
            // A printString result of 0 maps to 1, any other value to -3, and an unknown charset
            // name to -9.
            if (mPrinterAPI.printString(text, charsetName, isFeed) == 0) {
                return 1;
            } else {
                return -3;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -9;
        }
    }

    /**
     * 打印一维条码 默认 2 162 0
     *
     * @param m       条码类型
     * @param barcode 条码内容
     * @return
     */
    public int escPrintBarCode(int m, String barcode) {
        // Applies a bar width of 2, a height of 162 and an HRI option of 0.
        return escPrintBarCode(2, 162, 0, m, barcode);
    }

    /**
     * 打印一维条码
     *
     * @param width   条码宽度
     * @param height  条码高度
     * @param n       HRI字符打印选项
     * @param m       条码类型
     * @param barcode 条码内容
     * @return
     */
    public int escPrintBarCode(int width, int height, int n, int m, String barcode) {
        try {
            mPrinterAPI.setBarCodeWidth(width);
            mPrinterAPI.setBarCodeHeight(height);
            // An HRI option outside 0..3 falls back to 0.
            if (n < 0 || n > 3) {
                n = 0;
            }
            byte[] cmd = new byte[]{29, 72, (byte) n};
            // This option command is sent before the barcode itself, and its own result does not
            // change the return value.
            writePrintByte(cmd);
            // The length passed is the character count of the string.
            if (mPrinterAPI.printBarCode(m, barcode.length(), barcode) == 0) {
                return 1;
            } else {
                return -3;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -9;
        }
    }

    /**
     * 打印二维码
     *
     * @param text         二维码内容
     * @param modeSize     二维码尺寸
     * @param isCut        是否切纸
     * @return
     */
    public int escPrintQrCode(String text, int modeSize, boolean isCut) {
        try {
            if (mPrinterAPI.printQRCode(text, modeSize, isCut) == 0) {
                return 1;
            } else {
                return -3;
            }
        } catch (Exception e) {
            // Any exception, not only an encoding one, becomes -9 here.
            e.printStackTrace();
            return -9;
        }
    }

    /**
     * 打印图片
     *
     * @param bmp Bitmap
     * @return
     */
    public int escPrintImage(Bitmap bmp) {
        try {
            if (mPrinterAPI.printRasterBitmap(bmp) == 0) {
                return 1;
            } else {
                return -3;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -9;
        }
    }

    /**
     * 以图片耶打印标签
     *
     * @param bmp Bitmap
     * @return 1 :成功
     */
    public int escPrintLabel(Bitmap bmp, int labelWidth, int offset) {

        // labelWidth is multiplied by 8 and the height is scaled to keep the aspect ratio. For
        // example, labelWidth 60 gives 480, and a 200x100 bitmap then gets height 100*480/200 =
        // 240.
        int printWidth = labelWidth * 8;
        int printHeight = bmp.getHeight() * (printWidth) / bmp.getWidth();

        return escPrintLabel(bmp, printWidth, printHeight, offset);
    }

    /**
     * 打印标签图片case
     *
     * @param bmp         Bitmap
     * @param printWidth  标签宽
     * @param printHeight 标签高
     * @param offset      偏移量
     * @return
     */
    public int escPrintLabel(Bitmap bmp, int printWidth, int printHeight, int offset) {
        int ret;
        try {
            // Heights above 480 are rejected with -6 before any printer I/O.
            if (printHeight > 480) {
                return -6;
            }
            // The image is shrunk by 16 in each dimension, so 480x240 becomes 464x224.
            bmp = BitmapUtils.reSize(bmp, printWidth - 16, printHeight - 16);
            // A full 480-wide label gives leftOffset equal to offset alone, and narrower labels
            // are pushed right by the difference.
            int leftOffset = 480 - printWidth + offset;

            ret = mPrinterAPI.init();
            if (ret != 0) {
                return -3;  //写入出错
            }
            // The offset is split into a low and a high byte; for example, 300 becomes 44 and 1.
            mPrinterAPI.setLeftMargin(leftOffset % 256, leftOffset / 256);  //左边距
            // Once init succeeds, the method returns 1, and the margin, image and feed sends do
            // not affect that value.
            mPrinterAPI.sendOrder(PrintImageUtils.parseBmpToByte(bmp));

            mPrinterAPI.feedToStartPos();   //打印完后恢复
            return 1;   //调用成功
        } catch (Exception e) {
            e.printStackTrace();
            return -9;
        }
    }

    /**
     * 换页到下一张标签
     */
    private void escFormFeed() {
        mPrinterAPI.feedToStartPos();   //恢复打印间隙
    }

    /**
     * 执行自检页
     */
    public void selfTestPage() {
        mPrinterAPI.selfTestPage();
    }


    /**
     * Set by canvasSize and cleared by every canvasPrinter call, whatever its outcome.
     */
    private Boolean isCanvasStart = false;

    public void canvasSize(int width, int height) {
        //自定义相对布局
        relativeLayout = new RelativeLayout(mContext);
        // Each call builds a new layout, which discards any views added before it; the width and
        // height are multiplied by 8 before going through CanvasUtils.num.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CanvasUtils.num(width * 8), CanvasUtils.num(height * 8));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Stored unscaled; canvasPrinter multiplies them by 8 to get the print bitmap size.
        canvasWidth = width; //以毫米单位计算打印宽度
        canvasHeight = height; //以毫米单位计算打印高度
        isCanvasStart = true;
    }

    public void canvasText(String msg, int x, int y) {
        // Uses font 24, bold text and no rotation.
        canvasText(msg, 24, true, x, y, 0);
    }

    public void canvasText(String msg, float font, int x, int y) {
        canvasText(msg, font, true, x, y, 0);
    }

    public void canvasText(String msg, float font, Boolean isBold, int x, int y, int rotation) {

        TextView tv = new TextView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = CanvasUtils.num(x);
        layoutParams.topMargin = CanvasUtils.num(y);
        tv.setLayoutParams(layoutParams);
        tv.setText(msg);
        tv.getPaint().setFakeBoldText(isBold); //加粗
        // The font size is truncated to an int before conversion, so 24.7 becomes 24.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, CanvasUtils.num((int) font));
        tv.setTextColor(Color.parseColor("#000000"));
        // The rotation is a step count of 90 degrees clockwise; for example, 2 gives 180, and
        // out-of-range values such as 5 give 0.
        if (rotation >= 0 && rotation <= 3) {
            tv.setRotation(90 * rotation);
        } else {
            tv.setRotation(0);
        }

        relativeLayout.addView(tv);
    }

    /**
     * 打印一维条码
     *
     * @param content      内容
     * @param format       条码类型
     * @param barWidth     条码图片宽度
     * @param barHeight    条码图片高度
     * @param showTextCode 是否显示条码
     */
    public void canvasBarCode(String content, BarcodeFormat format, int barWidth, int barHeight, int showTextCode, int x, int y, int rotation) {

        Bitmap barBmp = CanvasUtils.createBarCode(content, format, CanvasUtils.num(barWidth), CanvasUtils.num(barHeight), showTextCode);
        // If CanvasUtils returns null, nothing is added and no error is reported.
        if (barBmp != null) {
            codeBitmap(barBmp, x, y, rotation);
        }
    }

    /**
     * 打印QR码
     *
     * @param content  内容
     * @param qrLength 尺寸
     * @param x        坐标
     * @param y        坐标
     * @param rotation 0-3，每级顺时针90度
     */
    public void canvasQrCode(String content, int qrLength, int x, int y, int rotation) {
        Bitmap qrBmp = CanvasUtils.createQrCode(content, CanvasUtils.num(qrLength));
        if (qrBmp != null) {
            codeBitmap(qrBmp, x, y, rotation);
        }
    }

    private void codeBitmap(Bitmap bmp, int x, int y, int rotation) {
        ImageView iv = new ImageView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = CanvasUtils.num(x);
        layoutParams.topMargin = CanvasUtils.num(y);
        iv.setLayoutParams(layoutParams);
        // The bitmap is resized to its own size, because the code was already created at the
        // converted size.
        Bitmap bitmap = CanvasUtils.bitmapReSize(bmp, bmp.getWidth(), bmp.getHeight());
        iv.setImageBitmap(bitmap);
        if (rotation >= 0 && rotation <= 3) {
            iv.setRotation(90 * rotation);
        } else {
            iv.setRotation(0);
        }
        relativeLayout.addView(iv);
    }

    public void canvasBitmap(Bitmap bmp, int x, int y) {
        // Draws the bitmap at its natural width and height, with no rotation.
        canvasBitmap(bmp, bmp.getWidth(), bmp.getHeight(), x, y, 0);
    }

    public void canvasBitmap(Bitmap bmp, int bmpWidth, int x, int y, int rotation) {
        // The height keeps the aspect ratio; for example, a 300x150 bitmap at width 200 gets
        // height 100. A zero-width bitmap makes the division throw.
        int bmpHeight = bmp.getHeight() * (bmpWidth) / bmp.getWidth();
        canvasBitmap(bmp, bmpWidth, bmpHeight, x, y, rotation);
    }

    public void canvasBitmap(Bitmap bmp, int bmpWidth, int bmpHeight, int x, int y, int rotation) {
        ImageView iv = new ImageView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = CanvasUtils.num(x);
        layoutParams.topMargin = CanvasUtils.num(y);
        iv.setLayoutParams(layoutParams);
        // Unlike codeBitmap, the requested size here goes through CanvasUtils.num.
        Bitmap bitmap = CanvasUtils.bitmapReSize(bmp, CanvasUtils.num(bmpWidth), CanvasUtils.num(bmpHeight));
        iv.setImageBitmap(bitmap);
        if (rotation >= 0 && rotation <= 3) {
            iv.setRotation(90 * rotation);
        } else {
            iv.setRotation(0);
        }
        relativeLayout.addView(iv);
    }

    public void canvasBar(int x, int y, int width, int height) {
        View v = new View(mContext);
        // Adds a solid black rectangle whose size uses the same units as x and y.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CanvasUtils.num(width), CanvasUtils.num(height));
        layoutParams.leftMargin = CanvasUtils.num(x);
        layoutParams.topMargin = CanvasUtils.num(y);
        v.setLayoutParams(layoutParams);
        v.setBackgroundColor(Color.parseColor("#000000"));
        relativeLayout.addView(v);
    }

    /**
     * @param n 张数
     * @return
     */
    public int canvasPrinter(int n) {
        // Prints n copies with no inversion and type 0.
        return canvasPrinter(n, false, 0);
    }

    /**
     * @param n    张数
     * @param type 打印类型 0:原图 1/2:二值化
     * @return
     */
    public int canvasPrinter(int n, int type) {
        return canvasPrinter(n, false, type);
    }

    /**
     * @param n        张数
     * @param isInvert 反色
     * @return
     */
    public int canvasPrinter(int n, boolean isInvert) {
        return canvasPrinter(n, isInvert, 0);
    }

    /**
     * @param n        张数
     * @param isInvert 反色
     * @param type     打印类型 0:原图 1/2:二值化
     * @return
     */
    public int canvasPrinter(final int n, boolean isInvert, final int type) {
        // The result codes are -6 when canvasSize was not called, -7 for an empty canvas, -1 when
        // init fails, and 0 once the print thread has started.
        if (isCanvasStart) {
            if (relativeLayout.getChildCount() > 0) {
                Bitmap showBmp = CanvasUtils.view2Bitmap(relativeLayout);
                // The width loses 3 before scaling. For example, a 50x30 canvas becomes a 376x240
                // bitmap, which rotateBitmap then receives along with the invert flag.
                final Bitmap bmp = CanvasUtils.rotateBitmap(isInvert, CanvasUtils.bitmapReSize(showBmp, (canvasWidth - 3) * 8, canvasHeight * 8));
                int ret = mPrinterAPI.init();
                if (ret == 0) {
                    // Copies print asynchronously, so a return of 0 only means printing started.
                    // An exception stops the remaining copies and is only logged.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                for (int i = 0; i < n; i++) {
                                    // 设置对齐方式
                                    mPrinterAPI.setAlignMode(2);
                                    // Types 1 and 2 pass the bitmap through CanvasUtils.threshold
                                    // with the flag false or true; any other type prints the
                                    // bitmap unchanged.
                                    switch (type) {
                                        case 1:
                                            mPrinterAPI.printRasterBitmap(CanvasUtils.threshold(bmp, false));
                                            break;
                                        case 2:
                                            mPrinterAPI.printRasterBitmap(CanvasUtils.threshold(bmp, true));
                                            break;
                                        default:
                                            mPrinterAPI.printRasterBitmap(bmp);
                                            break;
                                    }
                                    // 打印完成后，进纸至起始位置
                                    mPrinterAPI.feedToStartPos();
                                    // Pauses one second after every copy, including the last.
                                    SystemClock.sleep(1000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    isCanvasStart = false;
                    return -1;
                }
            } else {
                isCanvasStart = false;
                return -7;
            }
        } else {
            isCanvasStart = false;
            return -6;
        }
        // The flag is cleared on every path, so canvasSize must be called again before the next
        // print.
        isCanvasStart = false;
        return 0;
    }


    /*************************************************TSC命令集*****************************************/

    /**
     * 获取指令集
     *
     * @return -5 : 错误指令集 2:esc, 3: tsc,
     */
    public int getCmdType() {
        int retValue;
        byte[] cmdByte = {0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x08};
        // Expects exactly a four-byte reply.
        byte[] readByte = new byte[4];

        retValue = this.writeToReadPrintByte(cmdByte, readByte);
        if(retValue < 0){
            return retValue;
        }

        // Byte 0 selects the type when bytes 1 and 2 are 'S' and 'C'; for example, "ESC" followed
        // by one more byte gives 2. A shorter read or any other pattern gives -5.
        if (retValue == 4 && readByte[1] == 'S' && readByte[2] == 'C') {
            switch (readByte[0]) {
                case 'E':
                    return 2;   //esc指令
                case 'T':
                    return 3;   //tsc指令
                default:
                    return -5;   //返回指令错误
            }
        } else {
            return -5;   //返回指令错误
        }
    }

    /**
     * 切换指令集
     *
     * @param type 0 ：esc, 1: tsc
     * @return 1：成功、<0：失败
     */
    public int setCmdType(int type) {
        // Any type other than 0 or 1 falls back to 0.
        if (type != 0 && type != 1) {
            type = 0;
        }

        // Adding 48 turns the type into the ASCII digit '0' or '1'.
        byte[] cmdByte = new byte[]{0x1B, 0x23, 0x23, 0x58, 0x43, 0x4D, 0x44, (byte) (48 + type)};
        return writePrintByte(cmdByte);
    }

    /**
     * 设置标签打印尺寸
     *
     * @param width    标签宽 mm
     * @param height   标签高 mm
     * @param rotation 打印区域顺时针旋转角度 0，1
     * @return
     */
    public int labelPageBegin(String width, String height, int rotation) {
        // Only 0 and 1 are accepted; any other rotation becomes 0.
        if (rotation != 0 && rotation != 1) {
            rotation = 0;
        }
        // The width and height strings are inserted as given; for example, "40" and "30" give
        // "SIZE 40, 30\nDIRECTION 0\nCLS \n".
        String tscCmd = "SIZE " + width + ", " + height + "\nDIRECTION " + rotation + "\nCLS \n";
        return escPrintText(tscCmd);
    }

    /**
     * 打印标签
     *
     * @param copies 打印次数
     * @return
     */
    public int labelPagePrint(int copies) {
        // Counts outside 1..100 become 1; for example, 0 produces "PRINT 1, 1\n".
        if (copies < 1 || copies > 100) {
            copies = 1;
        }

        String tscCmd = "PRINT " + copies + ", 1\n";
        return escPrintText(tscCmd);
    }

    /**
     * 清空标签缓存区
     *
     * @return
     */
    public int labelCLS() {
        String tscCmd = "CLS \r\n";
        return escPrintText(tscCmd);
    }

    /**
     * 绘制文本
     *
     * @param x        文本域左上角的点坐标
     * @param y        文本域左上角的点坐标
     * @param font
     * @param rotation 打印区域顺时针旋转角度 0，90,180,270
     * @param width    字符比率 1-10
     * @param height   字符比率 1-10
     * @param content  内容
     * @return
     */
    public int labelDrawText(int x, int y, int font, int rotation, int width, int height, String content) {
        // Integer division snaps the angle down to a multiple of 90; for example, 135 becomes 90.
        rotation = (rotation / 90) * 90;
        if (width < 1 || width > 10) {
            width = 1;
        }
        if (height < 1 || height > 10) {
            height = 1;
        }
        // The font number and the content go inside double quotes exactly as passed.
        String tscCmd = "TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + width + "," + height + ",\"" + content + "\"\r\n";
        return escPrintText(tscCmd);
    }

    /**
     * Barcode
     * <p>
     * 绘制一维条码
     *
     * @param x
     * @param y
     * @param barCodeType
     * @param height
     * @param humanReadable
     * @param rotation
     * @param narrow
     * @param wide
     * @param content
     * @return
     */
    public int labelDrawBarCode(int x, int y, String barCodeType, int height, int humanReadable, int rotation, int narrow, int wide, String content) {
        // Every argument is inserted into the command text without range checks.
        String tscCmd = "BARCODE " + x + "," + y + ",\"" + barCodeType + "\"," + height + "," + humanReadable + "," + rotation + "," + narrow + "," + wide + ",\"" + content + "\"\n";
        return escPrintText(tscCmd);
    }

    /**
     * QRCODE
     * <p>
     * 绘制二维码
     *
     * @param x          X轴坐标
     * @param y          Y轴坐标
     * @param ECCLevel   纠错等级 L M Q H
     * @param cellWidth  模块宽度
     * @param mode       模式选择
     * @param rotation   顺时针旋转角度
     * @param content    内容
     * @return
     */
    public int labelDrawQRCode(int x, int y, String ECCLevel, int cellWidth, String mode, int rotation, String content) {
        String tscCmd = "QRCODE " + x + "," + y + "," + ECCLevel + "," + cellWidth + "," + mode + "," + rotation + ",\"" + content + "\"\n";
        return escPrintText(tscCmd);
    }

    /**
     * 绘制二维码
     *
     * @param x          X轴坐标
     * @param y          Y轴坐标
     * @param ECCLevel   纠错等级 L M Q H
     * @param cellWidth  模块宽度
     * @param mode       模式选择
     * @param rotation   顺时针旋转角度
     * @param model      模式
     * @param content    内容
     * @return
     */
    public int labelDrawQRCode(int x, int y, String ECCLevel, int cellWidth, String mode, int rotation, String model, String content) {
        // Same as the overload above, with model inserted before the quoted content.
        String tscCmd = "QRCODE " + x + "," + y + "," + ECCLevel + "," + cellWidth + "," + mode + "," + rotation + "," + model + ", \"" + content + "\"\n";
        return escPrintText(tscCmd);
    }

    /**
     * 打印 Bitmap
     *
     * @param x
     * @param y
     * @param mode
     * @param bmp
     * @return
     */
    public int labelDrawBitmap(int x, int y, int mode, Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // The width is given in bytes, rounded up; for example, a 100-pixel-wide image gives 13.
        String tscCmd = "BITMAP " + x + ", " + y + ", " + ((bmpWidth + 7) / 8) + ", " + bmpHeight + ", " + mode + ", ";
        byte[] bmpByte = parseBmpToTSCByte(bmp);
        // The text header is sent first and the raw bitmap bytes follow it; the return value comes
        // only from the data write.
        escPrintText(tscCmd);
        return writePrintByte(bmpByte);
    }

    /**
     * 绘制直线
     *
     * @param x      直线左上角的坐标
     * @param y      直线左上角的坐标
     * @param width  直线宽
     * @param height 直线高
     * @return
     */
    public int labelDrawBar(int x, int y, int width, int height) {
        String tscCmd = "BAR " + x + ", " + y + ", " + width + ", " + height + "\n";
        return escPrintText(tscCmd);
    }

    /**
     * 绘制方框
     *
     * @param x             方框左上角的坐标
     * @param y             方框左上角的坐标
     * @param endX          方框右下角的坐标
     * @param endY          方框右下角的坐标
     * @param lineThickness 方框线宽度
     * @return
     */
    public int labelDrawBox(int x, int y, int endX, int endY, int lineThickness) {
        String tscCmd = "BOX " + x + ", " + y + ", " + endX + ", " + endY + ", " + lineThickness + "\n";
        return escPrintText(tscCmd);
    }

    /**
     * 送纸到起始位置
     *
     * @return
     */
    public int labelFromFeed() {
        String tscCmd = "FORMFEED\n";
        return escPrintText(tscCmd);
    }

    /**
     * 执行自检
     *
     * @return
     */
    public int labelSelfTest() {
        String tscCmd = "SELFTEST\n";
        return escPrintText(tscCmd);
    }

    /**
     * 标签打印机的打印密度
     *
     * @param n 打印机密度 0-15
     * @return
     */
    public int labelSetDensity(int n) {
        String tscCmd = "DENSITY " + n + "\n";
        return escPrintText(tscCmd);
    }

    /**
     * 转换 TSC 指令集图片
     *
     * @param bitmap 图片
     * @return 指令集
     */
    private byte[] parseBmpToTSCByte(Bitmap bitmap) {
        //  byte类型的figureByte + 2个换行符 0D 0A
        int bmpHeight = bitmap.getHeight();
        int bmpWidth = bitmap.getWidth();
        // Rounds the width up to a whole byte; for example, 10 pixels become 16 bits, or 2 bytes
        // per row.
        int bitWidth = ((bitmap.getWidth() + 7) / 8) * 8;

        int[] bmpData = new int[bmpWidth * bmpHeight];
        // Two extra bytes hold the trailing CR LF; for example, a 10x3 image needs 2*3+2 = 8
        // bytes.
        byte[] dataVec = new byte[bitWidth * bmpHeight / 8 + 2];

        int offset = 0;

        bitmap.getPixels(bmpData, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        for (int h = 0; h < bmpHeight; h++) {
            //一行，一行处理
            for (int w = 0; w < bitWidth; w += 8) {
                int value = 0;
                for (int i = 0; i < 8; i++) {
                    // The index uses the real bmpWidth stride, so the padding columns never read
                    // the pixel array.
                    int index = h * bmpWidth + w + i;

                    // Padding bits beyond the image width are set to 1.
                    if ((w + i) >= bmpWidth) {
                        value |= 1 << (7 - i) & 0xFF;
                    } else {
                        // Pixels are packed most significant bit first, so the leftmost pixel of
                        // each group lands in bit 7.
                        value |= px2Byte(bmpData[index]) << (7 - i) & 0xFF;
                    }
                }
                dataVec[offset++] = (byte) value;
            }
        }

        //添加回车操作
        dataVec[offset++] = 0X0D;
        dataVec[offset] = 0X0A;

        return dataVec;
    }

    /**
     * 像素转换为字节 1-255 255白
     *
     * @param pixel
     * @return 0或者1
     */
    private static byte px2Byte(int pixel) {
        byte b;

        // The red, green and blue channels are taken from the ARGB int, and alpha is ignored.
        int red = (pixel & 0x00ff0000) >> 16;      //取高两位
        int green = (pixel & 0x0000ff00) >> 8;     //取中两位
        int blue = pixel & 0x000000ff;             //取低两位

        int gray = RGB2Gray(red, green, blue);

        // Gray values below 127 become 0 and all others become 1; for example, pure red gives gray
        // 76 and so 0, while white gives 255 and so 1.
        if (gray < 127) {
            b = 0;
        } else {
            b = 1;
        }
        return b;
    }

    /**
     * 颜色值转换为灰度值
     *
     * @param r
     * @param g
     * @param b
     * @return 0~255
     */
    private static int RGB2Gray(int r, int g, int b) {
        // A weighted sum with weights adding up to 1, truncated toward zero, so the result stays
        // within 0..255.
        return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); //灰度转化公式
    }
}
