/*
 * Pairs dumped bytes with the file name and modification time read from a file image header;
 * selector, address and bytes go to ESADump.
 */
package jalmera.io.esa;

public class ESAFileDump extends ESADump {
  private String filename;
  private long lastModified;


  public ESAFileDump(String filename, long lastModified, int selector, int address, byte[] dumpBytes) {
    super(selector, address, dumpBytes);

    this.filename = filename;
    this.lastModified = lastModified;
  }


  public String getFilename() {
    return filename;
  }
  public long getLastModified() {
    return lastModified;
  }
}
