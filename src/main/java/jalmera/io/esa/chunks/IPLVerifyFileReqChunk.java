package jalmera.io.esa.chunks;

/**
   IPL file verification request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class IPLVerifyFileReqChunk extends IPLAddressChunk {


  /**
   Constructor for creating outgoing message.
   */
  public IPLVerifyFileReqChunk () {
    // Sent as a 12-byte message; byteCount and flags have no setter and go out as 0.
    super (IPLOAD_REQ_VERIFY_FILE);
  }
}
