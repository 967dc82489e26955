package jalmera.io.esa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalmera.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ESATargetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The CRC32 value is cut to a signed int, so it compares directly with ByteBuffer.getInt.
     */
    private static int crc(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return (int)crc.getValue();
    }

    @Test
    public void fileImageHoldsWhatDumpFileChecks() throws Exception {
        File file = folder.newFile("platform.zip");
        byte[] data = "archive bytes".getBytes();
        Files.write(file.toPath(), data);
        file.setLastModified(1700000000000L);

        byte[] image = ESATarget.createFileImage(file);
        ByteBuffer bb = ByteBuffer.wrap(image);
        // 64 header bytes, 13 data bytes and 4 bytes of data CRC make 81 in all.
        assertEquals(64 + data.length + 4, image.length);
        assertEquals(1115316380, bb.getInt(0));
        assertEquals(data.length, bb.getInt(4));
        assertEquals(1700000000000L, bb.getLong(8));
        // The name starts at byte 16 and is ended by a zero byte, here at 16 + 12 = 28.
        assertEquals("platform.zip", new String(image, 16, 12));
        assertEquals(0, image[16 + 12]);
        // The header CRC covers bytes 4 to 59 (length, time and name field, not the fingerprint)
        // and is stored at 60.
        assertEquals(crc(image, 4, 56), bb.getInt(60));
        assertEquals("archive bytes", new String(image, 64, data.length));
        assertEquals(crc(data, 0, data.length), bb.getInt(64 + data.length));
    }

    @Test
    public void fileImageRefusesEmptyFilesAndLongNames() throws Exception {
        // A name of 32 characters is refused for its name; the empty file is refused for its
        // length of 0.
        String longName = "n".repeat(32);
        String[][] cases = {
            { "empty.lic", "", "ESA(createImage): Invalid file length 0" },
            { longName, "x", "ESA(createImage): Invalid file name " + longName },
        };
        for (String[] c : cases) {
            // Each case needs its own file name, since TemporaryFolder.newFile throws on a name
            // that already exists.
            File file = folder.newFile(c[0]);
            Files.write(file.toPath(), c[1].getBytes());
            try {
                ESATarget.createFileImage(file);
                fail("image of " + c[0]);
            } catch (IOException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
    }

    private String console(Callable<Object> task) throws Exception {
        PrintStream systemOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer as soon as it is written.
        System.setOut(new PrintStream(out, true));
        try {
            task.call();
        } finally {
            // System.out is restored in finally, so a failing task still leaves it as it was for
            // later tests.
            System.setOut(systemOut);
        }
        return out.toString();
    }

    @Test
    public void loadedDataImageDumpsBack() throws Exception {
        byte[] data = new byte[3000];
        // The fixed seed means a mismatch repeats with the same bytes on every run.
        new Random(3).nextBytes(data);
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), data);

        try (StandIn device = new StandIn(null)) {
            ESATarget target = new ESATarget();
            target.openConnection(InetAddress.getByName("127.0.0.1"));
            String printed = console(() -> {
                // With true the file goes in as a data image: dumpData then returns exactly the
                // file's bytes at 1:00010000, with no 64-byte header before them.
                target.load(new ESAFile(file.getPath(), 1, 0x10000, true), new ESAConsoleLoadListener());
                return null;
            });
            // The scale must appear as a whole line, with a newline on both sides.
            assertTrue(printed, printed.contains("\n0....10....20....30....40....50....60....70....80....90....100\n"));
            assertTrue(printed, printed.contains("Data image copy to 1:00010000 successful."));
            // The data is read back over the same connection, before closeConnection.
            assertArrayEquals(data, target.dumpData(1, 0x10000, data.length).getDataBytes());
            target.closeConnection();
        }
    }

    @Test
    public void updatedFileImageComesBackThroughDumpFile() throws Exception {
        File file = folder.newFile("unit.lic");
        Files.write(file.toPath(), "LICENSE 0A0B0C0D\n".getBytes());
        // The time must survive the round trip, since dumpFile returns it from the image header.
        file.setLastModified(1650000000000L);

        try (StandIn device = new StandIn(null)) {
            ESATarget target = new ESATarget();
            target.openConnection(InetAddress.getByName("127.0.0.1"));
            // update() reboots the device and returns once it answers pings again.
            String printed = console(() -> {
                target.update(new ESAFile(file.getPath(), 1, 0x000FC000, false), new ESAConsoleLoadListener());
                return null;
            });
            assertTrue(printed, printed.endsWith("Reboot from area 'default' (regular boot).\n"));
            // dumpFile reads the image at the license address and gives back its name, time and
            // data.
            ESAFileDump dump = target.dumpFile(1, 0x000FC000);
            target.closeConnection();
            assertEquals("unit.lic", dump.getFilename());
            assertEquals(1650000000000L, dump.getLastModified());
            assertArrayEquals(Files.readAllBytes(file.toPath()), dump.getDataBytes());
            // The device's own output records the ping requests it received after the reboot.
            assertTrue(device.output().contains("PING from"));
        }
    }
}
