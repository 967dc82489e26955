package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   ESA ping response message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class ESAPingRspChunk extends ESAChunk {


  /**
   Constructor for creating outgoing message.
   */
  public ESAPingRspChunk () {
    // The outgoing form is only the four-byte header: ID 32, length 4.
    super (ESA_RSP_PING);
  }


  /**
   Constructor for incoming message.
   Does not read any chunk bytes after the header. Only checks message ID.
   @param buffer Message bytes.
   @throws ESAException If message ID in buffer wrong.
   */
  public ESAPingRspChunk (ByteBuffer buffer) throws ESAException {
    // Any payload after the header is ignored.
    super (ESA_RSP_PING, buffer);
  }
}
