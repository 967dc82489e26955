package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   ESA icon response message class.
   <ul>
     <li>Incoming message from warp.</li>
     <li>Contains warp display icon bytes.</li>
   </ul>
*/
public class ESAIconRspChunk extends ESAChunk {


  /**
   Reads icon bytes after header.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    byte[] backingArray = buffer.array();  /* throws for read only buffers and buffers without a backing array */
    // arrayOffset covers a buffer that is a view into a larger array. A 10-byte message gives 6
    // icon bytes.
    int offset = buffer.arrayOffset() + buffer.position();
    int iconCount = buffer.limit() - buffer.position();

    if (iconCount > 0) {

      iconBytes = new byte[iconCount];
      System.arraycopy (backingArray, offset, iconBytes, 0, iconCount);
    }
  }


  /**
   * No initializer, because readBytes fills this from the superclass constructor. It stays null
   * when only the header is present.
   */
  private byte[] iconBytes;


  /**
   Constructor for reading from ByteBuffer.
   */
  public ESAIconRspChunk (ByteBuffer buffer) throws ESAException {
    super (ESA_RSP_ICON, buffer);
  }


  /**
   Returns icon bytes.
   Returns null if there were no icon bytes, that is if ByteBuffer size
   equals header size.
   */
  public byte[] getIconBytes () {
    return iconBytes;
  }
}
