package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   Base class for IPL messages with selector information, a start
   address and byte count.
   */
public class IPLRegionChunk extends IPLAddressChunk {


  IPLRegionChunk (int iplMsgID) {
    super (iplMsgID);
  }


  IPLRegionChunk (int iplMsgID, ByteBuffer buffer) throws ESAException {
    super (iplMsgID, buffer);
  }


  /**
     Sets the number of bytes to go to or come from the selected area.
     @param byteCount Byte count.
   */
  public void setByteCount (int byteCount) {
    // Sent in 16 bits, so values above 65535 lose their upper bits; it is read back unsigned as 0
    // to 65535.
    this.byteCount = byteCount;
  }


  /**
   Gets the number of bytes to go to or come from the selected area.
   @return Byte count.
   */
  public int getByteCount () {
    return byteCount;
  }
}
