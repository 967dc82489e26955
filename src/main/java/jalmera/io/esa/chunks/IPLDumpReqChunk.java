package jalmera.io.esa.chunks;

/**
   IPL memory dump request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class IPLDumpReqChunk extends IPLRegionChunk {


  /**
   Constructor for creating outgoing message.
   @param selector Selector, the memory region.
   @param startAddress Start address within selected area.
   @param byteCount Byte count.
   */
  public IPLDumpReqChunk (int selector, int startAddress, int byteCount) {

    super (IPLOAD_REQ_DUMP);

    // Setting the fields after super is enough, because they are only read when writeTo runs. The
    // request is sent as a 12-byte message.
    this.selector = selector;
    this.byteCount = byteCount;
    this.startAddress = startAddress;
  }
}
