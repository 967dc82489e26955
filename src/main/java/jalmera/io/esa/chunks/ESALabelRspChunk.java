package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   ESA label response message class.
   <ul>
     <li>Incoming message from warp.</li>
     <li>Contains warp display label.</li>
   </ul>
*/
public class ESALabelRspChunk extends ESAChunk {


  /**
   Reads warp label after header.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    // The bytes are decoded with the platform default charset; array() fails for buffers without
    // an accessible backing array.
    byte[] backingArray = buffer.array();
    int offset = buffer.arrayOffset() + buffer.position();
    int labelBytes = buffer.limit() - buffer.position();

    // A message with only the header gives null, not an empty string.
    if (labelBytes <= 0)
      label = null;
    else
      label = new String (backingArray, offset, labelBytes);
  }


  private String label;


  /**
   Constructor for reading from ByteBuffer.
   */
  public ESALabelRspChunk (ByteBuffer buffer) throws ESAException {
    super (ESA_RSP_LABEL, buffer);
  }


  /**
   Returns label, or null if the message contained none.
   */
  public String getLabel () {
    return label;
  }
}
