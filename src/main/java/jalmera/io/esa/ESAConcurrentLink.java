/*
 * A datagram link that waits on one selector for inbound messages, returns messages whose IDs lie
 * in the streaming range to the caller, and forwards every other message over a loopback pair of
 * channels. open must run before receive, because receive uses the selector that open creates.
 * open binds the read channel to a free loopback port and connects the pass channel to that port,
 * so whatever the pass channel writes arrives on the read channel. close shuts the selector and
 * both channels, clears each field and calls the superclass close, even when an earlier close
 * throws.
 */
package jalmera.io.esa;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * ESA concurrent link based on datagram channels.  Messages outside the
 * normal message range are passed through to a local loopback channel.
 */

public class ESAConcurrentLink extends ESALink {

   private DatagramChannel passChannel;
   private Selector linkSelector;

   public boolean isOpen() {
      // True only when both loopback channels exist and are open and the superclass also reports
      // open.
      return !(readChannel == null || !readChannel.isOpen() ||
         passChannel == null || !passChannel.isOpen() ||
         !super.isOpen());
   }

   public void open(InetAddress remoteAddr) throws IOException {
      InetAddress loopback = InetAddress.getLoopbackAddress();
      openLinkChannel(remoteAddr);

      // Register link channel with selector
      linkSelector = Selector.open();
      linkChannel.register(linkSelector, SelectionKey.OP_READ);

      // Bind read (inbound) channel
      readChannel = DatagramChannel.open();
      readChannel.configureBlocking(false);
      // Port 0 lets the system pick a free loopback port, which is read back just below so the
      // pass channel can connect to it.
      readChannel.bind(new InetSocketAddress(loopback, 0));

      // Determine assigned port of inbound channel
      int assignedPort = readChannel.socket().getLocalPort();
      openReadSelector();

      // Connect passthru (receive/outbound) channel
      passChannel = DatagramChannel.open();
      passChannel.configureBlocking(false);
      passChannel.connect(new InetSocketAddress(loopback, assignedPort));
   }

   public void close() throws IOException {
      // The nested finally blocks make sure every field is nulled and super.close runs even if
      // closing one resource throws.
      try {
         if (linkSelector != null && linkSelector.isOpen()) {
            linkSelector.close();
         }
      } finally {
         linkSelector = null;
         try {
            if (readChannel != null && readChannel.isOpen()) {
               readChannel.close();
            }
         } finally {
            readChannel = null;
            try {
               if (passChannel != null && passChannel.isOpen()) {
                  passChannel.close();
               }
            } finally {
               passChannel = null;
               super.close();
            }
         }
      }
   }

   public int receive(ByteBuffer bb) throws IOException, ESAException {
      Iterator<SelectionKey> iter;

      // Blocks until the link channel is readable; the method returns 0 only when select comes
      // back with no ready keys.
      while (linkSelector.select() > 0) {
         iter = linkSelector.selectedKeys().iterator();
         while (iter.hasNext()) {
            SelectionKey sk = iter.next();
            iter.remove();
            if (sk.channel() != linkChannel) {
               throw new IOException("ESA(receive): " +
                  "Select returned invalid channel / selection key");
            }

            // The datagram is received into the cleared buffer, and flip then limits the buffer to
            // the bytes received.
            bb.clear();
            linkChannel.receive(bb);
            bb.flip();

            int messageID = ESAFactory.getMessageID(bb);
            // IDs outside the streaming range are forwarded unchanged to readChannel, and the
            // wait continues.
            if (messageID < ESAConstants.ESA_MSGID_STREAMING_FIRST
                  || messageID > ESAConstants.ESA_MSGID_STREAMING_LAST)
            {
               // Forwards the bytes remaining in the buffer to the read channel and keeps waiting
               // rather than returning.
               passChannel.write(bb); continue;
            }

            // Returns the streaming ID with the buffer left where skipHeaders places it.
            ESAFactory.skipHeaders(bb);
            return messageID;
         }
      }

      return 0;
   }
}
