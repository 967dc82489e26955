// Stand-in for an ESA device, not the device's firmware. It answers NetView's ESA and IPLoad
// requests on UDP port 62018 from a memory of its own, so that NetView can be run and tested
// without a device. JDK only; it reads and writes the datagrams itself.
//
//   java stubs/EsaDevice.java [-name TEXT] [-label TEXT] [-unit HEX] [-platform ID] [ADDRESS]
//
// ADDRESS defaults to 127.0.0.1; use 0.0.0.0 inside a network namespace so broadcasts reach it.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public class EsaDevice {

    static final int PORT = 62018;
    static final int MEMORY_SIZE = 2 << 20;
    static final int LICENSE_ADDRESS = 0x000FC000;
    static final int PLATFORM_ADDRESS = 0x00100000;
    static final int FILE_FINGERPRINT = 1115316380;
    static final int LOG_TIMEOUT_MS = 15000;
    static final int REBOOT_MS = 1000;

    /**
     * A refused request: answered with the error response 0x0010, code and text.
     */
    static class Refusal extends Exception {
        final int code;
        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final DatagramSocket socket;
    private final Random random = new Random();
    private final String name, label, platformID;
    private final byte[] unitID;
    private final byte[] icon;
    private final byte[] memory = new byte[MEMORY_SIZE];

    private String pltFilename = "N/A", pltVersion = "N/A", pltLibrary = "N/A", licFilename = "N/A";
    private int firmwareMode = 1;
    private long downUntil;

    private final List<String> logText = new ArrayList<>();
    private final List<Integer> logChannel = new ArrayList<>();
    private SocketAddress logReceiver;
    private int logSessionID, logSequence;
    private long logLastCommand;

    EsaDevice(InetAddress address, String name, String label, byte[] unitID, String platformID) throws IOException {
        this.name = name;
        this.label = label;
        this.unitID = unitID;
        this.platformID = platformID;
        Arrays.fill(memory, (byte)0xFF);
        icon = drawIcon();
        socket = new DatagramSocket(new InetSocketAddress(address, PORT));
        socket.setSoTimeout(1000);
    }

    private static byte[] drawIcon() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(1, 3, 14, 10);
        g.setColor(Color.GREEN);
        g.fillRect(3, 5, 3, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // === datagrams

    private static int crc32(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return (int)crc.getValue();
    }

    private void send(SocketAddress to, int msgID, byte[] payload) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(12 + payload.length);
        bb.putInt(random.nextInt());
        bb.putInt(crc32(bb.array(), 0, 4));
        bb.putShort((short)msgID).putShort((short)(4 + payload.length)).put(payload);
        socket.send(new DatagramPacket(bb.array(), bb.capacity(), to));
    }

    void run() throws IOException {
        System.out.println("EsaDevice " + HexFormat.of().withUpperCase().formatHex(unitID) + " listening on "
                + socket.getLocalSocketAddress());
        byte[] buffer = new byte[65536];
        for (;;) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            }
            catch (SocketTimeoutException timeout) {
                packet = null;
            }
            long now = System.currentTimeMillis();
            if (logReceiver != null && now - logLastCommand > LOG_TIMEOUT_MS) {
                logReceiver = null;
                log(1, "Log session " + logSessionID + " ended, no command for 15 s");
            }
            // While rebooting the device answers nothing.
            if (packet == null || now < downUntil) {
                continue;
            }
            ByteBuffer bb = ByteBuffer.wrap(buffer, 0, packet.getLength());
            // Datagrams with a wrong fingerprint or length are dropped.
            if (packet.getLength() < 12 || crc32(buffer, 0, 4) != bb.getInt(4)
                    || (bb.getShort(10) & 0xffff) != packet.getLength() - 8) {
                continue;
            }
            int msgID = bb.getShort(8) & 0xffff;
            bb.position(12);
            SocketAddress from = packet.getSocketAddress();
            try {
                handle(msgID, bb.slice(), from);
            }
            catch (Refusal refusal) {
                log(2, String.format("Refused 0x%04X from %s: %s", msgID, from, refusal.getMessage()));
                ByteBuffer error = ByteBuffer.allocate(2 + refusal.getMessage().length());
                error.putShort((short)refusal.code).put(refusal.getMessage().getBytes(StandardCharsets.ISO_8859_1));
                send(from, 0x0010, error.array());
            }
        }
    }

    // === requests

    private void handle(int msgID, ByteBuffer in, SocketAddress from) throws IOException, Refusal {
        try {
            switch (msgID) {
            case 0x0101:
                log(1, "IDENT from " + from);
                ByteBuffer ident = ByteBuffer.allocate(13 + unitID.length);
                ident.put((byte)12).put((byte)firmwareMode).putShort((short)1);
                ident.putShort((short)4).putShort((short)0).putShort((short)5).putShort((short)0);
                ident.put((byte)unitID.length).put(unitID);
                send(from, 0x0100, ident.array());
                break;
            case 0x0021:
                log(1, "PING from " + from);
                send(from, 0x0020, new byte[0]);
                break;
            case 0x0111:
                log(1, "PROPERTIES from " + from);
                send(from, 0x0110, properties());
                break;
            case 0x0121:
                log(1, "LABEL from " + from);
                send(from, 0x0120, label.getBytes());
                break;
            case 0x0125:
                log(1, "NAME from " + from);
                send(from, 0x0124, name.getBytes());
                break;
            case 0x0129:
                log(1, "ICON from " + from);
                send(from, 0x0128, icon);
                break;
            case 0x0401:
                devlog(in, from);
                break;
            case 0x1001:
                reboot(in, from);
                break;
            case 0x1101:
            case 0x1201:
            case 0x1211:
            case 0x1221:
            case 0x1229:
                ipload(msgID, in, from);
                break;
            default:
                throw new Refusal(1, String.format("Unknown message 0x%04X", msgID));
            }
        }
        catch (BufferUnderflowException tooShort) {
            throw new Refusal(1, "Message size");
        }
    }

    private byte[] properties() throws IOException {
        Properties p = new Properties();
        p.setProperty("pltIdent", platformID);
        p.setProperty("pltFilename", pltFilename);
        p.setProperty("pltVersion", pltVersion);
        p.setProperty("pltLibrary", pltLibrary);
        p.setProperty("licFilename", licFilename);
        p.setProperty("licDNA", HexFormat.of().withUpperCase().formatHex(unitID));
        p.setProperty("monVersion", "EsaDevice stand-in 1.0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, null);
        return out.toByteArray();
    }

    private void reboot(ByteBuffer in, SocketAddress from) throws IOException {
        in.get();
        int area = in.get() & 0xff;
        int mode = in.get() & 0xff;
        log(1, "REBOOT area " + area + " mode " + mode + " from " + from);
        send(from, 0x1000, new byte[0]);
        // Boot mode 1 starts the update firmware, which IDENT reports as firmware mode 0.
        firmwareMode = (mode == 1) ? 0 : 1;
        downUntil = System.currentTimeMillis() + REBOOT_MS;
    }

    /**
     * Every IPLoad request but reboot starts with byte count, flags, selector and start address.
     */
    private void ipload(int msgID, ByteBuffer in, SocketAddress from) throws IOException, Refusal {
        int count = in.getShort() & 0xffff;
        int flags = in.get() & 0xff;
        int selector = in.get() & 0xff;
        int address = in.getInt();
        String where = selector + ":" + String.format("%08X", address);

        switch (msgID) {
        case 0x1101:
            log(1, "DUMP " + count + " bytes at " + where + " from " + from);
            region(selector, address, count);
            ByteBuffer dump = ByteBuffer.allocate(8 + count);
            dump.putShort((short)count).put((byte)flags).put((byte)selector).putInt(address);
            dump.put(memory, address, count);
            send(from, 0x1100, dump.array());
            break;
        case 0x1201:
            log(1, "WRITE_SETUP at " + where + " from " + from);
            region(selector, address, 0);
            send(from, 0x1200, new byte[0]);
            break;
        case 0x1211:
            log(1, "WRITE_BLOCK " + count + " bytes at " + where + " from " + from);
            region(selector, address, count);
            if (in.remaining() != count) {
                throw new Refusal(1, "Block size " + in.remaining() + ", count " + count);
            }
            in.get(memory, address, count);
            send(from, 0x1210, new byte[0]);
            break;
        case 0x1221:
            int length = in.getInt();
            int crc = in.getInt();
            log(1, "VERIFY_DATA " + length + " bytes at " + where + " from " + from);
            region(selector, address, length);
            if (crc32(memory, address, length) != crc) {
                throw new Refusal(3, "Verify failed, data CRC at " + where);
            }
            send(from, 0x1220, new byte[0]);
            break;
        default:
            log(1, "VERIFY_FILE at " + where + " from " + from);
            verifyFile(selector, address, where);
            send(from, 0x1228, new byte[0]);
            break;
        }
    }

    private void region(int selector, int address, int count) throws Refusal {
        if (selector != 1 || address < 0 || count < 0 || address > MEMORY_SIZE - count) {
            throw new Refusal(2, "Region " + selector + ":" + String.format("%08X", address)
                    + "+" + count + " outside memory");
        }
    }

    /**
     * Checks the file image as NetView's dumpFile reads it: fingerprint, header CRC over bytes 4
     * to 59, then the data and its CRC. A good image at the platform or license address is taken
     * as the unit's platform or license.
     */
    private void verifyFile(int selector, int address, String where) throws Refusal, IOException {
        region(selector, address, 64);
        ByteBuffer header = ByteBuffer.wrap(memory, address, 64).slice();
        if (header.getInt(0) != FILE_FINGERPRINT) {
            throw new Refusal(3, "Verify failed, no file image at " + where);
        }
        if (header.getInt(60) != crc32(memory, address + 4, 56)) {
            throw new Refusal(3, "Verify failed, header CRC at " + where);
        }
        int size = header.getInt(4);
        region(selector, address + 64, size + 4);
        if (ByteBuffer.wrap(memory).getInt(address + 64 + size) != crc32(memory, address + 64, size)) {
            throw new Refusal(3, "Verify failed, data CRC at " + where);
        }
        int end = 0;
        while (end < 32 && memory[address + 16 + end] != 0) {
            end++;
        }
        String filename = new String(memory, address + 16, end);

        if (address == PLATFORM_ADDRESS) {
            Properties manifest = new Properties();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(memory, address + 64, size))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                    if (e.getName().equals("manifest.txt")) {
                        manifest.load(zip);
                        break;
                    }
                }
            }
            pltFilename = filename;
            pltVersion = manifest.getProperty("Version", "N/A");
            pltLibrary = manifest.getProperty("Library", "N/A");
            log(1, "Platform " + filename + ", version " + pltVersion);
        }
        else if (address == LICENSE_ADDRESS) {
            licFilename = filename;
            log(1, "License " + filename);
        }
    }

    // === device log

    /**
     * Command, option, reserved, session ID and line number. Start and position make the sender
     * the log's receiver: history (option 2) from the first line, option 0 from the given line,
     * that line included, option 1 from the next new line.
     */
    private void devlog(ByteBuffer in, SocketAddress from) throws IOException {
        int cmd = in.get() & 0xff;
        int opt = in.get() & 0xff;
        in.getShort();
        int sessionID = in.getShort() & 0xffff;
        int lineNumber = in.getShort() & 0xffff;

        send(from, 0x0400, new byte[0]);
        if (cmd == 1 || cmd == 2) {
            log(1, "DEVLOG " + (cmd == 1 ? "start" : "position") + ", session " + sessionID + " from " + from);
            logReceiver = from;
            logSessionID = sessionID;
            logSequence = 0;
            logLastCommand = System.currentTimeMillis();
            int first = (opt == 2) ? 0 : (opt == 0) ? Math.min(lineNumber, logText.size()) : logText.size();
            sendLog(first, logText.size());
        }
        else if (cmd == 8 && from.equals(logReceiver)) {
            logLastCommand = System.currentTimeMillis();
            log(1, "DEVLOG keepalive from " + from);
        }
        else if (cmd == 9 && from.equals(logReceiver)) {
            logReceiver = null;
            log(1, "DEVLOG stop from " + from);
        }
        else {
            log(1, "DEVLOG command " + cmd + " from " + from);
        }
    }

    private void log(int channel, String text) throws IOException {
        System.out.println(text);
        logText.add(text);
        logChannel.add(channel);
        sendLog(logText.size() - 1, logText.size());
    }

    /**
     * Log packet 0x2000: session ID, sequence number, then records of line number, channel,
     * length and text, as many as fit one datagram.
     */
    private void sendLog(int first, int end) throws IOException {
        while (logReceiver != null && first < end) {
            ByteBuffer bb = ByteBuffer.allocate(1400);
            bb.putShort((short)logSessionID).putShort((short)logSequence);
            while (first < end) {
                byte[] text = logText.get(first).getBytes(StandardCharsets.ISO_8859_1);
                int len = Math.min(text.length, 255);
                if (bb.remaining() < 4 + len) {
                    break;
                }
                bb.putShort((short)first).put((byte)(int)logChannel.get(first)).put((byte)len).put(text, 0, len);
                first++;
            }
            send(logReceiver, 0x2000, Arrays.copyOf(bb.array(), bb.position()));
            logSequence = (logSequence + 1) & 0xffff;
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String name = "ESA Device", label = "Stand-in", platform = "ESA-PLT5", address = "127.0.0.1";
        byte[] unit = HexFormat.of().parseHex("0A0B0C0D");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "-name": name = args[++i]; break;
            case "-label": label = args[++i]; break;
            case "-unit": unit = HexFormat.of().parseHex(args[++i]); break;
            case "-platform": platform = args[++i]; break;
            default: address = args[i];
            }
        }
        new EsaDevice(InetAddress.getByName(address), name, label, unit, platform).run();
    }
}
