package com.briletro.print.io;

/**
 * IO 抽象接口，PrinterAPI 通过它与打印机通讯
 */
public interface InterfaceAPI {

    /**
     * 打开设备
     *
     * @return 0,成功；<0,失败
     */
    int openDevice();

    /**
     * 关闭设备
     *
     * @return 0,成功
     */
    int closeDevice();

    /**
     * @return true,设备已打开
     */
    boolean isOpen();

    /**
     * 写入数据
     *
     * @return 写入的字节数；<0,失败
     */
    int writeBuffer(byte[] buffer, int offset, int length);

    /**
     * 读取数据，最多等待 timeout 毫秒
     *
     * @return 读到的字节数；<0,超时或失败
     */
    int readBuffer(byte[] buffer, int offset, int length, int timeout);

    /**
     * 读取端口状态字节
     *
     * @return 状态字节(0~255)；<0,失败
     */
    int getPortStatus();
}
