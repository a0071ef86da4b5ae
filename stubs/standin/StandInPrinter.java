package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a USB printer, a device that can't be had here: a Robolectric shadow of
 * UsbDeviceConnection (named in robolectric.properties) plus {@link #attach} to plug a
 * printer-class UsbDevice into Robolectric's UsbManager. It records every bulk OUT write, answers a
 * bulk IN read with the reply that its caller set for the last command written (longest matching
 * prefix, once per command; nothing set means no reply), and answers the printer class
 * GET_PORT_STATUS request with a settable byte. It knows no printer protocol.
 */
@Implements(UsbDeviceConnection.class)
public class StandInPrinter {

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final Map<String, byte[]> replies = new LinkedHashMap<>();
    private static byte[] lastCommand;
    private static int portStatus;

    /** Plugs a fresh printer into the UsbManager, with or without the app's permission. */
    public static synchronized UsbDevice attach(Context context, boolean permitted) {
        received.reset();
        replies.clear();
        lastCommand = null;
        portStatus = 0;
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0,
                "Stand-in", "Printer", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** The printer answers a command that starts with {@code prefix} with {@code reply}. */
    public static synchronized void reply(byte[] prefix, byte[] reply) {
        replies.put(new String(prefix, StandardCharsets.ISO_8859_1), reply);
    }

    public static synchronized void setPortStatus(int status) {
        portStatus = status;
    }

    /** Everything written since attach or the last call, then forgotten. */
    public static synchronized byte[] takeReceived() {
        byte[] bytes = received.toByteArray();
        received.reset();
        return bytes;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (StandInPrinter.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received.write(buffer, offset, length);
                lastCommand = Arrays.copyOfRange(buffer, offset, offset + length);
                return length;
            }
            byte[] reply = null;
            int matched = -1;
            String command = lastCommand == null ? null : new String(lastCommand, StandardCharsets.ISO_8859_1);
            for (Map.Entry<String, byte[]> entry : replies.entrySet()) {
                if (command != null && command.startsWith(entry.getKey()) && entry.getKey().length() > matched) {
                    matched = entry.getKey().length();
                    reply = entry.getValue();
                }
            }
            lastCommand = null;
            if (reply == null) {
                return -1;
            }
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        if (requestType == 0xA1 && request == 1 && length > 0) {
            buffer[offset] = (byte) portStatus;
            return 1;
        }
        return -1;
    }
}
