/*
 * Drives the SDK end to end under Robolectric. StandInPrinter is attached on USB and given replies
 * for two queries and a port status before anything connects. L60CPrinterAPI then connects through
 * USBAPI, sends text and a QR code, and makes two queries, and OrderPrinterAPI prints a small
 * bitmap. After each call, show prints the result and the bytes the printer received.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.briletro.print.escpos.L60CPrinterAPI;
import com.briletro.print.escpos.OrderPrinterAPI;
import com.briletro.print.io.USBAPI;
import com.briletro.print.log.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.StandInPrinter;

/**
 * What an app does with the SDK, run under Robolectric with the stand-in printer from stubs/ on
 * its USB: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The stand-in printer: its answers to the two queries below, and a ready port status.
        StandInPrinter.attach(context, true);
        StandInPrinter.reply(new byte[]{0x10, 0x04, 0x02}, new byte[]{0x12});
        // The reply follows the '_' + text + NUL form that PrinterAPI.getPrinterInfo parses into
        // "V1.02".
        StandInPrinter.reply(new byte[]{0x1D, 0x49, 65}, "_V1.02\0".getBytes(StandardCharsets.US_ASCII));
        StandInPrinter.setPortStatus(0x08);

        L60CPrinterAPI printer = L60CPrinterAPI.getInstance(context);
        show("connect(new USBAPI(context))", printer.connect(new USBAPI(context)));
        show("escPrintText(\"Hello, printer\", \"GBK\", true)", printer.escPrintText("Hello, printer", "GBK", true));
        show("escPrintQrCode(\"https://example.com\", 4, false)", printer.escPrintQrCode("https://example.com", 4, false));
        show("getBoxOpenState() [8 closed, 9 open]", printer.getBoxOpenState());
        show("getPrinterVersion()", printer.getPrinterVersion());

        // The middle row is black at even x; in the GS v 0 packing of PrintImageUtils, that row
        // would be the bytes AA AA.
        Bitmap order = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        order.eraseColor(Color.WHITE);
        for (int x = 0; x < 16; x += 2) {
            order.setPixel(x, 1, Color.BLACK);
        }
        show("printOrder(16x3 bitmap) [100/101 printed]", OrderPrinterAPI.getInstance(context).printOrder(order));
    }

    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
        System.out.println("    printer received: " + Utils.bytesToHexString(StandInPrinter.takeReceived()));
    }
}
