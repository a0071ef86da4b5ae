/*
 * Turns bytes into space-separated two-digit uppercase hex, so {0x1B, 0x40} gives "1B 40"; masking
 * with 0xff keeps 0x96 from printing as negative.
 */
package com.briletro.print.log;

/**
 * 日志辅助工具
 */
public class Utils {

    /**
     * byte 数组转为十六进制字符串，每字节两位大写字符，以空格分隔
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
