/*
 * Wraps a serial device node through the native "serial_port" library. The constructor only checks
 * read/write access and, when either is missing, runs chmod through su. open() passes the stored
 * path, baud rate and flags to native code and keeps the returned descriptor. It also wraps that
 * descriptor in a FileInputStream. Every read, write, flush, poll and break call first checks the
 * descriptor through isOpen(). If the port is not open, they return -1 or do nothing, so the
 * expected order is construct, open, then I/O, then close.
 */
package com.talrenia.serial;

import android.util.Log;

import com.briletro.print.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class SerialPort {

    private static final String TAG = "SerialPort";

    static {
        // Loads the native library when the class is first used, before any native_* method can be
        // called.
        System.loadLibrary("serial_port");
    }
    /**
     * Becomes false only when the su/chmod attempt throws; open() then refuses to run.
     */
    private boolean isPermission;

    /**
     * Starts at -1 and is assigned from native_open; isOpen() treats any negative value as not
     * open.
     */
    private int fd = -1;
    private FileInputStream mFileInputStream;
    private final String mName;
    private int mBaudRate;
    private int mFlag;

    public int getFd() {
        return fd;
    }

    /**
     * 读取串口数据流
     */
    public FileInputStream getFileInputStream() {
        return mFileInputStream;
    }

    public SerialPort(File device, int baudrate, int flags) {

        isPermission = true;
        // The su attempt runs only when either read or write access is missing.
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process su;
                su = Runtime.getRuntime().exec("su");
                // The trailing exit ends the shell session, so waitFor() below can return.
                String cmd = "chmod 777 " + device.getAbsolutePath() + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().flush();
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    // Result is not acted on; a later open() reports the failure
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure to start su or send the command lands here and blocks later opens.
                isPermission = false;
            }
        }
        mName = device.getAbsolutePath();
        mBaudRate = baudrate;
        mFlag = flags;
    }

    public boolean open(int readSize) throws IOException {

        if (!isPermission) {
            Log.i(TAG, "open: 没有权限读取");
            return false;
        }

        // Only negative sizes are rejected; zero is passed through to native_open.
        if (readSize < 0) {
            Logger.e("open 参数不对 readSize", readSize);
            return false;
        }
        fd = native_open(mName, mBaudRate, mFlag, readSize);

        // A negative result leaves fd negative, so later I/O calls see the port as not open.
        if (fd < 0) {
            Log.i(TAG, "open: 打开失败");
            return false;
        }

        try {
            // Points a Java FileDescriptor at the native descriptor so that getFileInputStream()
            // reads from the same device.
            FileDescriptor fileDescriptor = new FileDescriptor();
            Class clazz= fileDescriptor.getClass();
            Field descriptorField= clazz.getDeclaredField("descriptor");
            descriptorField.setAccessible(true);
            descriptorField.setInt(fileDescriptor,fd);
            mFileInputStream = new FileInputStream(fileDescriptor);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Logger.i("创建 fileInputStream 失败");
            // Releases the native side when the wrapper cannot be built.
            native_close();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void close() throws IOException {
        if (isOpen()) {
            native_close();
        }

    }

    private boolean isOpen() {
        if (fd < 0) {
            Log.i(TAG, "close: 串口未打开");
            return false;
        }
        return true;
    }

    public String getName() {
        return mName;
    }

    public int read(ByteBuffer buffer) throws IOException {
        if (isOpen()) {
            // Asks native code for as many bytes as the buffer has remaining; a closed port gives
            // -1.
            return native_read_direct(buffer, buffer.remaining());
        }
        return -1;
    }

    public int read(byte[] buffer, int length) throws IOException {
        if (isOpen()) {
            return native_read_array(buffer, length);
        }
        return -1;
    }

    public int read(byte[] buffer) throws IOException {
        // Uses the whole array as the requested length.
        return read(buffer, buffer.length);
    }

    /**
     * Unlike read(ByteBuffer), the byte count comes from the caller rather than from
     * buffer.remaining().
     */
    public int write(ByteBuffer buffer, int length) throws IOException {
        if (isOpen()) {
            return native_write_direct(buffer, length);
        }
        return -1;
    }

    public int write(byte[] buffer, int length) throws IOException {
        if (isOpen()) {
            return native_write_array(buffer, length);
        }
        return -1;
    }

    private native void native_send_break();

    public void sendBreak() {
        if (isOpen()) {
            native_send_break();
        }
    }

    /**
     * 打开串口
     */
    private native int native_open(String name, int baudrate, int flags, int readSize) throws IOException;

    /**
     * 关闭串口
     */
    private native void native_close();

    /**
     * 读取数组
     */
    private native int native_read_array(byte[] buffer, int length) throws IOException;

    /**
     * 读取直接缓冲区
     */
    private native int native_read_direct(ByteBuffer buffer, int length) throws IOException;

    /**
     * 写数组
     */
    private native int native_write_array(byte[] buffer, int length) throws IOException;

    /**
     * 写直接缓冲区
     */
    private native int native_write_direct(ByteBuffer buffer, int length) throws IOException;

    /**
     * 串口清除指定动作
     */
    private native int native_flush( int flushFlag);
    public void flush(int flushFlag){
        if (isOpen()) {
             // The native return value is discarded.
             native_flush(flushFlag);
        }
    }

    /**
     * 设置读取时的标志
     */
    private native void native_readFlag( int flag);

    public void setReadFlag(int flag){
        if (isOpen()){
            native_readFlag(flag);
        }
    }

    /**
     * 调用底层的poll函数，设置超时时间
     */
    private native int native_poll(int inTime) throws Exception;

    /**
     * Both a closed port and any exception from native_poll map to -1, so callers cannot tell them
     * apart from the result alone.
     */
    public int poll(int inTime){
        try {
            if (!isOpen()){
                return -1;
            }else {
                return native_poll(inTime);
            }
        }
        catch (Exception e){
            return -1;
        }
    }
}
