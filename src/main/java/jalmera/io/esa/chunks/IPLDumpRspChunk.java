package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   IPL memory dump response message class.
   <ul>
     <li>Incoming message from warp.</li>
     <li>Contains bytes from memory area on warp.</li>
   </ul>
*/
public class IPLDumpRspChunk extends IPLRegionChunk {


  /**
   Keeps dump bytes.
   Checks byte count by comparing header value to number of dump bytes.
   @param buffer Message bytes.
   @throws ESAException If byte count is not correct.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    // Everything after the 12-byte region header is dump data and must equal byteCount exactly, so
    // a byteCount of 256 means a 268-byte message.
    int bytes = buffer.remaining();
    if (bytes != byteCount)
      throw new ESAException (-1, "Dump byte count mismatch");

    // A byteCount of 0 yields an empty array, not null.
    dumpBytes = new byte[bytes];
    System.arraycopy (buffer.array(), buffer.arrayOffset() + buffer.position(), dumpBytes, 0, bytes);
  }


  /**
   * No initializer, since the superclass constructor sets it.
   */
  protected byte[] dumpBytes;


  /**
   Constructor for incoming message.
   @param buffer Message ByteBuffer.
   @throws ESAException If message ID wrong in ByteBuffer, or message
                        needs more bytes, or byte count is not correct.
   */
  public IPLDumpRspChunk (ByteBuffer buffer) throws ESAException {
    super (IPLOAD_RSP_DUMP, buffer);
  }


  /**
   Returns dump bytes.
   @return Dump bytes.
   */
  public byte[] getDumpBytes () {
    return dumpBytes;
  }
}
