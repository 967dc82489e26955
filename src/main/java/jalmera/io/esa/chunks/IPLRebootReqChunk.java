package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   IPL reboot request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class IPLRebootReqChunk extends IPLChunk {


  /**
   Calls superclass and writes own byte count and parameters to the
   message ByteBuffer.
   @param buffer Message bytes.
   */
  protected void writeBytes (ByteBuffer buffer) throws ESAException {

    super.writeBytes (buffer);

    // The payload is four bytes, counted by the first: count, area, mode and a zero byte. The
    // message is 8 bytes, and area and mode keep only their low 8 bits.
    buffer.put ((byte)4);  /* byte count */
    buffer.put ((byte)bootArea);
    buffer.put ((byte)bootMode);
    buffer.put ((byte)0);
  }


  private int bootArea;
  private int bootMode;


  /**
   Constructor for creating outgoing message.
   @param bootArea Boot area.
   @param bootMode Boot mode.
   */
  public IPLRebootReqChunk (int bootArea, int bootMode) {

    super (IPLOAD_REQ_REBOOT);

    this.bootArea = bootArea;
    this.bootMode = bootMode;
  }
}
