package com.briletro.print.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.briletro.print.io.USBAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class BellPrinterAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BellPrinterAPI api = BellPrinterAPI.getInstance(context);

    @Before
    public void connect() {
        StandInPrinter.attach(context, true);
        assertEquals(0, api.connect(new USBAPI(context)));
    }

    @Test
    public void connectAndDisconnect() {
        assertTrue(api.isConnect());
        assertEquals(0, api.disconnect());
        assertFalse(api.isConnect());
        assertEquals(BellPrinterAPI.STRINGLONG, api.writePrintByte(new byte[]{1}));
        StandInPrinter.attach(context, false);
        assertEquals(-2, api.connect(new USBAPI(context)));
        assertFalse(api.isConnect());
    }

    @Test
    public void rawExchange() {
        assertEquals(1, api.writePrintByte(new byte[]{0x1B, 0x40}));
        StandInPrinter.reply(new byte[]{0x10, 0x04}, new byte[]{0x12, 0x34});
        byte[] reply = new byte[2];
        assertEquals(2, api.writeToReadPrintByte(new byte[]{0x10, 0x04, 0x01}, reply));
        assertArrayEquals(new byte[]{0x12, 0x34}, reply);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x10, 0x04, 0x01}, StandInPrinter.takeReceived());
        assertEquals(BellPrinterAPI.NOSUPPROT, api.writeToReadPrintByte(new byte[]{0x1D, 0x49, 65}, reply));
    }

    @Test
    public void housekeeping() {
        api.clear();
        api.resetPrinter();
        api.setOutput(true);
        assertArrayEquals(new byte[]{0x10, 0x14, 8, 1, 3, 20, 1, 6, 2, 8, 0x10, 0x05, 2,
                0x1B, 0x23, 0x23, 'P', 'O', 'U', 'T', '1'}, StandInPrinter.takeReceived());
        StandInPrinter.reply(new byte[]{0x10, 0x04, 0x01}, new byte[]{(byte) 0x96});
        assertEquals(0x96, api.getStatus());
    }

    @Test
    public void documentIsSentAsOnePacketWithItsCrc32() throws Exception {
        StandInPrinter.reply(new byte[]{0x07}, new byte[]{0x00});
        api.printString("stale", "GBK", false);
        assertEquals(0, api.init());
        api.setAlignMode(1);
        api.setCharSize(2, 1);
        api.printString("AB", "GBK", true);
        api.printQRCode("Q", 4, false);
        api.printPDF417("PDF");
        api.printPDFCode("PDF", 1, 2, 3);
        assertEquals(1, StandInPrinter.takeReceived().length);

        StandInPrinter.reply(new byte[]{0x01}, new byte[]{0x55});
        assertEquals(0x55, api.cutPaper());
        byte[] packet = StandInPrinter.takeReceived();
        byte[] data = Arrays.copyOfRange(packet, 7, packet.length - 1);
        byte[] head = {0x1B, 0x61, 1, 0x1D, 0x21, 0x21, 'A', 'B', 0x0A, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41};
        assertArrayEquals(head, Arrays.copyOf(data, head.length));
        assertArrayEquals(new byte[]{0x0A, 0x1D, 0x56, 0x42, 0}, Arrays.copyOfRange(data, data.length - 5, data.length));
        // both PDF417 forms store their data (fn 80) before printing it
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String store = "\u001D(k\u0006\u00000P0PDF\u001D(k\u0003\u00000Q0";
        int first = text.indexOf(store);
        assertTrue(first >= 0 && text.indexOf(store, first + 1) > first);
        assertEquals(0x01, packet[0]);
        assertEquals(0x02, packet[packet.length - 1]);
        assertEquals(data.length, ((packet[1] & 0xff) << 8) | (packet[2] & 0xff));
        CRC32 crc = new CRC32();
        crc.update(data);
        long sent = 0;
        for (int i = 3; i < 7; i++) {
            sent = (sent << 8) | (packet[i] & 0xff);
        }
        assertEquals(crc.getValue(), sent);
    }

    @Test
    public void nvBitmapIsStoredThenPrinted() {
        Bitmap bmp = Bitmap.createBitmap(8, 9, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(7, 8, Color.BLACK);
        assertEquals(0, api.downLoadNvBitmap(bmp));
        byte[] sent = StandInPrinter.takeReceived();
        assertEquals(3 + 4 + 16, sent.length);
        assertArrayEquals(new byte[]{0x1C, 0x71, 1, 1, 0, 2, 0, (byte) 0x80, 0}, Arrays.copyOf(sent, 9));
        assertArrayEquals(new byte[]{0, (byte) 0x80}, Arrays.copyOfRange(sent, 21, 23));

        StandInPrinter.reply(new byte[0], new byte[]{0});
        api.init();
        api.printNvBitmap();
        api.cutPaper();
        sent = StandInPrinter.takeReceived();
        assertArrayEquals(new byte[]{0x1C, 0x70, 1, 0x30}, Arrays.copyOfRange(sent, 8, 12));
    }

    @Test
    public void firmwareIsSentInAcknowledgedPackets() throws Exception {
        List<Integer> results = new ArrayList<>();
        api.setmFirmwareListener(results::add);
        byte[] image = new byte[700];
        Arrays.fill(image, (byte) 0x5A);
        StandInPrinter.reply(new byte[0], new byte[]{0x06});
        assertEquals(0, api.updateFirmware(new ByteArrayInputStream(image)));
        byte[] sent = StandInPrinter.takeReceived();
        assertArrayEquals(new byte[]{0x1B, 0x23, 0x23, 'U', 'P', 'D', 'T', 0, 0, 2, (byte) 188}, Arrays.copyOf(sent, 11));
        assertArrayEquals(image, Arrays.copyOfRange(sent, 11, sent.length));

        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        StandInPrinter.reply(new byte[0], new byte[]{0x15});
        assertEquals(-2, api.updateFirmware(file));
        assertEquals(11 + 512, StandInPrinter.takeReceived().length);
        StandInPrinter.attach(context, true);
        api.connect(new USBAPI(context));
        assertEquals(-2, api.updateFirmware(new ByteArrayInputStream(image)));
        assertEquals(-1, api.updateFirmware(new File(file.getPath() + ".missing")));
        assertEquals(Arrays.asList(0, -2, -2, -1), results);
    }
}
