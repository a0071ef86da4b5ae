package com.briletro.print.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.briletro.print.io.USBAPI;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class L60CPrinterAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final L60CPrinterAPI api = L60CPrinterAPI.getInstance(context);

    @Before
    public void connect() {
        StandInPrinter.attach(context, true);
        assertEquals(0, api.connect(new USBAPI(context)));
        assertTrue(api.isConnect());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static void assertSent(byte[] expected) {
        assertEquals(new String(expected, StandardCharsets.ISO_8859_1),
                new String(StandInPrinter.takeReceived(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void printerFactsAndSwitches() {
        StandInPrinter.reply(bytes(0x1D, 0x49, 65), bytes("_V1.02\0"));
        StandInPrinter.reply(bytes(0x1D, 0x49, 67), bytes("_L60C\0"));
        StandInPrinter.reply(bytes(0x1D, 0x28, 0x45, 2, 0, 4, 1), bytes("7!10000011\0"));
        StandInPrinter.reply(bytes(0x1D, 0x28, 0x45, 2, 0, 4, 2), bytes("7!1x000000\0"));
        assertEquals("V1.02", api.getPrinterVersion());
        assertEquals("L60C", api.getPrinterType());
        assertEquals(0x83, api.getSwitch1Value());
        assertEquals(-2, api.getSwitch2Value());
        StandInPrinter.takeReceived();
        assertEquals(0, api.setSwitchValue(2, 7, true));
        assertSent(bytes(0x1D, 0x28, 0x45, 10, 0, 3, 2, '2', '1', '2', '2', '2', '2', '2', '2'));
        StandInPrinter.reply(bytes(0x1D, 0x49, 65), bytes("V1\0"));
        assertNull(api.getPrinterVersion());
        assertEquals(0, api.disconnect());
        assertFalse(api.isConnect());
        assertNull(api.getPrinterType());
    }

    @Test
    public void statesMapRepliesToCodes() {
        int[][] cases = {
                {0x11, 0x00, 5}, {0x11, 0x01, 4}, {0x11, 0x02, -5},
                {0x06, 0x12, 6}, {0x06, 0x16, 7}, {0x06, 0x13, -5},
                {0x02, 0x12, 8}, {0x02, 0x16, 9}, {0x02, 0x04, -5},
                {0x04, 0x52, 10}, {0x04, 0x72, 11}, {0x04, 0x60, -5}};
        assertEquals(-4, api.getGapState());
        for (int[] c : cases) {
            StandInPrinter.reply(bytes(0x10, 0x04, c[0]), bytes(c[1]));
            int code = c[0] == 0x11 ? api.getTakePaperState() : c[0] == 0x06 ? api.getGapState()
                    : c[0] == 0x02 ? api.getBoxOpenState() : api.getLackPaperState();
            assertEquals(Arrays.toString(c), c[2], code);
        }
        api.disconnect();
        assertEquals(-3, api.getLackPaperState());
    }

    @Test
    public void escPrinting() {
        assertEquals(1, api.escPrintText("Hi", "GBK", true));
        assertSent(bytes("Hi\n"));
        assertEquals(1, api.escPrintBarCode(73, "123"));
        assertSent(bytes(0x1D, 0x77, 2, 0x1D, 0x68, 162, 0x1D, 0x48, 0, 0x1D, 0x6B, 73, 3, '1', '2', '3'));
        assertEquals(1, api.escPrintQrCode("ok", 20, true));
        assertSent(bytes(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30, 0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'o', 'k',
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x1D, 0x56, 0x42, 0));
        Bitmap bmp = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        assertEquals(1, api.escPrintImage(bmp));
        assertSent(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0xFF, 0x80));
        api.printGradient();
        api.selfTestPage();
        api.resetPrinter();
        assertSent(bytes("\u001B\u00FD\u00FEtestTPH\u001D(A\u0002\0\0\u0002\u0010\u0005\u0002"));
        assertEquals(-9, api.escPrintText("x", "no-such-charset", false));
        api.disconnect();
        assertEquals(-3, api.escPrintText("x", "GBK", false));
    }

    @Test
    public void escPrintLabel() {
        Bitmap bmp = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        assertEquals(-6, api.escPrintLabel(bmp, 600, 481, 0));
        assertEquals(0, StandInPrinter.takeReceived().length);
        assertEquals(1, api.escPrintLabel(bmp, 25, 10));
        byte[] sent = StandInPrinter.takeReceived();
        // 25 mm: 200 x 50 dots, shrunk by 16 to 184 x 34; margin 480 - 200 + 10 = 290
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x4C, 34, 1, 0x1D, 0x76, 0x30, 0, 23, 0, 34, 0, 0xFF),
                Arrays.copyOf(sent, 15));
        assertEquals(6 + 8 + 23 * 34 + 2, sent.length);
        assertArrayEquals(bytes(0x1D, 0x0C), Arrays.copyOfRange(sent, sent.length - 2, sent.length));
        api.disconnect();
        assertEquals(-3, api.escPrintLabel(bmp, 25, 0));
    }

    @Test
    public void canvasRendersViewsAndPrintsThem() throws Exception {
        assertEquals(-6, api.canvasPrinter(1));
        api.canvasSize(60, 40);
        api.canvasBarCode("not digits", BarcodeFormat.EAN_13, 200, 60, 1, 0, 0, 0);
        assertEquals(-7, api.canvasPrinter(1));
        assertEquals(-6, api.canvasPrinter(1));

        api.canvasSize(60, 40);
        api.canvasBar(0, 0, 480, 16);
        api.canvasText("Label", 24, 10, 40);
        api.canvasBarCode("12345678", BarcodeFormat.CODE_128, 200, 60, 1, 10, 80, 0);
        api.canvasQrCode("qr", 100, 300, 80, 1);
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        api.canvasBitmap(logo, 40, 10, 200, 0);
        assertEquals(0, api.canvasPrinter(1, 1));
        byte[] sent = new byte[0];
        for (int i = 0; i < 100 && sent.length < 3 + 8 + 57 * 320 + 2; i++) {
            Thread.sleep(50);
            byte[] more = StandInPrinter.takeReceived();
            byte[] all = Arrays.copyOf(sent, sent.length + more.length);
            System.arraycopy(more, 0, all, sent.length, more.length);
            sent = all;
        }
        // ESC @, ESC a 2, then a 456 x 320 raster (60 - 3 mm by 40 mm) and GS FF
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 2, 0x1D, 0x76, 0x30, 0, 57, 0, 64, 1, 0xFF),
                Arrays.copyOf(sent, 14));
        assertEquals(2 + 3 + 8 + 57 * 320 + 2, sent.length);
        int black = 0;
        for (int i = 13 + 57 * 20; i < sent.length - 2; i++) {
            black += Integer.bitCount(sent[i] & 0xff);
        }
        assertTrue("text, codes and image drawn below the bar: " + black, black > 2000);
    }

    @Test
    public void tscCommands() {
        StandInPrinter.reply(bytes(0x1D, 0x28, 0x41, 2, 0, 0, 8), bytes("TSC\0"));
        assertEquals(3, api.getCmdType());
        StandInPrinter.reply(bytes(0x1D, 0x28, 0x41, 2, 0, 0, 8), bytes("ESC\0"));
        assertEquals(2, api.getCmdType());
        StandInPrinter.reply(bytes(0x1D, 0x28, 0x41, 2, 0, 0, 8), bytes("ES"));
        assertEquals(-5, api.getCmdType());
        StandInPrinter.takeReceived();
        assertEquals(1, api.setCmdType(1));
        assertSent(bytes("\u001B##XCMD1"));

        api.labelPageBegin("40", "30", 1);
        api.labelCLS();
        api.labelSetDensity(8);
        api.labelDrawText(10, 20, 3, 135, 2, 11, "A");
        api.labelDrawBarCode(1, 2, "128", 50, 1, 0, 2, 4, "123");
        api.labelDrawQRCode(5, 6, "M", 4, "A", 0, "q");
        api.labelDrawBar(1, 2, 3, 4);
        api.labelDrawBox(1, 2, 3, 4, 5);
        api.labelPagePrint(0);
        api.labelFromFeed();
        api.labelSelfTest();
        assertSent(bytes("SIZE 40, 30\nDIRECTION 1\nCLS \nCLS \r\nDENSITY 8\nTEXT 10,20,\"3\",90,2,1,\"A\"\r\n"
                + "BARCODE 1,2,\"128\",50,1,0,2,4,\"123\"\nQRCODE 5,6,M,4,A,0,\"q\"\nBAR 1, 2, 3, 4\n"
                + "BOX 1, 2, 3, 4, 5\nPRINT 1, 1\nFORMFEED\nSELFTEST\n"));

        Bitmap bmp = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        assertEquals(1, api.labelDrawBitmap(2, 3, 0, bmp));
        assertSent(bytes(new String(bytes("BITMAP 2, 3, 2, 1, 0, "), StandardCharsets.ISO_8859_1) + "\u0000\u003F\r\n"));
    }
}
