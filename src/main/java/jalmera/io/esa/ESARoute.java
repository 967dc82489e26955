/*
 * One local and remote address pair to a unit, plus reachability, which ESANetwork changes in
 * place. The constructor takes the local address first, and equality is by object identity, which
 * ESANetwork's route map depends on.
 */
package jalmera.io.esa;

import java.net.InetAddress;

public class ESARoute {
  InetAddress localAddress,
              remoteAddress;

  boolean reachable;


  // ESARoute object interface -------------------------------------------------------------------

  public ESARoute(InetAddress localAddress, InetAddress remoteAddress, boolean reachable) {
    this.remoteAddress = remoteAddress;
    this.localAddress = localAddress;
    this.reachable = reachable;
  }


  public InetAddress getRemoteAddress() {
    return remoteAddress;
  }
  public InetAddress getLocalAddress() {
    return localAddress;
  }
  public boolean isReachable() {
    return reachable;
  }
}
