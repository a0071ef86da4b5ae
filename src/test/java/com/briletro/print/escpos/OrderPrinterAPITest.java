package com.briletro.print.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class OrderPrinterAPITest {

    @Test
    public void printOrderConnectsPrintsCutsAndMapsStatus() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears any connection left on the shared PrinterAPI instance, so the first call really
        // finds no printer.
        PrinterAPI.getInstance().disconnect();
        OrderPrinterAPI api = OrderPrinterAPI.getInstance(context);
        assertEquals(-101, api.printOrder(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888)));

        StandInPrinter.attach(context, true);
        StandInPrinter.setPortStatus(0x20);
        assertEquals(-202, api.printOrder(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888)));
        // An empty capture shows that printOrder reads the port status before it writes anything.
        assertEquals(0, StandInPrinter.takeReceived().length);

        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(9, 1, Color.BLACK);
        StandInPrinter.setPortStatus(0x48);
        assertEquals(101, api.printOrder(bmp));
        // A 10 x 2 bitmap makes ceil(10/8) = 2 bytes per row and 2 rows. Pixel (0,0) sets the top
        // bit of the first byte (0x80). Pixel (9,1) sets bit 0x40 of the second byte in row two.
        byte[] raster = {0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x00, 0x00, 0x40};
        byte[] sent = StandInPrinter.takeReceived();
        assertArrayEquals(raster, Arrays.copyOf(sent, raster.length));
        assertArrayEquals(new byte[]{0x1D, 0x56, 66, 0}, Arrays.copyOfRange(sent, raster.length, sent.length));
        StandInPrinter.setPortStatus(0x08 | 0x80);
        assertEquals(-301, api.printOrder(bmp));
    }
}
