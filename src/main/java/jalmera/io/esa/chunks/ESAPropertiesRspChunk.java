package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Properties;

/**
   ESA properties response message class.
   <ul>
     <li>Incoming message from warp.</li>
     <li>Contains warp properties.</li>
   </ul>
*/
public class ESAPropertiesRspChunk extends ESAChunk {


  /**
   Reads warp properties after header.
   */
  protected void readBytes (ByteBuffer buffer) throws ESAException {

    super.readBytes (buffer);

    byte[] backingArray = buffer.array();
    int offset = buffer.arrayOffset() + buffer.position();
    int propertyBytes = buffer.limit() - buffer.position();

    try {

      Properties properties = new Properties();
      properties.load (new ByteArrayInputStream (backingArray, offset, propertyBytes));
      this.properties = properties;
    }
    catch (IOException x) {
      // The table is null only after an IOException.
      this.properties = null;
    }
  }


  private Hashtable properties;


  /**
   Constructor for reading from ByteBuffer.
   */
  public ESAPropertiesRspChunk (ByteBuffer buffer) throws ESAException {
    super (ESA_RSP_PROPERTIES, buffer);
  }


  /** 
    Return the warp properties.
    @return Hashtable with warp properties.
   */
  public Hashtable getProperties () {
    return properties;
  }
}
