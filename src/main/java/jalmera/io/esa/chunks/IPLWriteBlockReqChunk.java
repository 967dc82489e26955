package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
   IPL image data block write request message class.
   Make it an outgoing message by calling ESAChunk.writeTo(ByteBuffer).
   */
public class IPLWriteBlockReqChunk extends IPLRegionChunk {


  /**
   Writes own parameters and the current block of image bytes to the
   message ByteBuffer.
   @param buffer Message bytes.
   */
  protected void writeBytes (ByteBuffer buffer) throws ESAException {

    super.writeBytes (buffer);

    // byteCount is both the header count and the number of bytes copied, so a count of 512 gives a
    // 524-byte message. blockOffset + byteCount must not exceed imageBytes.length, or put throws
    // IndexOutOfBoundsException; a buffer that is too small throws BufferOverflowException.
    buffer.put (imageBytes, blockOffset, byteCount);
  }


  protected byte[] imageBytes;
  protected int blockOffset;


  /**
   Constructor for creating outgoing message.
   */
  public IPLWriteBlockReqChunk () {
    super (IPLOAD_REQ_WRITE_BLOCK);
  }


  /**
   Set the array of all image bytes to write to Flash.
   The current block is taken from this array at blockOffset.
   @param imageBytes Image byte buffer.
   */
  public void setImageBytes (byte[] imageBytes) {
    // The array is kept by reference, so changes made to it before writeTo show in the sent block.
    this.imageBytes = imageBytes;
  }


  /**
   Returns image byte buffer.
   @return Image byte buffer.
   */
  public byte[] getImageBytes () {
    return imageBytes;
  }


  /**
   Set offset within image bytes where current block starts.
   @param blockOffset Offset of current block.
   */
  public void setBlockOffset (int blockOffset) {
    this.blockOffset = blockOffset;
  }


  /**
   Gets offset of current block within given image bytes.
   @return Offset of block within given image byte buffer.
   */
  public int getBlockOffset () {
    return blockOffset;
  }


  /**
     Sets the flag indicating that the current block is the last one.
     Notice that the block size + its blockOffset identify the current block.
     @param lastBlock If true, last block flag is set.
  */
  public void setLastBlockFlag (boolean lastBlock) {

    // Only bit 0 is touched; all other flag bits are kept.
    if (lastBlock)
      flags |= 1;
    else
      flags &= ~1;
  }


  /**
   Gets the flag indicating that the current block is the last one.
   @return Whether current block is last.
   */
  public boolean getLastBlockFlag () {
    return (flags & 1) != 0;
  }
}
