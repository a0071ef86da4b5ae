/*
 * Keeps one shared ESC/POS command layer over a single InterfaceAPI connection. connect stores the
 * IO only after openDevice succeeds. Commands are built as byte arrays and written through
 * sendOrder, which gives -1 while not connected. Queries go through query, which writes, waits up
 * to READ_TIMEOUT ms for one reply read, and maps no data to -2. The synchronized methods share
 * the instance monitor, so another thread's command cannot split a query's write and read.
 * Firmware updates buffer the whole image, send a length header, then send 512-byte packets that
 * each need an ACK byte, and report the result to an optional listener.
 */
package com.briletro.print.escpos;

import android.graphics.Bitmap;

import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.utils.PrintImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 说 明:各打印机 API 共用的 ESC/POS 指令单例，通过 InterfaceAPI 收发数据。
 * 返回值：0 成功，-1 未连接或写入失败，-2 无应答或应答错误
 */
public class PrinterAPI {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PrinterAPI mPrinterAPI;
    /**
     * Null whenever no device is connected; volatile because getStatusByControl reads it without
     * the lock.
     */
    private volatile InterfaceAPI mIO;
    private volatile FirmwareListener mFirmwareListener;

    /**
     * Milliseconds that query waits for a reply.
     */
    private static final int READ_TIMEOUT = 1000;
    private static final int FIRMWARE_PACKET = 512;
    private static final byte ACK = 0x06;

    /**
     * 固件升级结果回调
     */
    public interface FirmwareListener {
        /**
         * @param result 0,升级成功；<0,失败
         */
        void onFirmwareResult(int result);
    }

    private PrinterAPI() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static PrinterAPI getInstance() {
        if (null == mPrinterAPI) {
            synchronized (PrinterAPI.class) {
                if (null == mPrinterAPI) {
                    mPrinterAPI = new PrinterAPI();
                }
            }
        }
        return mPrinterAPI;
    }

    /**
     * 连接IO，已有的连接先断开
     *
     * @return 0,已连接；<0,IO 打开失败的返回值
     */
    public synchronized int connect(InterfaceAPI io) {
        // The old connection is closed before the new device is opened, so a failed open leaves
        // nothing connected.
        disconnect();
        int ret = io.openDevice();
        if (ret == 0) {
            mIO = io;
        }
        return ret;
    }

    public synchronized int disconnect() {
        if (mIO != null) {
            mIO.closeDevice();
            mIO = null;
        }
        return 0;
    }

    public synchronized boolean isConnect() {
        return mIO != null && mIO.isOpen();
    }

    /**
     * 发送指令
     *
     * @return 0,全部写入；-1,未连接或写入失败
     */
    public synchronized int sendOrder(byte[] cmd) {
        if (!isConnect()) {
            return -1;
        }
        // A short write counts as failure: a 10-byte command that writeBuffer reports as 6 bytes
        // gives -1.
        return (mIO.writeBuffer(cmd, 0, cmd.length) == cmd.length) ? 0 : -1;
    }

    /**
     * @return 读到的字节数；<0,未连接或没有读到数据
     */
    public synchronized int readIO(byte[] buffer, int offset, int length, int timeout) {
        if (!isConnect()) {
            return -1;
        }
        return mIO.readBuffer(buffer, offset, length, timeout);
    }

    /**
     * 发送指令并读取应答
     *
     * @return 读到的字节数；-1,写入失败；-2,没有应答
     */
    private synchronized int query(byte[] cmd, byte[] reply) {
        // Reentrant: sendOrder and readIO lock the same monitor that is already held here.
        if (sendOrder(cmd) != 0) {
            return -1;
        }
        int ret = readIO(reply, 0, reply.length, READ_TIMEOUT);
        // Zero bytes is treated like a timeout, so a positive result is always the byte count.
        return (ret <= 0) ? -2 : ret;
    }

    /**
     * @return USB 端口状态字节；<0,失败
     */
    public int getStatusByControl() {
        // Reads the field once into a local so a concurrent disconnect cannot null it between the
        // check and the call; this method does not take the lock.
        InterfaceAPI io = mIO;
        return (io == null) ? -1 : io.getPortStatus();
    }

    /**
     * DLE EOT 1 实时状态
     *
     * @return 状态字节(0~255)；<0,失败
     */
    public int getStatus() {
        byte[] reply = new byte[1];
        int ret = query(new byte[]{0x10, 0x04, 0x01}, reply);
        // Masking turns the signed byte into 0~255, e.g. 0x96 gives 150 rather than -106.
        return (ret < 0) ? ret : reply[0] & 0xff;
    }

    /**
     * ESC @ 初始化打印机
     */
    public int init() {
        return sendOrder(new byte[]{0x1B, 0x40});
    }

    /**
     * 打印字符串，isFeed 时追加 LF
     */
    public int printString(String text, String charsetName, boolean isFeed) throws UnsupportedEncodingException {
        byte[] data = text.getBytes(charsetName);
        if (isFeed) {
            data = concat(data, new byte[]{0x0A});
        }
        return sendOrder(data);
    }

    /**
     * GS w n 条码模块宽度
     */
    public int setBarCodeWidth(int n) {
        return sendOrder(new byte[]{0x1D, 0x77, (byte) n});
    }

    /**
     * GS h n 条码高度
     */
    public int setBarCodeHeight(int n) {
        return sendOrder(new byte[]{0x1D, 0x68, (byte) n});
    }

    /**
     * GS k m n d1...dn 打印一维条码
     *
     * @param m   条码类型(65~73)
     * @param len 数据长度 n
     */
    public int printBarCode(int m, int len, String text) throws UnsupportedEncodingException {
        // len is sent as given and is not checked against the GBK byte count of text.
        return sendOrder(concat(new byte[]{0x1D, 0x6B, (byte) m, (byte) len}, text.getBytes("GBK")));
    }

    /**
     * GS ( k：选择 Model 2、模块大小(1~16，否则为 6)、纠错等级 L、存储数据、打印；isCut 时切纸
     */
    public int printQRCode(String text, int size, boolean isCut) throws UnsupportedEncodingException {
        byte[] data = text.getBytes("GBK");
        // The store function's length counts the three bytes 0x31 0x50 0x30 plus the data, e.g. 19
        // GBK bytes give 22, sent as pL 0x16, pH 0x00.
        int len = data.length + 3;
        // Sizes outside 1~16 fall back to 6, so size 20 sends 6.
        byte[] cmd = concat(new byte[]{
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) ((size >= 1 && size <= 16) ? size : 6),
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30,
                0x1D, 0x28, 0x6B, (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), 0x31, 0x50, 0x30}, data);
        // The print function must follow the stored data, so it is appended after it.
        cmd = concat(cmd, new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        int ret = sendOrder(cmd);
        // Cutting is only attempted when the QR command was written, and its result replaces the
        // return value.
        if (ret == 0 && isCut) {
            ret = cutPaper(0x42, 0);
        }
        return ret;
    }

    /**
     * 以 GS v 0 光栅位图打印
     */
    public int printRasterBitmap(Bitmap bmp) throws IOException {
        return sendOrder(PrintImageUtils.parseBmpToByte(bmp));
    }

    /**
     * GS L nL nH 左边距
     */
    public int setLeftMargin(int nL, int nH) {
        return sendOrder(new byte[]{0x1D, 0x4C, (byte) nL, (byte) nH});
    }

    /**
     * ESC a n 对齐方式
     */
    public int setAlignMode(int n) {
        return sendOrder(new byte[]{0x1B, 0x61, (byte) n});
    }

    /**
     * GS FF 进纸到标签起始位置
     */
    public int feedToStartPos() {
        return sendOrder(new byte[]{0x1D, 0x0C});
    }

    /**
     * GS V m n 切纸
     */
    public int cutPaper(int m, int n) {
        return sendOrder(new byte[]{0x1D, 0x56, (byte) m, (byte) n});
    }

    /**
     * GS ( A 打印自检页
     */
    public int selfTestPage() {
        return sendOrder(new byte[]{0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02});
    }

    /**
     * DLE DC4 fn8 清除接收和打印缓冲区
     */
    public int clear() {
        return sendOrder(new byte[]{0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08});
    }

    /**
     * DLE ENQ 2 清除缓冲区后从错误中恢复
     */
    public int resetPrinter() {
        return sendOrder(new byte[]{0x10, 0x05, 0x02});
    }

    /**
     * GS I 65 固件版本
     *
     * @return 版本文本；失败时为 null
     */
    public String getPrinterVersion() {
        return getPrinterInfo(65);
    }

    /**
     * GS I 67 打印机型号
     *
     * @return 型号文本；失败时为 null
     */
    public String getPrinterType() {
        return getPrinterInfo(67);
    }

    /**
     * 应答格式为 "_" + 文本 + NUL
     */
    private String getPrinterInfo(int n) {
        byte[] reply = new byte[64];
        int len = query(new byte[]{0x1D, 0x49, (byte) n}, reply);
        // A failed query (negative) or a reply without the leading '_' gives null.
        if (len < 1 || reply[0] != '_') {
            return null;
        }
        int end = 1;
        // Stops at the NUL or at the last byte read: "_V1.02\0" (7 bytes) stops at index 6 and
        // yields "V1.02", decoded with the platform default charset.
        while (end < len && reply[end] != 0) {
            end++;
        }
        return new String(reply, 1, end - 1);
    }

    public int getSwitch1Value() {
        return getSwitchValue(1);
    }

    public int getSwitch2Value() {
        return getSwitchValue(2);
    }

    /**
     * GS ( E fn4 读取存储开关，应答为 "7!" + 8 个 '0'/'1'(从第 8 位到第 1 位) + NUL
     *
     * @return 开关值(0~255)；<0,失败
     */
    private int getSwitchValue(int switchNo) {
        byte[] reply = new byte[11];
        int len = query(new byte[]{0x1D, 0x28, 0x45, 0x02, 0x00, 0x04, (byte) switchNo}, reply);
        // Passes query's -1 or -2 through unchanged.
        if (len < 0) {
            return len;
        }
        // Needs the 2 prefix bytes and the 8 digits; the trailing NUL is not checked.
        if (len < 10 || reply[0] != '7' || reply[1] != '!') {
            return -2;
        }
        int value = 0;
        for (int i = 2; i < 10; i++) {
            if (reply[i] != '0' && reply[i] != '1') {
                return -2;
            }
            // The first digit is bit 8, so "7!00000101" builds 5.
            value = (value << 1) | (reply[i] - '0');
        }
        return value;
    }

    /**
     * GS ( E fn3 只修改存储开关 switchNo 的第 switchBit 位(1~8)，其它位发送 '2' 保持不变
     */
    public int setSwitchValue(int switchNo, int switchBit, Boolean value) {
        // Rejects the bit number before anything is sent.
        if (switchBit < 1 || switchBit > 8) {
            return -1;
        }
        byte[] cmd = {0x1D, 0x28, 0x45, 0x0A, 0x00, 0x03, (byte) switchNo, '2', '2', '2', '2', '2', '2', '2', '2'};
        // Bits 8..1 map to cmd[7]..cmd[14], so switchBit 3 sets cmd[12]; the other seven stay '2'.
        cmd[7 + 8 - switchBit] = (byte) (value ? '1' : '0');
        return sendOrder(cmd);
    }

    /**
     * 输出模式：ESC # # P O U T n，n 为 '1'(出纸预备)或 '0'
     */
    public int setOutput(boolean paperExitedOfPreparation) {
        return sendOrder(new byte[]{0x1B, 0x23, 0x23, 'P', 'O', 'U', 'T', (byte) (paperExitedOfPreparation ? '1' : '0')});
    }

    /**
     * FS q n 将位图下载到 NV 存储，列格式(每列自上而下，每字节高位在上)
     */
    public int downLoadNvBitmap(Bitmap[] bitmaps) {
        byte[] cmd = {0x1C, 0x71, (byte) bitmaps.length};
        for (Bitmap bmp : bitmaps) {
            // The header for each bitmap gives width and height in bytes, each rounded up to 8
            // dots and sent low byte first.
            int xBytes = (bmp.getWidth() + 7) / 8;
            int yBytes = (bmp.getHeight() + 7) / 8;
            // The data is xBytes*8 columns, each yBytes bytes tall, so an 8x9 bitmap takes 8*2 =
            // 16 bytes.
            byte[] image = new byte[4 + xBytes * 8 * yBytes];
            image[0] = (byte) (xBytes % 256);
            image[1] = (byte) (xBytes / 256);
            image[2] = (byte) (yBytes % 256);
            image[3] = (byte) (yBytes / 256);
            for (int x = 0; x < bmp.getWidth(); x++) {
                for (int y = 0; y < bmp.getHeight(); y++) {
                    if (PrintImageUtils.isBlack(bmp.getPixel(x, y))) {
                        // The data is column-major with yBytes bytes per column: pixel (7,8) in
                        // that 8x9 bitmap sets image[4+7*2+1] = image[19] to 0x80.
                        image[4 + x * yBytes + y / 8] |= (byte) (0x80 >> (y % 8));
                    }
                }
            }
            cmd = concat(cmd, image);
        }
        return sendOrder(cmd);
    }

    public void setmFirmwareListener(FirmwareListener mFirmwareListener) {
        this.mFirmwareListener = mFirmwareListener;
    }

    /**
     * 固件升级：先发 ESC # # U P D T + 固件长度(4 字节，高位在前)，
     * 再按 512 字节分包发送，每包读回一字节应答 ACK(0x06)。结果同时通知 FirmwareListener
     *
     * @return 0,成功；-1,读取或写入失败；-2,应答缺失或错误
     */
    public int updateFirmware(InputStream inputStream) {
        int ret;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads to the end of the stream, holding the whole image in memory.
            while ((n = inputStream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] image = out.toByteArray();
            int len = image.length;
            // The length goes high byte first: 700 bytes give 0, 0, 2, 188.
            ret = sendOrder(new byte[]{0x1B, 0x23, 0x23, 'U', 'P', 'D', 'T',
                    (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
            byte[] ack = new byte[1];
            // Stops at the first failure, since ret must stay 0; 700 bytes go as 512 then 188.
            for (int off = 0; ret == 0 && off < len; off += FIRMWARE_PACKET) {
                ret = query(Arrays.copyOfRange(image, off, Math.min(off + FIRMWARE_PACKET, len)), ack);
                if (ret > 0) {
                    // A positive ret means one byte arrived, and anything but ACK becomes -2; a -1
                    // or -2 from query is kept.
                    ret = (ack[0] == ACK) ? 0 : -2;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        }
        // The listener hears every outcome, failures included.
        return notifyFirmware(ret);
    }

    public int updateFirmware(File file) {
        // The stream is closed after the update; a file that cannot be opened is reported as -1,
        // to the listener too.
        try (InputStream inputStream = new FileInputStream(file)) {
            return updateFirmware(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return notifyFirmware(-1);
        }
    }

    private int notifyFirmware(int result) {
        // Local copy so the listener cannot change between the null check and the call.
        FirmwareListener listener = mFirmwareListener;
        if (listener != null) {
            listener.onFirmwareResult(result);
        }
        return result;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
