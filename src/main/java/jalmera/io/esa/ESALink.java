/*
 * Sends one request datagram to a unit's ESA port and returns the decoded reply, using a
 * non-blocking channel and a selector with a timeout. open must run before exchange: it connects
 * the channel, sets readChannel to that same channel and registers it with the selector. close
 * releases both and resets the fields, so isOpen reports false afterwards.
 */
package jalmera.io.esa;

import jalmera.io.esa.chunks.ESAChunk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class ESALink {
  protected void openLinkChannel(InetAddress hostAddress) throws IOException {
    linkChannel = DatagramChannel.open();
    linkChannel.configureBlocking(false);
    linkChannel.connect(new InetSocketAddress(hostAddress, ESAConstants.ESA_PORT));
  }
  protected void openReadSelector() throws IOException {
    readSelector = Selector.open();
    readChannel.register(readSelector, SelectionKey.OP_READ);
  }


  private ByteBuffer transferBuffer;
  protected DatagramChannel linkChannel;
  protected DatagramChannel readChannel;
  protected Selector readSelector;


  // ESALink object constructor ------------------------------------------------------------------

  public ESALink() {
    // One 1500-byte buffer is reused for every send and receive; receive drops whatever part of a
    // datagram does not fit.
    transferBuffer = ByteBuffer.allocate(1500);
  }


  // ESALink object interface --------------------------------------------------------------------

  public boolean isOpen() {
    return linkChannel != null && linkChannel.isOpen();
  }

  public void open(InetAddress hostAddress) throws IOException {
    openLinkChannel(hostAddress);

    // The selector is opened after this assignment because it registers readChannel.
    readChannel = linkChannel;

    openReadSelector();
  }

  public void close() throws IOException {
    // The nested finally blocks clear all three fields even when a close throws, so a later open
    // starts from scratch.
    try {
      if(readSelector != null && readSelector.isOpen())
        readSelector.close();
    }
    finally {
      readSelector = null;

      try {
        if(linkChannel != null && linkChannel.isOpen())
          linkChannel.close();
      }
      finally {
        linkChannel = null;
        readChannel = null;
      }
    }
  }

  public ESAChunk exchange(ESAChunk xchunk, int timeout) throws IOException, ESAException {
    Iterator<SelectionKey> iter;
    int n;
    SelectionKey key;

    /*
     * Flush previous/stray incoming data
     */
    if(readSelector.selectNow() != 0) {
      // selectNow does not block; any datagram already waiting is received and dropped, so a stale
      // reply is not taken as the answer to this request.
      iter = readSelector.selectedKeys().iterator();

      while(iter.hasNext()) {
        // get (and remove) the key
        key = iter.next();
        iter.remove();

        // check channel
        if(key.channel() != readChannel)
          throw new IOException("ESA(exchange): Select returned invalid channel / selection key");

        // receive datagram
        transferBuffer.clear();
        readChannel.receive(transferBuffer);
      }
    }

    /*
     * Write request datagram
     */
    ESAFactory.writeDatagram(transferBuffer, xchunk);

    // The position returns to 0 so write sends the encoded request from its first byte.
    transferBuffer.rewind();

    linkChannel.write(transferBuffer);

    /*
     * Wait for response
     */
    n = readSelector.select(timeout);

    if(n != 0) {
      iter = readSelector.selectedKeys().iterator();

      if(iter.hasNext()) {
        key = iter.next();
        iter.remove();

        if(key.channel() == readChannel) {
          // read response
          transferBuffer.clear();
          readChannel.receive(transferBuffer);
        }
        else
          throw new IOException("ESA(exchange): Select returned invalid channel / selection key");
      }
      else
        n = 0;
    }

    if(n == 0)
      throw new IOException("ESA(exchange): Receive timeout ("+xchunk.getDecodedID()+", timeout="+timeout+")");

    /*
     * Read response datagram
     */
    transferBuffer.flip();

    return ESAFactory.readDatagram(transferBuffer);
  }
}
