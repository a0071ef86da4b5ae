/*
 * Talks to the first attached USB device that has a printer-class interface. openDevice either
 * requests permission, or opens and claims that interface and records its bulk endpoints. Writes
 * and reads use bulk transfers on those endpoints, and the port status comes from a class control
 * request. All methods lock the instance, and a non-null mConnection is what marks the device
 * open.
 */
package com.briletro.print.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB 打印机接口：查找带打印机类接口的设备，批量端点读写，
 * 以打印机类 GET_PORT_STATUS 控制请求读取端口状态
 */
public class USBAPI implements InterfaceAPI {

    private static final String ACTION_USB_PERMISSION = "com.briletro.print.USB_PERMISSION";
    private static final int WRITE_TIMEOUT = 3000;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;

    public USBAPI(Context context) {
        this.mContext = context;
        this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * @return 0,成功；-1,未找到打印机；-2,没有权限(已申请)；-3,打开失败
     */
    @Override
    public synchronized int openDevice() {
        // The first printer-class interface found wins; getDeviceList does not define the order of
        // devices.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    continue;
                }
                // The permission request is answered later by broadcast, so -2 is returned at once
                // and openDevice has to be called again after it is granted.
                if (!mUsbManager.hasPermission(device)) {
                    PendingIntent intent = PendingIntent.getBroadcast(mContext, 0,
                            new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                    mUsbManager.requestPermission(device, intent);
                    return -2;
                }
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                // claimInterface with force true detaches any kernel driver; a connection that was
                // opened but not claimed is closed before returning -3.
                if (connection == null || !connection.claimInterface(usbInterface, true)) {
                    if (connection != null) {
                        connection.close();
                    }
                    return -3;
                }
                // Only bulk endpoints are kept, and for each direction the last one found is the
                // one recorded.
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            mEndpointOut = endpoint;
                        } else {
                            mEndpointIn = endpoint;
                        }
                    }
                }
                mConnection = connection;
                mInterface = usbInterface;
                return 0;
            }
        }
        return -1;
    }

    @Override
    public synchronized int closeDevice() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        return 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public synchronized int writeBuffer(byte[] buffer, int offset, int length) {
        if (mConnection == null || mEndpointOut == null) {
            return -1;
        }
        int written = 0;
        // Bulk transfers may accept fewer bytes than asked, so this loops; a zero or negative
        // transfer returns -1 even if part was already sent.
        while (written < length) {
            int ret = mConnection.bulkTransfer(mEndpointOut, buffer, offset + written, length - written, WRITE_TIMEOUT);
            if (ret <= 0) {
                return -1;
            }
            written += ret;
        }
        return written;
    }

    @Override
    public synchronized int readBuffer(byte[] buffer, int offset, int length, int timeout) {
        if (mConnection == null || mEndpointIn == null) {
            return -1;
        }
        // Returns bulkTransfer's byte count, or a negative value on timeout or failure.
        return mConnection.bulkTransfer(mEndpointIn, buffer, offset, length, timeout);
    }

    @Override
    public synchronized int getPortStatus() {
        if (mConnection == null) {
            return -1;
        }
        byte[] status = new byte[1];
        // 0xA1: 设备到主机、类请求、接口；请求 1 为 GET_PORT_STATUS
        int ret = mConnection.controlTransfer(0xA1, 1, 0, mInterface.getId(), status, 0, 1, WRITE_TIMEOUT);
        // Only a one-byte answer counts; it is masked to 0~255.
        return (ret == 1) ? status[0] & 0xff : -1;
    }
}
