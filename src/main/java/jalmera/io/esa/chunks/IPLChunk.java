package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   Base class for IPL message chunks.
   */
public class IPLChunk extends ESAChunk {


  /**
   Constructor for writing to a ByteBuffer.
   @param msgID Message ID.
   */
  public IPLChunk (int msgID) {
    // Adds no fields of its own; subclasses supply the payload after the ESA header.
    super (msgID);
  }


  /**
   Constructor for reading from a ByteBuffer.
   @param msgID Message ID.
   @param buffer Message bytes.
   @throws ESAException If message ID wrong.
   */
  public IPLChunk (int msgID, ByteBuffer buffer) throws ESAException {
    super (msgID, buffer);
  }
}
