package com.briletro.print.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.log.Logger;
import com.briletro.print.log.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 说 明:Bell喇叭 的打印机专用指令API
 */
public class BellPrinterAPI {
    //指令封装类的单例  可能多个页面要使用
    private volatile static BellPrinterAPI mBellPrinterAPI;
    //打印机API类
    private volatile static PrinterAPI mPrinterAPI;

    public final static int SUCCESS = 0;             //成功
    public final static int FAIL = -1;               //失败
    public final static int ERR_PARAM = -2;
    public final static int STRINGLONG = -3;         //字符串太长
    public final static int NOSUPPROT = -4;         //不支持

    private volatile Context mContext;

    //该类的惟一构造单例
    private BellPrinterAPI(Context context) {
        // mPrinterAPI is static and shared by every user of this class.
        mPrinterAPI = PrinterAPI.getInstance();
        this.mContext = context;
        initTable();//初始化CRC32表
    }

    public static BellPrinterAPI getInstance(Context context) {
        if (null == mBellPrinterAPI) {
            synchronized (BellPrinterAPI.class) {
                if (null == mBellPrinterAPI) {
                    // Double-checked locking on the volatile field. Only the Context from the
                    // first call is kept; later ones are ignored.
                    mBellPrinterAPI = new BellPrinterAPI(context);
                }
            }
        }
        return mBellPrinterAPI;
    }

    /**
     * 连接IO
     *
     * @param io 实现IO抽象接口的子类对象
     * @return
     */
    public synchronized int connect(InterfaceAPI io) {
        return mPrinterAPI.connect(io);
    }

    /**
     * 断开IO
     *
     * @return
     */
    public synchronized int disconnect() {
        return mPrinterAPI.disconnect();
    }

    /**
     * 是否打开IO
     *
     * @return
     */
    public synchronized Boolean isConnect() {
        return mPrinterAPI.isConnect();
    }

    /**
     * 向打印机写入数据--不等待应答
     *
     * @return 写入成功返回1，失败返回STRINGLONG
     */
    public int writePrintByte(byte[] sendByte) {
        // Returns 1 on success rather than SUCCESS (0).
        int writeRetValue = mPrinterAPI.sendOrder(sendByte);
        return (writeRetValue == SUCCESS) ? 1 : STRINGLONG;
    }

    //向打印机写入数据--等待应答
    public int writeToReadPrintByte(byte[] sendByte, byte[] receiveByte) {
        // Any send failure maps to STRINGLONG and any negative read result to NOSUPPROT; otherwise
        // the count from readIO is returned. receiveByte must be non-null, and its length sets how
        // much is read.
        int writeRetValue = mPrinterAPI.sendOrder(sendByte);
        if (writeRetValue != SUCCESS) {
            return STRINGLONG;
        }
        //延迟100ms后再读取应答
        SystemClock.sleep(100);
        int readRetValue = mPrinterAPI.readIO(receiveByte, 0, receiveByte.length, 1000);
        return (readRetValue < 0) ? NOSUPPROT : readRetValue;
    }

//  以下均为 BELL喇叭 的指令封装

    /**
     * 获得固件版本号
     *
     * @return 返回打印机版本号
     */
    public String getPrinterVersion() {
        return mPrinterAPI.getPrinterVersion();
    }

    /**
     * 获取打印机型号
     *
     * @return
     */
    public String getPrinterType() {
        return mPrinterAPI.getPrinterType();
    }

    /**
     * 获取拨码开关1的值
     */
    public int getSwitch1Value() {
        return mPrinterAPI.getSwitch1Value();
    }

    /**
     * 获取拨码开关2的值
     */
    public int getSwitch2Value() {
        return mPrinterAPI.getSwitch2Value();
    }


    /**
     * 清空打印机未完成的打印任务
     */
    public void clear() {
        mPrinterAPI.clear();
    }

    /**
     * 复位打印机
     */
    public void resetPrinter() {
        mPrinterAPI.resetPrinter();
    }

    /**
     * 更新固件  建议开起线程
     *
     * @param inputStream 固件更新包的输入流
     * @return 更新结果
     */
    public int updateFirmware(InputStream inputStream) {
        return mPrinterAPI.updateFirmware(inputStream);
    }


    /**
     * 设置固件升级监听回调
     *
     * @param mFirmwareListener 升级结果监听回调实现对象
     */
    public void setmFirmwareListener(PrinterAPI.FirmwareListener mFirmwareListener) {
        mPrinterAPI.setmFirmwareListener(mFirmwareListener);
    }

    /**
     * 固件更新    建议开起线程
     *
     * @param file 更新包
     * @return 更新结果
     **/
    public int updateFirmware(File file) {
        return mPrinterAPI.updateFirmware(file);
    }

    /**
     * 获取打印机状态
     *
     * @return
     */
    public int getStatus() {
        return mPrinterAPI.getStatus();
    }

    /**
     * 设置打印机输出模式
     *
     * @param paperExitedOfPreparation 输出模式开关
     */
    public void setOutput(boolean paperExitedOfPreparation) {
        mPrinterAPI.setOutput(paperExitedOfPreparation);
    }

    private List<Byte> mList = new ArrayList<>();

    /**
     * 初始化打印机，并清空已缓存的指令
     *
     * @return
     */
    public int init() {
        byte[] reply = new byte[1];
        // The 0x07 byte is sent directly, bypassing both the buffer and the framed packet of
        // cutPaper. The buffer is emptied only when this exchange succeeds.
        int ret = writeToReadPrintByte(new byte[]{(byte) 0x07}, reply);
        if (ret < 0) {
            return ret;
        }
        mList.clear();
        // Returns the printer's single reply byte, as a signed value.
        return reply[0];
    }

    /***
     * 发送指令
     *
     * @param cmd 指令byte数组
     */
    public void sendOrder(byte[] cmd) {
        // Only appends to the buffer; nothing reaches the printer until cutPaper.
        for (byte byteCmd : cmd) {
            mList.add(byteCmd);
        }
    }

    /**
     * 打印并进纸
     *
     * @param n: 单位为 P/qd
     */
    public void printAndFeedPaper(int n) {
        mList.add((byte) 0x1B);
        mList.add((byte) 0x4A);
        // n is cast to a byte without a range check, so values outside 0..255 wrap.
        mList.add((byte) n);
    }

    /**
     * 反向进纸 (卡纸使用）
     *
     * @param n: 单位为 P/qd
     */
    public void printBackFlow(int n) {
        mList.add((byte) 0x1B);
        mList.add((byte) 0x4B);
        mList.add((byte) n);
    }

    /**
     * 反向进纸 (折行打印）
     *
     * @param n: 单位为 P/qd
     */
    public void printBackFlow2(int n) {
        mList.add((byte) 0x1B);
        mList.add((byte) 0x65);
        mList.add((byte) n);
    }

    /**
     * 设置行间距
     *
     * @param n: 单位为 P/qd
     */
    public void setLineSpace(int n) {
        if (n < 0 || n > 255) {
            return;
        }
        mList.add((byte) 0x1B);
        mList.add((byte) 0x33);
        mList.add((byte) n);
    }

    /**
     * print alignment(只对单行有效)
     *
     * @param type 0-居左,1-居中,2-居右
     */
    public void setAlignMode(int type) {
        // Accepts both 0..2 and the ASCII digits '0'..'2' (0x30..0x32). Anything else adds
        // nothing.
        if (type != 0 && type != 0x01 && type != 0x02 && type != 0x30 && type != 0x31 && type != 0x32) {
            return;
        }
        mList.add((byte) 0x1B);
        mList.add((byte) 0x61);
        mList.add((byte) type);
    }

    /**
     * 打印字符串
     *
     * @param text
     * @throws UnsupportedEncodingException
     */
    public void printString(String text) throws UnsupportedEncodingException {
        printString(text, "GBK", false);
    }

    /**
     * 打印字符串
     *
     * @param text   字符串
     * @param isFeed 字符串打印完后是否要换行
     * @throws UnsupportedEncodingException
     */
    public void printString(String text, String charsetName, boolean isFeed) throws UnsupportedEncodingException {
        byte[] data = text.getBytes(charsetName);
        for (byte da : data) {
            mList.add(da);
        }
        if (isFeed) {
            mList.add((byte) 0x0A);
        }
    }

    /**
     * 打印并换行
     */
    public void printFeed() {
        mList.add((byte) 0x0A);
    }


    /**
     * left margin(只对单行有效)
     *
     * @param nL n=nL+nH*256――左边间隙字节数
     * @param nH n=nL+nH*256――左边间隙字节数
     */
    public void setLeftMargin(int nL, int nH) {
        if (nL < 0 || nL > 255) {
            return;
        }
        if (nH < 0 || nH > 255) {
            return;
        }
        mList.add((byte) 0x1d);
        mList.add((byte) 0x4c);
        // Example: a gap of 300 is sent as nL = 44, nH = 1.
        mList.add((byte) nL);
        mList.add((byte) nH);
    }

    /**
     * 设置字符放大倍数
     *
     * @param hSize 水平放大倍数
     * @param vSize 垂直放大倍数
     */
    public void setCharSize(int hSize, int vSize) {

        if (vSize <= 0)
            vSize = 0;
        if (vSize >= 7)
            vSize = 7;

        // Puts hSize in the high nibble by reading its decimal value times ten as hex. hSize 2
        // gives "20", which parses to 0x20, and vSize 1 then makes 0x21. hSize is not clamped;
        // from 10 up the result no longer fits in a byte and the cast truncates it.
        String hCharSize = (hSize * 10) + "";
        int width = Integer.parseInt(hCharSize, 16);
        int Mul = width + vSize;
        mList.add((byte) 0x1D);
        mList.add((byte) 0x21);
        mList.add((byte) Mul);

    }

    /**
     * emphasized mode
     *
     * @param n n=0表示关闭，n!=0表示打开
     */
    public void setEmphasizedMode(int n) {
        if (n < 0 || n > 255) {
            return;
        }
        mList.add((byte) 0x1B);
        mList.add((byte) 0x45);
        mList.add((byte) n);
    }


    /**
     * 打印二维码
     *
     * @param text   需要打印的二维码
     * @param modeWidth  二维码宽度(modeWidth 1~16)
     * @param isCut  未使用
     */
    public void printQRCode(String text, int modeWidth, boolean isCut) {
        // isCut has no effect here; errorLevel 0 is used.
        printQRCode(text, modeWidth, 0, isCut);
    }

    /**
     * 打印二维码
     *
     * @param text       需要打印的二维码
     * @param modeWidth      二维码宽度（ modeWidth 1~16）
     * @param errorLevel 二维码容错等级(0-----3)
     * @param isCut      未使用
     */
    public void printQRCode(String text, int modeWidth, int errorLevel, boolean isCut) {
        // The empty check uses the String length, but the stored data comes from getBytes() in the
        // platform default charset, whose byte count may differ.
        int len = text.length();
        if (len <= 0) {
            return;
        }
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 4   存储容量
        mList.add((byte) 4);
        mList.add((byte) 0);
        //cn = 49
        mList.add((byte) 0x31);
        //fn -- 内部命令号
        mList.add((byte) 0x41);
        //n1 --表示选择使用二维码的类型 为 Model1
        mList.add((byte) 0x31);
        //n2 ---- 0
        mList.add((byte) 0x0);

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 49
        mList.add((byte) 0x31);
        //fn -- 内部命令号
        mList.add((byte) 0x43);
        //size -- 表示二维码图像模块大小  每个点的模块  范围1~16
        if (modeWidth >= 1 && modeWidth <= 16) {
            mList.add((byte) modeWidth);
        } else {
            mList.add((byte) 0x06);
        }

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 49
        mList.add((byte) 0x31);
        //fn -- 内部命令号
        mList.add((byte) 0x45);
        //纠错等级  范围0~3
        if (errorLevel >= 0 && errorLevel <= 3) {
            mList.add((byte) (errorLevel + 0x30));
        } else {
            mList.add((byte) 0x30);
        }

        byte[] qrcode = text.getBytes();
        int qrCodeLen = qrcode.length;

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //存入需要打印的文本内容信息
        //pL pH ――― param total = pH × 256 + pL  param = 3 + data.size()   存储容量    实际长度
        mList.add((byte) ((3 + qrCodeLen) & 0xFF));
        mList.add((byte) (((3 + qrCodeLen) >> 8) & 0xFF));
        //cn = 49
        mList.add((byte) 0x31);
        //fn -- 内部命令号   ----80 --存储内容
        mList.add((byte) 0x50);
        //m = 48
        mList.add((byte) 0x30);
        //存入打印数据信息
        for (byte q : qrcode) {
            mList.add(q);
        }
        //打印所存入的二维码数据
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 49
        mList.add((byte) 0x31);
        //fn -- 内部命令号
        mList.add((byte) 0x51);
        //m = 48
        mList.add((byte) 0x30);
    }

    /**
     * 打印PDF417码(编码方式为字节方式)
     *
     * @param content
     * @throws UnsupportedEncodingException
     */
    public void printPDF417(String content) throws UnsupportedEncodingException {
        printPDF417(0, 0, content);
    }

    /**
     *  打印PDF417码(编码方式为字节方式)
     *
     * @param columns 标签的列数
     * @param rows    标签的行数
     * @param content 需要打印的内容
     * @throws UnsupportedEncodingException
     */
    public void printPDF417(int columns, int rows, String content) throws UnsupportedEncodingException {
        printPDF417(columns, rows, 0, 0, content);
    }

    /**
     *  打印PDF417码(编码方式为字节方式)
     *
     * @param columns 标签的列数
     * @param rows    标签的行数
     * @param moduleW 每个模块的宽度
     * @param moduleH 每个模块的高度
     * @param content 需要打印的内容
     * @throws UnsupportedEncodingException
     */
    public void printPDF417(int columns, int rows, int moduleW, int moduleH, String content) throws UnsupportedEncodingException {
        printPDF417(columns, rows, moduleW, moduleH, 1, 0, content);
    }


    /**
     * 打印PDF417码(编码方式为字节方式)
     *
     * @param columns 标签的列数
     * @param rows    标签的行数
     * @param moduleW 每个模块的宽度
     * @param moduleH 每个模块的高度
     * @param level   纠错等级
     * @param isNorm  选项
     * @param content 需要打印的内容
     * @throws UnsupportedEncodingException
     */
    public void printPDF417(int columns, int rows, int moduleW, int moduleH, int level, int isNorm, String content) throws UnsupportedEncodingException {
        if (moduleW < 2 || moduleW > 8) {
            moduleW = 3;
        }
        if (moduleH < 2 || moduleH > 8) {
            moduleH = 3;
        }
        if (level < 1 || level > 40) {
            level = 1;
        }
        if (isNorm != 0 && isNorm != 1) {
            isNorm = 0;
        }
        byte[] data = content.getBytes("GBK");
        // The stored-data length is the GBK byte count plus 3. Example: 300 bytes give 303, so PL
        // 47 and PH 1.
        int PL = (data.length + 3) % 256;
        int PH = (data.length + 3) / 256;

        //1.选择记录的列数
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x41);
        // columns and rows are not range-checked; the cast keeps only their low byte.
        mList.add((byte) columns);
        //2. 选择记录的行数
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x42);
        mList.add((byte) rows);
        //3.选择宽度
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x43);
        mList.add((byte) moduleW);
        //4.设置每个模块的高度
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x44);
        mList.add((byte) moduleH);
        //5.设置纠错等级
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x45);
        mList.add((byte) 0x31);
        mList.add((byte) level);
        //6.选项[密度]
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x46);
        mList.add((byte) isNorm);
        //7.存储数据
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) PL);
        mList.add((byte) PH);
        mList.add((byte) 0x30);
        mList.add((byte) 0x50);
        mList.add((byte) 0x30);
        for (byte da : data) {
            mList.add(da);
        }
        //8.打印数据
        mList.add((byte) 0x1d);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x51);
        mList.add((byte) 0x30);
    }

    /**
     * 打印PDF417码
     *
     * @param text       需要打印的内容
     * @param errorLevel 纠错等级(0~7)
     * @param columns    列数(0~30)
     * @param rows       行数(3~90)
     */
    public void printPDFCode(String text, int errorLevel, int columns, int rows) {

        int len = text.length();
        if (len <= 0) {
            return;
        }

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x41);
        //列数  范围0~30
        if (columns >= 0 && columns <= 30) {
            // Column counts outside 0..30 fall back to 0.
            mList.add((byte) columns);
        } else {
            mList.add((byte) 0);
        }
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x42);
        //行数  范围3~90
        if (rows >= 3 && rows <= 90) {
            mList.add((byte) rows);
        } else {
            mList.add((byte) 0);
        }

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x43);
        //模块宽度
        mList.add((byte) 0x02);
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x44);
        //模块高度
        mList.add((byte) 0x02);

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x45);
        mList.add((byte) 0x30);
        //纠错等级  范围0~7
        if (errorLevel >= 0 && errorLevel <= 7) {
            mList.add((byte) (errorLevel + 0x30));
        } else {
            mList.add((byte) 0x38);
        }

        byte[] qrcode = text.getBytes();
        int qrCodeLen = qrcode.length;

        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //存入需要打印的文本内容信息
        //pL pH ――― param total = pH × 256 + pL  param = 3 + data.size()   存储容量    实际长度
        mList.add((byte) ((3 + qrCodeLen) % 256));
        mList.add((byte) ((3 + qrCodeLen) / 256));
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x50);
        //m = 48
        mList.add((byte) 0x30);
        //存入打印数据信息
        for (byte q : qrcode) {
            mList.add(q);
        }
        //打印所存入的条码数据
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        //pL pH ――― param total = pH × 256 + pL  param = 3   存储容量
        mList.add((byte) 3);
        mList.add((byte) 0);
        //cn = 48
        mList.add((byte) 0x30);
        //fn -- 内部命令号
        mList.add((byte) 0x51);
        //m = 48
        mList.add((byte) 0x30);
    }

    //----------------------------------------------------------------------------标签

    /**
     * 进入标签打印模式
     */
    public void intoPageMode() {
        mList.add((byte) 27);
        mList.add((byte) 76);
    }


    /**
     * 退出标签模式，并打印标签
     */
    public void quitPageMode() {
        mList.add((byte) 12);
    }


    /**
     * 标签模式下的打印 区域 大小
     *
     * @param x ---标签区域的起始横坐标
     * @param y ---标签区域的起始纵坐标
     * @param width  --标签区域的宽度
     * @param height --标签区域的高度
     */
    public void setPageModeSize(int x, int y, int width, int height) {
        mList.add((byte) 27);
        mList.add((byte) 87);

        // Each value is sent low byte first, so 384 gives 128, 1. Values are not checked, and
        // anything outside 0..65535 is truncated.
        mList.add((byte) (x % 256));
        mList.add((byte) (x / 256));

        mList.add((byte) (y % 256));
        mList.add((byte) (y / 256));

        mList.add((byte) (width % 256));
        mList.add((byte) (width / 256));

        mList.add((byte) (height % 256));
        mList.add((byte) (height / 256));
    }


    /**
     * 标签模式下的打印 坐标指定
     *
     * @param x --标签区域的横坐标
     * @param y --标签区域的纵坐标
     */
    public void printLocation(int x, int y) {
        // x is sent with ESC $ (27, 36) and y with GS $ (29, 36).
        mList.add((byte) 27);
        mList.add((byte) 36);
        mList.add((byte) (x % 256));
        mList.add((byte) (x / 256));
        mList.add((byte) 29);
        mList.add((byte) 36);
        mList.add((byte) (y % 256));
        mList.add((byte) (y / 256));
    }


    /**
     * absolute position
     *
     * @param nl n=nL+nH*256――左边间隙字节数
     * @param nh n=nL+nH*256――左边间隙字节数
     */
    public void setAbsolutePosition(int nl, int nh) {
        // Out-of-range values add nothing at all, unlike setCharSize, which clamps.
        if (0 <= nl && nl <= 255) {
            if (0 <= nh && nh <= 255) {
                mList.add((byte) 0x1B);
                mList.add((byte) 0x24);
                mList.add((byte) nl);
                mList.add((byte) nh);
            }
        }
    }

    /**
     * 保存图片到flash
     *
     * @param bitmap need to save
     * @return
     */
    public int downLoadNvBitmap(Bitmap bitmap) {
        // Goes straight to PrinterAPI rather than into the buffer.
        return mPrinterAPI.downLoadNvBitmap(new Bitmap[]{bitmap});
    }


    /**
     * 打印flash中的图像
     */
    public void printNvBitmap() {
        mList.add((byte) 0x1C);
        mList.add((byte) 0x70);
        mList.add((byte) 0x01);
        mList.add((byte) 0x30);
    }


    /**
     * cut paper，以 m=0x42、n=0 切纸，并发送缓存的全部指令
     *
     */
    public int cutPaper() {
        return cutPaper(0x42, 0x00);
    }

    /**
     * cut paper，打包并发送缓存的全部指令，等待一字节应答
     *
     * @param m m=48：走纸到切纸位置并切纸  m=49：走纸一段距离后切纸
     * @param n 走纸一段距离之后再切纸  若m=1，n为走纸距离
     */
    public int cutPaper(int m, int n) {
        // The line feed and cut command go into the buffer first, so the length and CRC below
        // cover them.
        mList.add((byte) 0x0a);
        mList.add((byte) 0x1d);
        mList.add((byte) 0x56);
        mList.add((byte) m);
        mList.add((byte) n);

        //包格式: 0x01 + 长度(2字节) + CRC(4字节) + 数据 + 0x02
        byte[] sendByte = new byte[mList.size() + 8];
        // The 8 extra bytes are the start byte, two length bytes, four CRC bytes and the end byte.
        // Example: 300 buffered bytes give a 308-byte packet.
        int index = 0;

        sendByte[index++] = 0x01;

        // Length is written high byte first, so 300 gives 0x01, 0x2C. A buffer over 65535 bytes
        // does not fit, and the cast truncates the high byte.
        sendByte[index++] = (byte) (mList.size() / 256);
        sendByte[index++] = (byte) (mList.size() % 256);

        int[] crc = crc32(mList);

        // The CRC goes high half first, each half high byte first, taking only the low 16 bits of
        // each half.
        sendByte[index++] = (byte) ((crc[0] >> 8) & 0xff);
        sendByte[index++] = (byte) (crc[0] & 0xff);
        sendByte[index++] = (byte) ((crc[1] >> 8) & 0xff);
        sendByte[index++] = (byte) (crc[1] & 0xff);

        for (Byte cmdByte : mList) {
            sendByte[index++] = cmdByte;
        }
        sendByte[index] = 0x02;
        Logger.i("sendByte: " + Utils.bytesToHexString(sendByte));

        byte[] reply = new byte[1];
        // The buffer is not cleared after sending; only init() empties it. A second cutPaper
        // without init() therefore sends the earlier commands again.
        int ret = writeToReadPrintByte(sendByte, reply);
        if (ret < 0) {
            return ret;
        }
        // A non-negative ret is a byte count. If it is 0, the reply byte keeps its default of 0.
        return reply[0];
    }


    //CRC32校验码表，每项拆为高16位和低16位
    private int[][] CRC32 = new int[256][2];

    //初始化CRC32表
    private void initTable() {
        // Fills the 256-entry table by running each index through eight shift-and-XOR rounds,
        // storing each result split into high and low 16 bits.
        int[] ret = new int[2];
        ret[0] = 0x0;
        ret[1] = 0x0;
        int[] polynomial = new int[2];
        // 60856 is 0xEDB8 and 33568 is 0x8320: the high and low halves of the 32-bit constant
        // XORed in whenever the bit shifted out is 1.
        polynomial[0] = 60856;
        polynomial[1] = 33568;
        for (int i = 0; i < 256; i++) {
            ret[0] = i / 65536;
            ret[1] = i % 65536;
            for (int j = 0; j < 8; j++) {
                // Tests the lowest bit of the 32-bit value before it is shifted out.
                if ((ret[1] & 1) > 0) {
                    ret = rightToMove(ret, 1);
                    ret[0] ^= polynomial[0];
                    ret[1] ^= polynomial[1];
                } else {
                    ret = rightToMove(ret, 1);
                }
            }
            CRC32[i][0] = ret[0];
            CRC32[i][1] = ret[1];
        }
    }

    //计算校验码
    private int[] crc32(List<Byte> bytes) {
        // Table-driven CRC over the buffered bytes. The 32-bit register is kept as two 16-bit
        // halves so every value passed to rightToMove stays in 0..65535. Only the low byte of the
        // register is combined with each data byte.
        int[] ret = new int[2];
        ret[0] = 65535;//初始值 高16位、低16位均为0xFFFF
        ret[1] = 65535;
        for (int i = 0; i < bytes.size(); i++) {
            // The & 0xff undoes the sign extension of negative Byte values and keeps the index in
            // 0..255.
            int[] b = CRC32[(ret[1] ^ bytes.get(i)) & 0xff];
            ret = rightToMove(ret, 8);
            ret[0] = b[0] ^ ret[0];
            ret[1] = b[1] ^ ret[1];
        }
        // XORing each int with 0xffffffff also sets its upper 16 bits, so both halves come back
        // negative. Callers must use only the low 16 bits of each half, as cutPaper does.
        ret[0] ^= 0xffffffff;
        ret[1] ^= 0xffffffff;
        return ret;
    }

    //实现右移操作
    private int[] rightToMove(int[] ret, int position) {
        // Shifts the 32-bit value held as {high 16 bits, low 16 bits} right by position bits,
        // filling with zeros. A bit leaving the high half enters the top of the low half. Example:
        // {0x0001, 0x0000} shifted by 1 gives {0x0000, 0x8000}.
        int[] result = new int[2];
        //a-高位

        StringBuilder retA = new StringBuilder(Integer.toBinaryString(ret[0]));
        // Both halves must lie in 0..65535. A negative int yields 32 binary digits, and the
        // padding loops below would then never stop at 16.
        StringBuilder retB = new StringBuilder(Integer.toBinaryString(ret[1]));
        //高位补齐到16位
        while (retA.length() != 16) {
            retA.insert(0, "0");
        }
        //低位补齐到16位
        while (retB.length() != 16) {
            retB.insert(0, "0");
        }

        String bits = retA.toString() + retB.toString();

        //整合字符串
        StringBuilder zeros = new StringBuilder();
        for (int i = 0; i < position; i++) {
            zeros.append("0");
        }
        // Dropping the last position characters and prefixing as many zeros is a logical right
        // shift on the 32-character string.
        String kept = bits.substring(0, bits.length() - position);
        String shifted = zeros + kept;
        result[0] = Integer.parseInt(shifted.substring(0, 16), 2);
        result[1] = Integer.parseInt(shifted.substring(16, shifted.length()), 2);
        return result;
    }
}
