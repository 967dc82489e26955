package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   Base class for IPL message chunks with selector information and
   a start address.
   */
public class IPLAddressChunk extends IPLChunk {


  /**
   * Wire layout after the header is a 16-bit byteCount, a flags byte, a selector byte and a 32-bit
   * startAddress. That is 8 bytes, so 12 bytes in all.
   */
  protected int byteCount;
  protected int flags;
  protected int selector;
  protected int startAddress;


  IPLAddressChunk (int msgID) {
    super (msgID);
  }


  IPLAddressChunk (int msgID, ByteBuffer buffer) throws ESAException {
    super (msgID, buffer);
  }


  /**
   Calls superclass and writes byte count, flags, selector and start
   address to the ByteBuffer.
   @param buffer Message bytes.
  */
  protected void writeBytes (ByteBuffer buffer) throws ESAException {

    super.writeBytes (buffer);

    // The order must match readBytes. Only the low 16 bits of byteCount and the low 8 bits of
    // flags and selector are sent.
    buffer.putShort ((short)byteCount);
    buffer.put ((byte)flags);
    buffer.put ((byte)selector);
    buffer.putInt (startAddress);
  }


  /**
   Calls superclass and reads byte count, flags, selector and start
   address from message ByteBuffer.
   @param buffer Message bytes.
   @throws ESAException If message ID wrong or message size in buffer too small.
  */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);  /* Checks message ID */

    // Rejects a payload under 8 bytes with ESAException before the relative reads run short. Any
    // bytes beyond these are left for the subclass.
    if (buffer.remaining() < 8)
      throw new ESAException (-1, "Message size");

    // All values are read unsigned except startAddress, which keeps all 32 bits as a signed int.
    byteCount = buffer.getShort() & 0xffff;
    flags = buffer.get() & 0xff;
    selector = buffer.get() & 0xff;
    startAddress = buffer.getInt();
  }


  /**
   Sets the IPL selector, the memory region.
   @param selector Selector.
   */
  public void setSelector (int selector) {
    this.selector = selector;
  }


  /**
   Gets the IPL selector, the memory region.
   @return Selector.
   */
  public int getSelector () {
    return selector;
  }


  /**
   Sets the start address within the selected memory region.
   @param startAddress Start address.
   */
  public void setStartAddress (int startAddress) {
    this.startAddress = startAddress;
  }


  /**
   Gets the start address within the selected memory region.
   @return Start address.
   */
  public int getStartAddress () {
    return startAddress;
  }
}
