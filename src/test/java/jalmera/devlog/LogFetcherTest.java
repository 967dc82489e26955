package jalmera.devlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jalmera.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LogFetcher on the console, as a library caller runs it.
 */
public class LogFetcherTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void capture() {
        systemOut = System.out;
        // Output from every thread, including LogFetcher's worker threads, lands in console from
        // here on.
        System.setOut(new PrintStream(console, true));
    }

    @After
    public void restore() {
        // Restored after each test, so the runner and later tests print to the real console again.
        System.setOut(systemOut);
    }

    private String printed() {
        return console.toString();
    }

    private void waitForPrinted(String text) throws InterruptedException {
        // Searches the whole buffer every 50 ms for up to 20 seconds. On failure, the message
        // includes everything printed so far.
        for (long end = System.currentTimeMillis() + 20000; !printed().contains(text);) {
            assertTrue("timed out waiting for " + text + " in\n" + printed(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void consolePrintsDeviceLinesInColourAndPlain() throws Exception {
        try (StandIn device = new StandIn(null)) {
            LogFetcher colour = new LogFetcher(InetAddress.getByName("127.0.0.1"), false);
            colour.start();
            // ESC [32m is the ANSI code for green, so by default the device's lines come out
            // coloured.
            waitForPrinted("\u001b[32mDEVLOG start, session ");
            colour.stop();

            // Emptied, so the checks below see only the plain fetcher's output.
            console.reset();
            LogFetcher plain = new LogFetcher(InetAddress.getByName("127.0.0.1"), false);
            plain.setPlainOutput();
            plain.start();
            // The plain fetcher is expected to show the device's record of the first fetcher's
            // stop, followed by the start of its own session.
            waitForPrinted("DEVLOG stop from /127.0.0.1:");
            waitForPrinted("\nDEVLOG start, session ");
            plain.stop();
            // Once setPlainOutput has been called, no escape character may appear anywhere.
            assertFalse(printed(), printed().contains("\u001b"));
        }
    }

    /** A device played here: it answers commands and sends the log packets the test gives it. */
    private static class FakeDevice extends Thread {
        final DatagramSocket socket;
        /**
         * Command payloads, i.e. the bytes after the 12-byte header, in arrival order. The receive
         * thread fills the queue and command() drains it.
         */
        final BlockingQueue<ByteBuffer> commands = new LinkedBlockingQueue<>();
        /**
         * Sender of the latest command. packet sends there, so a command must arrive before the
         * first packet.
         */
        SocketAddress fetcher;

        FakeDevice() throws Exception {
            // Binding fails if an earlier test's socket on this address and port is still open.
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.5", 62018));
            setDaemon(true);
            start();
        }

        void send(SocketAddress to, int msgID, byte[] payload) throws Exception {
            // Header layout: a 4-byte value, the CRC-32 of those 4 bytes, a 2-byte message ID,
            // then a 2-byte length equal to the payload length plus 4. For example, an empty
            // payload gives a 12-byte datagram whose length field is 4.
            ByteBuffer bb = ByteBuffer.allocate(12 + payload.length);
            bb.putInt(0x5eed1234);
            CRC32 crc = new CRC32();
            crc.update(bb.array(), 0, 4);
            bb.putInt((int)crc.getValue()).putShort((short)msgID).putShort((short)(4 + payload.length)).put(payload);
            socket.send(new DatagramPacket(bb.array(), bb.capacity(), to));
        }

        public void run() {
            try {
                for (;;) {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    socket.receive(p);
                    ByteBuffer bb = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                    // Only message ID 0x0401 at byte 8 counts as a command; any other datagram is
                    // ignored. Each command is acknowledged with an empty 0x0400 before it is
                    // queued.
                    if (bb.getShort(8) == 0x0401) {
                        fetcher = p.getSocketAddress();
                        send(fetcher, 0x0400, new byte[0]);
                        // Sliced from byte 12, so the offsets 0, 1, 4 and 6 in command() count
                        // from the payload start.
                        bb.position(12);
                        commands.add(bb.slice());
                    }
                }
            } catch (Exception closed) {
            }
        }

        /** The next command: command, option, session ID and line number. */
        int[] command() throws InterruptedException {
            // Returns command byte 0, option byte 1, then unsigned shorts at offsets 4 and 6;
            // bytes 2 and 3 are skipped. If nothing arrives within 10 seconds, poll returns null
            // and the call throws NullPointerException.
            ByteBuffer c = commands.poll(10, TimeUnit.SECONDS);
            return new int[] { c.get(0), c.get(1), c.getShort(4) & 0xffff, c.getShort(6) & 0xffff };
        }

        /**
         * Payload layout: a 2-byte session, a 2-byte sequence, then for each line a 2-byte line
         * number, a byte of 1, a length byte and the text. The lines argument alternates Integer
         * line numbers and Strings, so packet(s, 0, 7, "first") builds 4 + 4 + 5 = 13 bytes.
         */
        void packet(int session, int sequence, Object... lines) throws Exception {
            ByteBuffer bb = ByteBuffer.allocate(1400);
            bb.putShort((short)session).putShort((short)sequence);
            for (int i = 0; i < lines.length; i += 2)
                bb.putShort((short)(int)(Integer)lines[i]).put((byte)1).put((byte)((String)lines[i + 1]).length())
                        .put(((String)lines[i + 1]).getBytes());
            byte[] payload = new byte[bb.position()];
            bb.flip().get(payload);
            send(fetcher, 0x2000, payload);
        }
    }

    @Test
    public void sequenceErrorRecoversByPosition() throws Exception {
        FakeDevice device = new FakeDevice();
        LogFetcher fetcher = new LogFetcher(InetAddress.getByName("127.0.0.5"), false);
        fetcher.setPlainOutput();
        fetcher.start();
        try {
            // The first command must be a start (1) with option 2, and its session ID is echoed
            // back in every packet.
            int[] start = device.command();
            assertEquals(1, start[0]);
            assertEquals(2, start[1]);
            device.packet(start[2], 0, 7, "first", 8, "second");
            waitForPrinted("second\n");
            device.packet(start[2], 2, 9, "third");

            int[] position = device.command();
            assertEquals(2, position[0]);
            assertEquals(0, position[1]);
            assertEquals(8, position[3]);
            device.packet(position[2], 0, 8, "second", 9, "third");
            waitForPrinted("third\n");
            assertEquals("first\nsecond\n[Fetcher] Read: Sequence error, expected 1, got 2\n"
                    + "[Fetcher] Read: Resume (successful position recovery)\nthird\n", printed());
        } finally {
            fetcher.stop();
            device.socket.close();
        }
    }

    @Test
    public void linesOfBothThreadsPrintInPostedOrder() throws Exception {
        FakeDevice device = new FakeDevice();
        CountDownLatch holding = new CountDownLatch(1), stopPrinted = new CountDownLatch(1);
        // The receive thread holds its first line back for up to a second, while the command
        // thread sends its stop command.
        LogFetcher fetcher = new LogFetcher(InetAddress.getByName("127.0.0.5"), true) {
            // last is the batch's final line. The hold on stopPrinted lasts at most one second, so
            // the test still finishes if the stop line never comes through this path.
            void dumpLog(ArrayList<LogLine> logLines) {
                String last = logLines.isEmpty() ? "" : logLines.get(logLines.size() - 1).text;
                if (last.equals("first")) {
                    holding.countDown();
                    try {
                        stopPrinted.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                super.dumpLog(logLines);
                // Released only after the stop command's own line has been printed.
                if (last.startsWith("[CMD] Send cmd=9"))
                    stopPrinted.countDown();
            }
        };
        fetcher.setPlainOutput();
        fetcher.start();
        try {
            int session = device.command()[2];
            Thread.sleep(300); // the command thread is asleep again, so the receive thread flushes
            device.packet(session, 0, 7, "first");
            assertTrue(holding.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopping sends the stop command (cmd 9) while the receive thread may still be held
            // inside dumpLog.
            fetcher.stop();
            device.socket.close();
            // The port is free for the next test once the device thread has left receive.
            device.join();
        }
        String out = printed();
        // Passes only if "first", posted before the stop, is printed before the stop line even
        // though its thread was held back.
        assertTrue(out, out.contains("first\n[CMD] Send cmd=9(stop)\n"));
    }
}
