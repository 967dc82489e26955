/*
 * Encodes and decodes ESA traffic. A datagram is an 8-byte header, a random 4-byte value followed
 * by the CRC32 of those 4 bytes, then one ESA message whose 4-byte header holds the message ID and
 * the total message length as big-endian 16-bit fields. writeDatagram builds this into a buffer
 * ready to send. readDatagram checks the header and passes the message to readMessage, which maps
 * the ID to a chunk class or turns an error reply into ESAException. getMessageID and skipHeaders
 * inspect a raw datagram without decoding it.
 */
package jalmera.io.esa;

import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESAIconRspChunk;
import jalmera.io.esa.chunks.ESAIdentRspChunk;
import jalmera.io.esa.chunks.ESALabelRspChunk;
import jalmera.io.esa.chunks.ESANameRspChunk;
import jalmera.io.esa.chunks.ESAPingReqChunk;
import jalmera.io.esa.chunks.ESAPingRspChunk;
import jalmera.io.esa.chunks.ESAPropertiesRspChunk;
import jalmera.io.esa.chunks.IPLDumpRspChunk;

import java.nio.ByteBuffer;
import java.util.Random;

public class ESAFactory implements ESAConstants {

    private static Random random;

    static {
        random = new Random();
    }

    public static void writeMessage(ByteBuffer buffer, ESAChunk ch) throws ESAException {
        ch.writeTo(buffer);
    }

    public static void writeDatagram(ByteBuffer buffer, ESAChunk ch) throws ESAException {
        buffer.clear();

        // The random value makes each datagram header differ, and its CRC32 at offset 4 is the
        // fingerprint readDatagram checks. The CRC reads the backing array from index 0, so buffer
        // must be array-backed with no array offset.
        buffer.putInt(random.nextInt());
        buffer.putInt(ESATools.crc32(buffer.array(), 0, 4));

        buffer.position(8);
        // The slice starts at byte 8, so writeTo sees the message start as position 0 and cannot
        // reach the 8-byte header.
        ByteBuffer bb = buffer.slice();
        writeMessage(bb, ch);
        // Sets the datagram length to 8 plus the slice's limit after writeTo and leaves the
        // position at 8; the caller rewinds before sending.
        buffer.limit(buffer.position() + bb.limit());
    }

    public static ESAChunk readMessage(ByteBuffer buffer) throws ESAException {
        if ( buffer.limit() < 4 ) {
            throw new ESAException(-1, "[esaRead] Message header length "+buffer.limit());
        }

        // The length at offset 2 counts the whole message, header included, and must equal the
        // bytes received. A 4-byte header plus 6 payload bytes gives 10, carried in an 18-byte
        // datagram.
        int pktLen = buffer.getShort(2) & 0xffff;

        if ( buffer.limit() != pktLen ) {
            final String fmt = "packet "+pktLen+", wire "+buffer.limit();
            throw new ESAException(-1, "[esaRead] Size mismatch, "+fmt);
        }

        int msgID = buffer.getShort(0) & 0xffff;
        String hex = "0x" + ESATools.toShortHexString(msgID);

        // Error responses are turned into an ESAException.

        if ( msgID == ESA_RSP_ERROR ) {
            // The error payload is a 16-bit code at offset 4, then text to the end of the message,
            // decoded with the platform default charset. arrayOffset is added because buffer is a
            // slice of the datagram buffer.
            buffer.position(4);
            int errCode = buffer.getShort() & 0xffff;
            String errMsg = new String(buffer.array(),
                    buffer.arrayOffset()+buffer.position(), buffer.limit() - buffer.position());
            if ( errCode < 0 )
            { errCode = 0; }

            // The code is 0 or more here, so the exception text starts with target.
            throw new ESAException(errCode, errMsg);
        }
        else if ( msgID == ESA_REQ_PING ) {
            return new ESAPingReqChunk(buffer);
        }
        else if ( msgID == ESA_RSP_PING ) {
            return new ESAPingRspChunk(buffer);
        }
        else if ( msgID == ESA_REQ_IDENT ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == ESA_RSP_IDENT ) {
            return new ESAIdentRspChunk(buffer);
        }
        else if ( msgID == ESA_REQ_PROPERTIES ) {
            // Request IDs that only this side sends have no decoder here and raise an
            // ESAException.
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == ESA_RSP_PROPERTIES ) {
            return new ESAPropertiesRspChunk(buffer);
        }
        else if ( msgID == ESA_REQ_LABEL ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == ESA_RSP_LABEL ) {
            return new ESALabelRspChunk(buffer);
        }
        else if ( msgID == ESA_REQ_NAME ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == ESA_RSP_NAME ) {
            return new ESANameRspChunk(buffer);
        }
        else if ( msgID == ESA_REQ_ICON ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == ESA_RSP_ICON ) {
            return new ESAIconRspChunk(buffer);
        }
        else if ( msgID == ESA_REQ_DEVLOG ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == ESA_RSP_DEVLOG ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == IPLOAD_REQ_REBOOT ) {
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == IPLOAD_RSP_REBOOT ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == IPLOAD_REQ_DUMP ) {
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == IPLOAD_RSP_DUMP ) {
            return new IPLDumpRspChunk(buffer);
        }
        else if ( msgID == IPLOAD_REQ_WRITE_SETUP ) {
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == IPLOAD_RSP_WRITE_SETUP ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == IPLOAD_REQ_WRITE_BLOCK ) {
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == IPLOAD_RSP_WRITE_BLOCK ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == IPLOAD_REQ_VERIFY_DATA ) {
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == IPLOAD_RSP_VERIFY_DATA ) {
            return new ESAChunk(msgID, buffer);
        }
        else if ( msgID == IPLOAD_REQ_VERIFY_FILE ) {
            throw new ESAException(-1, "[esaRead] Not implemented "+hex);
        }
        else if ( msgID == IPLOAD_RSP_VERIFY_FILE ) {
            return new ESAChunk(msgID, buffer);
        }

        // Any other ID, including the streaming and private ranges, prints a line to standard
        // output and is still returned as a plain chunk.
        System.out.println("Undecoded message ID " + hex);

        return new ESAChunk(msgID, buffer);
    }

    public static ESAChunk readDatagram(ByteBuffer buffer) throws ESAException {
        if ( buffer.limit() < 8 ) {
            throw new ESAException(-1, "[esaRead] Datagram header length "+buffer.limit());
        }

        // Recomputes the fingerprint over array bytes 0 to 3; a mismatch rejects the datagram
        // before its message is read.
        if ( ESATools.crc32(buffer.array(), 0, 4) != buffer.getInt(4) ) {
            throw new ESAException(-1, "[esaRead] Datagram fingerprint");
        }

        buffer.position(8);
        // The slice makes readMessage's offsets and limit relative to the message itself.
        return readMessage(buffer.slice());
    }

    /**
     * Inspects a raw datagram using absolute reads only, so its position does not move. It returns
     * -1 if the datagram is shorter than both headers, -2 on a fingerprint mismatch, -3 if the
     * length field disagrees with the bytes after the datagram header, and otherwise the message
     * ID.
     */
    public static int getMessageID(ByteBuffer buffer) {
        // Datagram header is 8 bytes long + 4 bytes of ESA header.
        if ( buffer.limit() < (8+4) ) {
            return -1;
        }

        if ( ESATools.crc32(buffer.array(), 0, 4) != buffer.getInt(4) ) {
            return -2;
        }

        short msgLen = buffer.getShort(10);
        // Both sides are compared as 16-bit signed values, so a length above 32767 still matches:
        // a 40008-byte datagram and a length field of 40000 both give -25536.
        if ( (short)(buffer.limit() - 8) != msgLen ) {
            return -3;
        }

        return buffer.getShort(8) & 0xffff;
    }

    public static void skipHeaders(ByteBuffer buffer) {
        // Position 12 is the first payload byte after the 8-byte datagram header and the 4-byte
        // message header; the headers are not checked here.
        buffer.position(12);
    }


} // class:ESAFactory
