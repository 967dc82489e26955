package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   ESA ident response message class.
   <ul>
     <li>Incoming message from warp.</li>
     <li>Contains info encoded as warp system status.</li>
   </ul>
*/
public class ESAIdentRspChunk extends ESAChunk {


  /**
   Reads warp system status.
   Checks header size, reads system status and unit ID.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    // The size byte counts itself plus the fixed fields below: 1 + 1 + 2 + 4 × 2 = 12 bytes,
    // ending at position 16.
    int headerSize = buffer.get() & 0xff;
    if (headerSize != 12)
      throw new ESAException (-1, "Ident response header size " + headerSize);

    firmwareMode = buffer.get() & 0xff;
    // A message too short for these fields fails with BufferUnderflowException, not ESAException.
    protocolVersion = buffer.getShort() & 0xffff;

    adminDialogID = buffer.getShort() & 0xffff;
    adminParam = buffer.getShort() & 0xffff;

    layoutDialogID = buffer.getShort() & 0xffff;
    layoutParam = buffer.getShort() & 0xffff;

    // The unit ID is optional; when present, the message is 17 + n bytes for an n-byte ID.
    if (buffer.remaining() == 0)
      return;  /* no unit ID present */

    int id_size = buffer.get() & 0xff;
    // The length byte must match the rest of the message exactly, so extra or missing bytes are
    // rejected.
    if (buffer.remaining() != id_size)
      throw new ESAException (-1, "Ident response unitID size");

    unitID = new byte[id_size];
    for (int i = 0; i < id_size; i++)
      unitID[i] = buffer.get();
  }


  private int firmwareMode;
  private int protocolVersion;
  private int adminDialogID;
  private int adminParam;
  private int layoutDialogID;
  private int layoutParam;

  /**
   * Stays null when no unit ID is sent. These fields have no initializers because the superclass
   * constructor sets them.
   */
  private byte[] unitID;


  /**
   Constructor for reading from ByteBuffer.
   */
  public ESAIdentRspChunk (ByteBuffer buffer) throws ESAException {
    super (ESA_RSP_IDENT, buffer);
  }


  /**
   Returns current warp firmware mode.
   @return Firmware mode as byte.
   */
  public int getFirmwareMode () {
    return firmwareMode;
  }


  /**
   Return ESA protocol version.
   */
  public int getProtocolVersion () {
    return protocolVersion;
  }


  /**
   Return admin dialog ID.
   */
  public int getAdminDialogID () {
    return adminDialogID;
  }


  /**
   Return admin dialog parameter.
   */
  public int getAdminParam () {
    return adminParam;
  }


  /**
   Return layout dialog ID.
   */
  public int getLayoutDialogID () {
    return layoutDialogID;
  }


  /**
   Return layout dialog parameter.
   */
  public int getLayoutParam () {
    return layoutParam;
  }


  /**
   Returns warp unit ID bytes.
   Returns null if the message contained no unit ID.
   @return Unit ID bytes.
   */
  public byte[] getUnitID () {
    return unitID;
  }
}
