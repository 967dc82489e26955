package jalmera.io.esa;

import java.util.zip.CRC32;

/**
 * Byte helpers for datagrams and file images: CRC-32, big-endian integers, fixed-size string
 * fields and hex output.
 */
public class ESATools {

    public static int crc32(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return (int)crc.getValue();
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset+1] & 0xff) << 16)
                | ((data[offset+2] & 0xff) << 8) | (data[offset+3] & 0xff);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        for ( int i = 3; i >= 0; i-- ) {
            data[offset+i] = (byte)value;
            value >>>= 8;
        }
    }

    public static long readLong(byte[] data, int offset) {
        return ((long)readInt(data, offset) << 32) | (readInt(data, offset+4) & 0xffffffffL);
    }

    public static void writeLong(byte[] data, int offset, long value) {
        writeInt(data, offset, (int)(value >>> 32));
        writeInt(data, offset+4, (int)value);
    }

    /**
     * The field ends at its first zero byte, or at its length when it holds none.
     */
    public static String readStringField(byte[] data, int offset, int length) {
        int end = 0;
        while ( end < length && data[offset+end] != 0 ) {
            end++;
        }
        return new String(data, offset, end);
    }

    /**
     * Writes the string's bytes and fills the rest of the field with zeros, so readStringField
     * reads the same string back.
     */
    public static void writeTermStringField(byte[] data, int offset, String s, int length) {
        byte[] bytes = s.getBytes();
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, 0, data, offset, n);
        for ( int i = n; i < length; i++ ) {
            data[offset+i] = 0;
        }
    }

    public static String toShortHexString(int value) {
        return String.format("%04X", value & 0xffff);
    }

    public static String toIntHexString(int value) {
        return String.format("%08X", value);
    }

    /**
     * Prints 16 bytes a line, each line after the offset of its first byte.
     */
    public static void dump(byte[] data, int offset, int length) {
        for ( int line = 0; line < length; line += 16 ) {
            StringBuilder sb = new StringBuilder(toIntHexString(offset+line)).append(' ');
            for ( int i = line; i < length && i < line+16; i++ ) {
                sb.append(' ').append(String.format("%02X", data[offset+i] & 0xff));
            }
            System.out.println(sb);
        }
    }

} // class:ESATools
