package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   ESA ping request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class ESAPingReqChunk extends ESAChunk {


  /**
   Constructor for creating outgoing message.
   */
  public ESAPingReqChunk () {
    // The outgoing form is only the four-byte header: ID 33, length 4.
    super (ESA_REQ_PING);
  }


  /**
   Constructor for incoming message.
   Does not read any chunk bytes after the header. Only checks message ID.
   @param buffer Message bytes.
   @throws ESAException If message ID in buffer wrong.
   */
  public ESAPingReqChunk (ByteBuffer buffer) throws ESAException {
    // Any payload after the header is ignored.
    super (ESA_REQ_PING, buffer);
  }
}
