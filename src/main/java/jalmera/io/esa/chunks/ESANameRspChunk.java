package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   ESA name response message class.
   <ul>
     <li>Incoming message from warp.</li>
     <li>Contains warp layout name.</li>
   </ul>
*/
public class ESANameRspChunk extends ESAChunk {


  /**
   Reads warp name after header.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    byte[] backingArray = buffer.array();
    int offset = buffer.arrayOffset() + buffer.position();
    int nameBytes = buffer.limit() - buffer.position();

    // An empty payload gives null rather than an empty string; other bytes are decoded with the
    // platform default charset.
    if (nameBytes <= 0)
      name = null;
    else
      name = new String (backingArray, offset, nameBytes);
  }


  /**
   * No initializer, since readBytes sets it from the superclass constructor.
   */
  private String name;


  /**
   Constructor for reading from ByteBuffer.
   */
  public ESANameRspChunk (ByteBuffer buffer) throws ESAException {
    super (ESA_RSP_NAME, buffer);
  }


  /**
   Returns name.
   */
  public String getName () {
    return name;
  }
}
