/*
 * Drives one unit over an ESAConnection: openConnection identifies it, then callers read its
 * properties, label, name and icon, load or update images, reboot it and dump memory back. A file
 * image wraps a local file in a 64-byte header with fingerprint, size, modification time, name,
 * build time and header CRC, followed by the data and a trailing CRC; dumpFile reads that layout
 * back from a selector and address and checks both CRCs. A data image is the raw file bytes. Every
 * operation after opening first checks that the connection is open.
 */
package jalmera.io.esa;

import jalmera.io.esa.chunks.ESAIconRspChunk;
import jalmera.io.esa.chunks.ESAIdentRspChunk;
import jalmera.io.esa.chunks.ESALabelRspChunk;
import jalmera.io.esa.chunks.ESANameRspChunk;
import jalmera.io.esa.chunks.ESAPropertiesRspChunk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;

@SuppressWarnings("all")
public class ESATarget implements ESAConstants {
  /**
   * Created once per target and reused across open and close.
   */
  ESAConnection connection;

  /**
   * Filled by openConnection from the identification reply; null until then.
   */
  private byte[] unitID;
  private int firmwareMode,
              protocolVersion;
  private int adminDialogID, adminParam,
              layoutDialogID, layoutParam;

  /**
   * First int of every file image header; dumpFile rejects a header that starts with any other
   * value.
   */
  private static final int FILE_FINGERPRINT = 1115316380;


  // ESATarget object interface ------------------------------------------------------------------

  public ESATarget() {
    connection = new ESAConnection();
  }

  public boolean identMatch(byte[] unitID) {
    // Arrays.equals treats two nulls as equal, so before any successful open a null argument
    // matches.
    return Arrays.equals(unitID, this.unitID);
  }

  public boolean isConnectionOpen() {
    return connection.isOpen();
  }

  public void openConnection(InetAddress hostAddress, InetAddress iface) throws IOException {
    ESAIdentRspChunk rchunk;

    connection.open(hostAddress, iface);

    // The identification reply is required; a null reply fails with IOException before any cached
    // value changes.
    if((rchunk = connection.retrieveIdent()) == null)
      throw new IOException("ESA(openConnection): Invalid connection response");

    firmwareMode = rchunk.getFirmwareMode();
    protocolVersion = rchunk.getProtocolVersion();

    adminDialogID = rchunk.getAdminDialogID();
    adminParam = rchunk.getAdminParam();

    layoutDialogID = rchunk.getLayoutDialogID();
    layoutParam = rchunk.getLayoutParam();

    unitID = rchunk.getUnitID();
  }
  /**
   * Delegates with a null interface argument.
   */
  public void openConnection(InetAddress hostAddress) throws IOException {
    openConnection(hostAddress, null);
  }

  public void closeConnection() throws IOException {
    connection.close();
  }

  public Hashtable retrieveProperties() throws IOException {
    ESAPropertiesRspChunk rchunk;

    // Each retrieve method fails the same two ways: the connection is not open, or the reply chunk
    // is null.
    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    if((rchunk = connection.retrieveProperties()) == null)
      throw new IOException("ESA(retrieveProperties): Invalid connection response");

    return rchunk.getProperties();
  }

  public String retrieveLabel() throws IOException {
    ESALabelRspChunk rchunk;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    if((rchunk = connection.retrieveLabel()) == null)
      throw new IOException("ESA(retrieveLabel): Invalid connection response");

    return rchunk.getLabel();
  }

  public String retrieveName() throws IOException {
    ESANameRspChunk rchunk;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    if((rchunk = connection.retrieveName()) == null)
      throw new IOException("ESA(retrieveName): Invalid connection response");

    return rchunk.getName();
  }

  public byte[] retrieveIconBytes() throws IOException {
    ESAIconRspChunk rchunk;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    if((rchunk = connection.retrieveIcon()) == null)
      throw new IOException("ESA(retrieveIcon): Invalid connection response");

    return rchunk.getIconBytes();
  }

  public void rebootTarget(int area, int mode, ESALoadListener listener) throws IOException {
    int i;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    // After the reboot command the target is polled until it answers again.
    connection.execReboot(area, mode, listener);

    // poll target (ping)
    for(i = 40; i-- > 0;) {
      if(connection.execPing(250))
        return;
    }

    throw new IOException("ESA(reboot): No answer from target");
  }

  /**
   * The listener must not be null because it gets a log line first. The image is built, then after
   * a pause of about two seconds it is loaded and the target is rebooted with area and mode 0,
   * which only returns once the target answers a ping.
   */
  public void update(ESAFile file, ESALoadListener listener) throws IOException {
    byte[] image;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    if(file.isDataImage()) {
      listener.loadLog(file.getName() + ": Preparing data image bytes.");

      image = createDataImage(file);

      // An interrupt ends the pause early and is ignored.
      try {
        Thread.sleep(2000);
      }
      catch(InterruptedException x) {
      }

      connection.loadDataImage(image, file.getSelector(), file.getAddress(), listener);
      rebootTarget(0, 0, listener);
    }
    else {
      listener.loadLog(file.getName() + ": Preparing file image bytes.");

      image = createFileImage(file);

      try {
        Thread.sleep(2000);
      }
      catch(InterruptedException x) {
      }

      connection.loadFileImage(image, file.getSelector(), file.getAddress(), listener);
      rebootTarget(0, 0, listener);
    }
  }
  /**
   * Same load path as update, but with no log line, pause or reboot; the listener goes straight to
   * the connection.
   */
  public void load(ESAFile file, ESALoadListener listener) throws IOException {
    byte[] image;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    if(file.isDataImage()) {
      image = createDataImage(file);

      connection.loadDataImage(image, file.getSelector(), file.getAddress(), listener);
    }
    else {
      image = createFileImage(file);

      connection.loadFileImage(image, file.getSelector(), file.getAddress(), listener);
    }
  }

  public ESAFileDump dumpFile(int selector, int address) throws IOException {
    int offset, size_read;
    int exp_crc, file_size;
    String file_name;
    long last_modified;
    byte[] dump_bytes, header, chunk;
    ByteArrayOutputStream buffer;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    // The fixed 64-byte header comes first; a missing or shorter reply is rejected.
    header = connection.retrieveDump(selector, address, 64).getDumpBytes();

    if(header == null || header.length < 64)
      throw new IOException("ESA(dumpFile): Invalid header length");

    // check fingerprint
    if(ESATools.readInt(header, 0) != FILE_FINGERPRINT)
      throw new IOException("ESA(dumpFile): Invalid fingerprint");

    // check header crc
    exp_crc = ESATools.crc32(header, 4, 56);
    // The CRC covers bytes 4 to 59, which is everything after the fingerprint up to the stored CRC
    // at offset 60.
    if(ESATools.readInt(header, 60) != exp_crc)
      throw new IOException("ESA(dumpFile): Invalid header CRC");

    // read payload size, timestamp and name
    file_size = ESATools.readInt(header, 4);
    last_modified = ESATools.readLong(header, 8);
    // The name comes from the 32-byte field at 16; bytes 48 to 59 (build time and zero word) are
    // checked only through the header CRC.
    file_name = ESATools.readStringField(header, 16, 32);

    // A negative size read from the header is rejected before it sizes the buffer or the loop.
    if(file_size < 0)
      throw new IOException("ESA(dumpFile): Invalid file size " + file_size);

    // fetch file data
    buffer = new ByteArrayOutputStream(Math.min(file_size, 1024));

    // The payload starts 64 bytes past address and is fetched at most 1024 bytes per request; for
    // file_size 2500 that is 1024 at address+64, 1024 at address+1088 and 452 at address+2112.
    for(offset = 0, size_read = file_size; size_read > 0;) {
      if(size_read > 1024)
        size_read = 1024;

      chunk = connection.retrieveDump(selector, address + 64 + offset, size_read).getDumpBytes();

      if(chunk == null || chunk.length < size_read)
        throw new IOException("ESA(dumpFile): Invalid dump length");

      // Only size_read bytes are kept, even when the reply is longer.
      buffer.write(chunk, 0, size_read);

      offset += size_read;
      size_read = file_size - offset;
    }

    // The assembled payload is checked against the four-byte CRC stored right after it, at address
    // + 64 + file_size, as createFileImage places it.
    dump_bytes = buffer.toByteArray();

    // read payload crc
    chunk = connection.retrieveDump(selector, address + 64 + file_size, 4).getDumpBytes();

    if(chunk == null || chunk.length < 4)
      throw new IOException("ESA(dumpFile): Invalid dump length");

    exp_crc = ESATools.crc32(dump_bytes, 0, file_size);
    if(ESATools.readInt(chunk, 0) != exp_crc)
      throw new IOException("ESA(dumpFile): Invalid data CRC");

    return new ESAFileDump(file_name, last_modified, selector, address, dump_bytes);
  }

  /**
   * Reads size raw bytes from address with no header or CRC, at most 1024 per request; size 3000
   * gives requests of 1024, 1024 and 952. Size 0 returns an empty dump without any request, and a
   * negative size fails when the array is allocated.
   */
  public ESADump dumpData(int selector, int address, int size) throws IOException {
    int offset, size_read;
    byte[] dump_bytes, chunk;

    if(connection == null || !connection.isOpen())
      throw new IOException("ESA: Invalid connection state");

    dump_bytes = new byte[size];

    for(offset = 0, size_read = size; size_read > 0;) {
      if(size_read > 1024)
        size_read = 1024;

      chunk = connection.retrieveDump(selector, address + offset, size_read).getDumpBytes();

      // Short replies fail as in dumpFile.
      if(chunk == null || chunk.length < size_read)
        throw new IOException("ESA(dumpData): Invalid dump length");

      System.arraycopy(chunk, 0, dump_bytes, offset, size_read);

      offset += size_read;
      size_read = size - offset;
    }

    return new ESADump(selector, address, dump_bytes);
  }

  // static routines
  public static byte[] createFileImage(File file) throws IOException {
    // Builds header, data and trailing CRC in one array of 64 + length + 4 bytes; a 1000-byte file
    // gives 1068 bytes, with data at 64 to 1063 and the CRC at 1064. The file must exist, be
    // readable and be non-empty, and its modification time must be positive.
    long last_modified, file_len;
    int offset;
    int data_size;
    byte[] image;
    FileInputStream is;
    String file_name = file.getName();

    if(!file.exists())
      throw new IOException("ESA(createImage): File does not exist " + file_name);

    if(!file.canRead())
      throw new IOException("ESA(createImage): Can't read file " + file_name);

    // The name must be 1 to 31 characters, shorter than its 32-byte header field.
    if(file_name == null || file_name.length() == 0 || file_name.length() >= 32)
      throw new IOException("ESA(createImage): Invalid file name " + file_name);

    if((last_modified = file.lastModified()) <= 0)
      throw new IOException("ESA(createImage): Invalid file modification time " + last_modified);

    if((file_len = file.length()) <= 0 || file_len > 0xFFFFFFFFl)
      throw new IOException("ESA(createImage): Invalid file length " + file_len);

    data_size = (int) file_len;
    offset = 64;

    image = new byte[offset + data_size + 4];

    // header: fingerprint
    ESATools.writeInt(image, 0, FILE_FINGERPRINT);

    // header: data field
    ESATools.writeInt(image, 4, data_size);
    ESATools.writeLong(image, 8, last_modified);
    ESATools.writeTermStringField(image, 16, file_name, 32);

    // header: current time, zero word, crc32
    ESATools.writeLong(image, offset - 16, System.currentTimeMillis());
    // offset is still 64, so the build time went to 48 and this zero word goes to 56; the CRC at
    // 60 is written last because it covers bytes 4 to 59, both of these included.
    ESATools.writeInt(image, offset - 8, 0);
    ESATools.writeInt(image, offset - 4, ESATools.crc32(image, 4, 56));

    // data: read file
    is = new FileInputStream(file);
    try {
      is.read(image, offset, data_size);
    }
    finally {
      is.close();
    }

    // data: compute crc32
    offset += data_size;
    // offset now points just past the data, where the CRC of the data starting at 64 is stored.
    ESATools.writeInt(image, offset, ESATools.crc32(image, 64, data_size));

    return image;
  }

  /**
   * Returns the file's bytes unchanged, with no header or CRC; the name and modification time are
   * not checked here.
   */
  public static byte[] createDataImage(File file) throws IOException {
    long file_len;
    int data_size;
    byte[] image;
    FileInputStream is;
    String file_name = file.getName();

    if(!file.exists())
      throw new IOException("ESA(createImage): File does not exist " + file_name);

    if(!file.canRead())
      throw new IOException("ESA(createImage): Can't read file " + file_name);

    if((file_len = file.length()) <= 0 || file_len > 0xFFFFFFFFl)
      throw new IOException("ESA(createImage): Invalid file length " + file_len);

    data_size = (int) file_len;

    image = new byte[data_size];

    // data: read file
    is = new FileInputStream(file);
    try {
      is.read(image, 0, data_size);
    }
    finally {
      is.close();
    }

    return image;
  }
}
