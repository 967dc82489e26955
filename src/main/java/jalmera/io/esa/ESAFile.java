/*
 * A File path that also carries the selector, address and data-image flag used when it is loaded;
 * all three are set once at construction and only read back.
 */
package jalmera.io.esa;

import java.io.File;

@SuppressWarnings("serial")
public class ESAFile extends File {
  private int selector;
  private int address;
  private boolean dataImageFlag;


  public ESAFile(String pathname, int selector, int address, boolean dataImageFlag) {
    super(pathname);

    this.selector = selector;
    this.address = address;
    this.dataImageFlag = dataImageFlag;
  }


  public int getSelector() {
    return selector;
  }
  public int getAddress() {
    return address;
  }
  public boolean isDataImage() {
    return dataImageFlag;
  }
}
