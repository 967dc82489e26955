package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   IPL image data verification request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
*/
public class IPLVerifyDataReqChunk extends IPLAddressChunk {


  /**
   Calls superclass and writes own parameters to the message ByteBuffer.
   @param buffer Message bytes.
   */
  protected void writeBytes (ByteBuffer buffer) throws ESAException {

    super.writeBytes (buffer);
    // Appended after the 8-byte address fields, giving a 20-byte message; the order must match
    // readBytes.
    buffer.putInt (imageLength);
    buffer.putInt (imageCRC);
  }


  /**
   Reads image length and CRC from a message ByteBuffer.
   The superclass reads the address header first; the remaining length
   is checked here before reading.
   @param buffer Message bytes.
   @throws ESAException If message buffer too small.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    // Needs 8 more bytes after the address fields, which is 16 after the header.
    if (buffer.remaining() < 8)
      throw new ESAException (-1, "Message size");

    imageLength = buffer.getInt();
    imageCRC = buffer.getInt();
  }


  protected int imageLength;
  protected int imageCRC;


  /**
   Constructor for creating outgoing message.
   */
  public IPLVerifyDataReqChunk () {
    // Length and CRC start at 0 and go out as set. byteCount and flags have no setter here and are
    // sent as 0.
    super (IPLOAD_REQ_VERIFY_DATA);
  }


  /**
     Sets the length of the image data.
     @param imageLength Length of the image data.
  */
  public void setImageLength (int imageLength) {
    this.imageLength = imageLength;
  }


  /**
   Gets the length of the image data.
   @return Length of the image data.
   */
  public int getImageLength () {
    return imageLength;
  }


  /**
     Sets the CRC of the image data.
     @param imageCRC CRC of the image data.
  */
  public void setImageCRC (int imageCRC) {
    this.imageCRC = imageCRC;
  }


  /**
   Gets the CRC of the image data.
   @return CRC of the image data.
   */
  public int getImageCRC () {
    return imageCRC;
  }
}
