/*
 * Runs SerialPort's native read, write, poll, flush, break and close calls over two linked
 * pseudo-terminals that socat starts before each test and kills after it. Writes on one end are
 * read on the other. Each port is opened by reflection so the test has a live descriptor. Other
 * tests check open() failures and make sure a missing device returns within a time bound.
 */
package com.talrenia.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The native half against a pty pair made by socat. open() returns false on the JVM (its
 * FileDescriptor has no "descriptor" field) and closes the port again, so the tests open the
 * native half as open() does before that step, then check it through getFd() and the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    /**
     * These are the Linux values: TCIFLUSH discards received but unread input, and O_NONBLOCK is
     * octal 04000.
     */
    private static final int TCIFLUSH = 0;
    private static final int O_NONBLOCK = 04000;

    private Process socat;
    private File a;
    private File b;

    @Before
    public void ptyPair() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        a = new File(dir, "A");
        b = new File(dir, "B");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // Waits up to 100 x 50 ms, about 5 seconds, for both link files. If they never appear,
        // setup still goes on and the test then fails when it opens them.
        for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void stopSocat() {
        socat.destroy();
    }

    private static SerialPort open(File device) throws Exception {
        SerialPort port = new SerialPort(device, 115200, 0);
        assertFalse(port.open(1));
        Method nativeOpen = SerialPort.class.getDeclaredMethod("native_open", String.class, int.class, int.class, int.class);
        nativeOpen.setAccessible(true);
        Field fd = SerialPort.class.getDeclaredField("fd");
        fd.setAccessible(true);
        // The arguments repeat the constructor's speed and flags and the value given to open, so
        // the descriptor is set up the same way open() would set it up.
        fd.setInt(port, (int) nativeOpen.invoke(port, device.getAbsolutePath(), 115200, 0, 1));
        assertTrue(port.getFd() >= 0);
        return port;
    }

    private static String readAll(SerialPort port, int count) throws IOException {
        StringBuilder text = new StringBuilder();
        byte[] buf = new byte[16];
        // A pty may deliver bytes in pieces, so reads of up to 16 bytes repeat until count
        // characters arrive or a 2-second poll finds nothing.
        while (text.length() < count && port.poll(2000) > 0) {
            text.append(new String(buf, 0, port.read(buf), StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }

    @Test
    public void bytesCrossThePtyPair() throws Exception {
        SerialPort writer = open(a);
        SerialPort reader = open(b);
        assertEquals(0, reader.poll(100));
        assertEquals(3, writer.write("abc".getBytes(), 3));
        assertEquals("abc", readAll(reader, 3));

        ByteBuffer out = ByteBuffer.allocateDirect(8);
        out.put("wxyz".getBytes());
        // The reader receives "wxyz" even though put left the position at 4. So write takes its
        // bytes from the start of the direct buffer.
        assertEquals(4, writer.write(out, 4));
        assertTrue(reader.poll(2000) > 0);
        // The pause lets all four bytes arrive, so that one read returns exactly 4.
        Thread.sleep(100);
        ByteBuffer in = ByteBuffer.allocateDirect(4);
        assertEquals(4, reader.read(in));
        byte[] got = new byte[4];
        in.get(got);
        assertEquals("wxyz", new String(got, StandardCharsets.ISO_8859_1));

        writer.sendBreak();
        assertEquals(2, writer.write("zz".getBytes(), 2));
        assertTrue(reader.poll(2000) > 0);
        Thread.sleep(100);
        // Discards the unread "zz" on the reader's side, so the next poll sees no input.
        reader.flush(TCIFLUSH);
        assertEquals(0, reader.poll(100));

        reader.setReadFlag(O_NONBLOCK);
        // With O_NONBLOCK set and no input waiting, read returns -1 instead of blocking.
        assertEquals(-1, reader.read(new byte[4]));
        reader.close();
        writer.close();
        // After close, the descriptor reads -1, and read and poll both return -1 without touching
        // the device.
        assertEquals(-1, reader.getFd());
        assertEquals(-1, reader.read(new byte[4]));
        assertEquals(-1, reader.poll(10));
    }

    @Test
    public void openFailures() throws Exception {
        SerialPort port = new SerialPort(a, 115200, 0);
        assertFalse(port.open(-1));
        assertEquals(-1, port.getFd());
        // 12345 is not a baud rate the port accepts, so open fails and no descriptor is kept.
        port = new SerialPort(a, 12345, 0);
        assertFalse(port.open(1));
        assertEquals(-1, port.getFd());
    }

    /** A missing device goes through the su chmod, which must get its commands and end. */
    @Test
    public void missingDeviceFailsPromptly() throws Exception {
        File missing = new File(a.getParentFile(), "missing");
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // The constructor runs on its own thread with a 5-second limit. If the su step hangs,
            // the test fails with a timeout instead of stalling.
            SerialPort port = thread.submit(() -> new SerialPort(missing, 115200, 0)).get(5, TimeUnit.SECONDS);
            assertFalse(port.open(1));
            assertEquals(-1, port.getFd());
        } finally {
            thread.shutdownNow();
        }
    }
}
