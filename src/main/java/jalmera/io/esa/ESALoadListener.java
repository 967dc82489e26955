/*
 * Receives log text plus the start range, progress and end of a copy.
 */
package jalmera.io.esa;

public interface ESALoadListener {
  public void loadLog(String text);
  public void loadCopyStarted(int minimum, int maximum);
  public void loadCopyProgress(int value);
  public void loadCopyEnded();
}
