/*
 * Prints a bitmap as an order on the shared PrinterAPI singleton and turns the printer's status
 * byte into a result code. printOrder first makes sure a connection exists, reconnecting over USB
 * if needed. It prints and cuts only when status bit 0x08 is set, then reads the status again. The
 * codes are -101 for no connection, -2xx for a state before printing, -3xx for a state after
 * printing, -401 for an I/O failure, and 100 or 101 for success.
 */
package com.briletro.print.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.briletro.print.io.USBAPI;

import java.io.IOException;

public class OrderPrinterAPI {

    private static volatile OrderPrinterAPI mOrderPrinterAPI;
    private volatile PrinterAPI mPrinterAPI;
    private volatile Context mContext;

    private OrderPrinterAPI(Context mContext) {
        this.mPrinterAPI = PrinterAPI.getInstance();
        this.mContext = mContext;
    }

    public static OrderPrinterAPI getInstance(Context mContext) {
        if (null == mOrderPrinterAPI) {
            synchronized (OrderPrinterAPI.class) {
                if (null == mOrderPrinterAPI) {
                    mOrderPrinterAPI = new OrderPrinterAPI(mContext);
                }
            }
        }
        return mOrderPrinterAPI;
    }

    /**
     * @param bmp sdk 中图片自带黑白颜色处理
     */
    public int printOrder(Bitmap bmp) {
        if (isConnect()) {
            int prePrintState = getState();
            if ((prePrintState & 0x08) > 0) {
                try {
                    mPrinterAPI.printRasterBitmap(bmp);  //打印图片
                    mPrinterAPI.cutPaper(66, 0);    //切纸
                    // Waits 500 ms after the cut before the status is read again.
                    SystemClock.sleep(500);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -401;
                }
                return getPostPrintCode(getState());
            } else {
                return getPrePrintCode(prePrintState);
            }
        } else {
            return -101;  //连接订单打印机失败
        }
    }

    /**
     * 判断与打印机连接情况，未连接时，自动尝试连接三次
     *
     * @return
     */
    private Boolean isConnect() {
        if (mPrinterAPI.isConnect()) {
            return true;
        }
        // A failed attempt sleeps 500, 1000 and then 1500 ms, so three failures wait 3 seconds in
        // total before returning false.
        for (int i = 1; i <= 3; i++) {
            if (mPrinterAPI.connect(new USBAPI(mContext)) == 0) {
                SystemClock.sleep(100);
                return true;
            }
            SystemClock.sleep(i * 500);
        }
        return false;
    }

    /**
     * 获取状态，最多读取两次，第3位(0x08)置位时立即返回
     *
     * @return 状态字节
     */
    private int getState() {
        int status = -1;
        // Masks each reading to its low byte and sleeps 200 ms and then 400 ms, returning early
        // once bit 0x08 is set.
        for (int i = 1; i <= 2; i++) {
            status = mPrinterAPI.getStatusByControl();
            status = status & 0xff;
            SystemClock.sleep(i * 200);
            if ((status & 0x08) > 0) {
                return status;
            }
        }
        return status;
    }

    /**
     * 传入初始状态
     * @param state
     * @return
     */
    private int getPrePrintCode(int state) {
        // Bits are checked in a fixed priority order, so 0x84 gives -201, not -203.
        if ((state & 0x80) > 0) {
            return -201;
        } else if ((state & 0x20) > 0) {
            return -202;
        } else if ((state & 0x04) > 0) {
            return -203;
        } else if ((state & 0x02) > 0) {
            return -204;
        }
        return -299;
    }

    /**
     * 传入命令状态
     * @param state
     * @return
     */
    private int getPostPrintCode(int state) {
        if ((state & 0x80) > 0) {
            return -301;
        } else if ((state & 0x20) > 0) {
            return -302;
        } else if ((state & 0x04) > 0) {
            return -303;
        } else if ((state & 0x02) > 0) {
            return -304;
        } else if ((state & 0x40) > 0) {
            return 101;
        } else if ((state & 0x08) > 0) {
            return 100;
        }
        return -399;
    }
}
