package jalmera.io.esa.chunks;

/**
   IPL write setup request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class IPLWriteSetupReqChunk extends IPLAddressChunk {


  /**
   Constructor for creating outgoing message.
   */
  public IPLWriteSetupReqChunk () {
    // Sent as a 12-byte message carrying selector and startAddress; byteCount and flags have no
    // setter and go out as 0.
    super (IPLOAD_REQ_WRITE_SETUP);
  }
}
