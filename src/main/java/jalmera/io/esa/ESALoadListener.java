package jalmera.io.esa;

/**
 * Receives log text and copy progress while images are loaded.
 */
public interface ESALoadListener {
  public void loadLog(String text);
  public void loadCopyStarted(int totalBytes, int totalChunks);
  public void loadCopyProgress(int sequence);
  public void loadCopyEnded();
}
