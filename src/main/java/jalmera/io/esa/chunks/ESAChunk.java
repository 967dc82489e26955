package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAConstants;
import jalmera.io.esa.ESAException;
import jalmera.io.esa.ESATools;

import java.nio.ByteBuffer;

/**
 * Superclass for all ESA message chunks.
 * 
 * An ESA message starts with a common header describing the message ID
 * and the size. The base class is always extended when creating a message
 * class. When created by reading from a ByteBuffer, the message ID is
 * checked before the rest of the chunk is read. The other way round,
 * sub-classes for writing to a ByteBuffer need to set the message ID in
 * their constructors.
 */
public class ESAChunk implements ESAConstants {


  /**
   Write chunk data to ByteBuffer.
   */
  protected void writeBytes (ByteBuffer buffer) throws ESAException {

    // The header is four bytes: the message ID, then a 16-bit length. The length is left at 0 here
    // and patched by writeTo once the full size is known.
    buffer.putShort ((short)msgID);
    buffer.putShort ((short)0);
  }


  /**
   Read chunk data from ByteBuffer.
   Checks the message ID in the common header and throws if it does not
   match. The buffer is positioned directly after the header.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    // Reads the ID at absolute index 0, so the message must start at the beginning of the buffer.
    // The length field at index 2 is skipped, and the buffer limit marks the end of the payload.
    int msgID2 = buffer.getShort(0) & 0xffff;
    if (msgID2 != msgID)
      throw new ESAException (-1, "Message ID mismatch");
    buffer.position(4);
  }


  protected int msgID;


  /**
   Constructor for direct writing by a sub-class.
   */
  public ESAChunk (int messageID) {

    msgID = messageID;
  }


  /**
   Constructor for reading by a sub-class.
   */
  public ESAChunk (int messageID, ByteBuffer buffer) throws ESAException {

    // msgID must be set before readBytes, which compares against it. readBytes runs inside this
    // constructor, before subclass field initializers, so an initializer on a field it sets would
    // overwrite the value read.
    msgID = messageID;
    readBytes (buffer);
  }


  /**
   Return message ID.
   */
  public int getMsgID () {
    return msgID;
  }


  /**
   Return message ID as a hex string.
   */
  public String getHexMsgID () {

    return ESATools.toShortHexString (msgID);
  }


  /**
   Write chunk data to ByteBuffer.
   
   Clears the buffer, lets the chunk write its data and then sets the
   buffer limit and the message length in the header. This is the method
   called when a chunk is to be sent out.
   */
  public void writeTo (ByteBuffer buffer) throws ESAException {

    // clear() puts the position at 0 so writing starts at the header.
    buffer.clear();
    writeBytes (buffer);
    buffer.limit(buffer.position());
    // The length includes the four-byte header, so a ping request is 4 bytes. The field holds 16
    // bits, so a message must stay within 65535 bytes.
    buffer.putShort (2, (short)buffer.position());  /* Set length in message header */
  }


  /**
   Return the message ID as a human readable string.
  */
  public String getDecodedID () {

    // Any other ID falls back to its hex form.
    if (msgID == ESA_RSP_ERROR)
      return "Error response";
    else if (msgID == ESA_RSP_PING)
      return "Ping response";
    else if (msgID == ESA_REQ_PING)
      return "Ping request";
    else
      return "0x" + ESATools.toShortHexString (msgID);
  }
}
