/*
 * Checks ESAFactory's datagram framing. written() writes a chunk into a buffer, and refusal()
 * reads a datagram back and expects an ESAException. The layout the tests rely on has three parts.
 * First comes an 8-byte head: any int, then the CRC32 of those 4 bytes. Next come the message ID
 * and the message length as shorts, where the length counts itself, the ID and the payload. The
 * payload follows. A damaged head, a length that disagrees with the buffer, an undecodable message
 * ID and an error response each end in a refusal.
 */
package jalmera.io.esa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESAPingReqChunk;
import jalmera.io.esa.chunks.IPLDumpReqChunk;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.junit.Test;

public class ESAFactoryTest {

    private static ByteBuffer written(ESAChunk chunk) throws ESAException {
        // 1500 bytes is room for any chunk written here. The limit() assertion below shows that
        // writeDatagram sets the limit at the datagram's end. rewind() then moves only the
        // position back to 0.
        ByteBuffer buffer = ByteBuffer.allocate(1500);
        ESAFactory.writeDatagram(buffer, chunk);
        buffer.rewind();
        return buffer;
    }

    private static String refusal(ByteBuffer datagram) {
        try {
            ESAFactory.readDatagram(datagram);
        } catch (ESAException e) {
            return e.getMessage();
        }
        fail("datagram accepted");
        // This line is not reached, because fail throws; the compiler still needs a return.
        return null;
    }

    @Test
    public void writtenDatagramReadsBackAsTheSameMessage() throws Exception {
        ESAChunk ping = ESAFactory.readDatagram(written(new ESAPingReqChunk()));
        assertTrue(ping instanceof ESAPingReqChunk);
        assertEquals(ESAConstants.ESA_REQ_PING, ping.getMsgID());

        // A dump request is only sent, never decoded here; its fields stand after the headers.
        ByteBuffer dump = written(new IPLDumpReqChunk(1, 0x00100000, 1024));
        // The 8 head bytes plus 12: message ID and length (4), then count, flags, selector and
        // address (2 + 1 + 1 + 4).
        assertEquals(8 + 12, dump.limit());
        assertEquals(ESAConstants.IPLOAD_REQ_DUMP, ESAFactory.getMessageID(dump));
        ESAFactory.skipHeaders(dump);
        assertEquals(1024, dump.getShort());
        assertEquals(0, dump.get());
        assertEquals(1, dump.get());
        assertEquals(0x00100000, dump.getInt());
        // readDatagram has no decoder for 0x1101, the dump request, so even this well-formed
        // datagram is refused.
        assertEquals("API(esaRead):  Not implemented 0x1101", refusal(dump));
    }

    @Test
    public void wrongFingerprintOrLengthIsRefused() throws Exception {
        ByteBuffer fingerprint = written(new ESAPingReqChunk());
        // Changing byte 0 leaves the CRC at bytes 4 to 7 stale, which both readDatagram and
        // getMessageID reject.
        fingerprint.put(0, (byte)(fingerprint.get(0) + 1));
        assertEquals("API(esaRead):  Datagram fingerprint", refusal(fingerprint));
        assertEquals(-2, ESAFactory.getMessageID(fingerprint));

        ByteBuffer length = written(new ESAPingReqChunk());
        // The ping's length field says 4 (ID and length, no payload); two extra bytes make the
        // wire length 14 - 8 = 6.
        length.limit(length.limit() + 2);
        assertEquals("API(esaRead):  Size mismatch, packet 4, wire 6", refusal(length));
        assertEquals(-3, ESAFactory.getMessageID(length));
    }

    @Test
    public void errorResponseBecomesTargetException() {
        byte[] text = "Region outside memory".getBytes();
        ByteBuffer datagram = ByteBuffer.allocate(8 + 6 + text.length);
        datagram.putInt(0x12345678);
        CRC32 crc = new CRC32();
        crc.update(datagram.array(), 0, 4);
        datagram.putInt((int)crc.getValue());
        // Message 0x0010 with length 6 + text carries the ID, the length, error code 2 and then
        // the text; flip() puts the limit at its end.
        datagram.putShort((short)0x0010).putShort((short)(6 + text.length)).putShort((short)2).put(text);
        datagram.flip();
        try {
            ESAFactory.readDatagram(datagram);
            fail("error response accepted");
        } catch (ESAException e) {
            assertEquals(2, e.getErrorCode());
            assertEquals("target: Region outside memory", e.getMessage());
        }
    }
}
