/*
 * Keeps the known hosts by unit ID and merges each ESATracker scan into them. sieve creates hosts
 * for unseen units, adds or updates their routes, drops routes that no record confirmed, and
 * returns only the hosts that changed, or null when none did. removeHosts deletes hosts and lists
 * those that remain.
 */
package jalmera.io.esa;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public class ESANetwork {
  private Hashtable<ESAUnitID, ESAHost> hosts;


  // ESANetwork object interface -----------------------------------------------------------------

  private ESAHost[] sieve(ESAIdent[] idents) {
    Hashtable<ESARoute, ESAHost> map;
    Enumeration<ESAHost> enu_h;
    Hashtable<ESAUnitID, ESAHost> result;
    Enumeration<ESARoute> enu_r;
    int i, n;
    ESAHost host, foundHost;
    ESAHost[] list;
    ESAIdent ident;
    ESAUnitID unitID;
    ESARoute route;
    InetAddress localAddr, remoteAddr;
    boolean reachable, match;

    // build routes map (1:1 sanity)
    map = new Hashtable<ESARoute, ESAHost>();

    for(enu_h = hosts.elements(); enu_h.hasMoreElements();) {
      host = enu_h.nextElement();

      for(i = 0; i < host.routes.length; i++) {
        if(map.get(host.routes[i]) != null)
          throw new Error("[ESANetwork] Duplicate route");

        map.put(host.routes[i], host);
      }
    }

    result = new Hashtable<ESAUnitID, ESAHost>();

    for(i = 0; i < idents.length; i++) {
      ident = idents[i];

      unitID = ident.unitID;
      localAddr = ident.localAddress;
      remoteAddr = ident.remoteAddress;
      reachable = ident.reachable;

      // check for new host
      if((foundHost = hosts.get(unitID)) == null) {
        foundHost = new ESAHost(unitID);

        foundHost.adminDialogID = ident.adminDialogID;
        foundHost.adminParam = ident.adminParam;

        foundHost.layoutDialogID = ident.layoutDialogID;
        foundHost.layoutParam = ident.layoutParam;

        hosts.put(foundHost.unitID, foundHost);
      }

      // check for update
      match = true;

      for(n = 0; n < foundHost.routes.length; n++) {
        if(foundHost.routes[n].remoteAddress.equals(remoteAddr)) {
          match = false;

          // update route (and map)
          if((host = map.get(foundHost.routes[n])) != null) {
            if(!foundHost.unitID.equals(host.unitID))
              throw new Error("[ESANetwork] Routes: Mismatch");

            map.remove(foundHost.routes[n]);

            // check for change
            if(foundHost.routes[n].reachable != reachable) {
              result.put(foundHost.unitID, foundHost);
            }

            foundHost.routes[n].reachable = reachable;
          }
        }
      }
      // create route
      if(match) {
        foundHost.addRoute(remoteAddr, localAddr, reachable);

        result.put(foundHost.unitID, foundHost);
      }
    }

    // drop routes no longer seen, unless the tracker still knows the unit there
    for(enu_r = map.keys(); enu_r.hasMoreElements();) {
      route = enu_r.nextElement();
      host = map.get(route);

      // A leftover route stays only while the tracker still ties its remote address to the same
      // unit; otherwise it is removed and the host reported, even if that leaves the host with no
      // routes.
      ident = ESATracker.retrieveIdent(route.remoteAddress);
      unitID = ident != null ? ident.unitID : null;

      if(unitID == null || !host.unitID.equals(unitID)) {
        host.removeRoute(route);

        result.put(host.unitID, host);
      }
    }

    // Returns null instead of an empty array, and the changed hosts come in Hashtable order, which
    // is not fixed.
    if((n = result.size()) == 0)
      return null;

    list = new ESAHost[n];

    for(i = 0, enu_h = result.elements(); enu_h.hasMoreElements();)
      list[i++] = enu_h.nextElement();

    return list;
  }


  public ESANetwork() {
    hosts = new Hashtable<ESAUnitID, ESAHost>();
  }


  public void addHost(ESAHost host) {
    hosts.put(host.unitID, host);
  }

  /**
   * Removes hosts by unit ID, then returns all remaining hosts, or null when none are left; a null
   * argument only lists them.
   */
  public ESAHost[] removeHosts(ESAHost[] remove) {
    Enumeration<ESAHost> enu_h;
    ESAHost[] list;
    int i, n;

    if(remove != null)
      for(i = 0, n = remove.length; i < n; i++)
        hosts.remove(remove[i].unitID);

    if((n = hosts.size()) == 0)
      return null;

    list = new ESAHost[n];

    for(i = 0, enu_h = hosts.elements(); enu_h.hasMoreElements();)
      list[i++] = enu_h.nextElement();

    return list;
  }

  public ESAHost[] scanNetwork() {
    ESAIdent[] idents;

    // A null tracker result counts as an empty scan, so every unconfirmed route can still be
    // dropped.
    if((idents = ESATracker.enumHosts()) == null)
      idents = new ESAIdent[0];

    return sieve(idents);
  }
  public ESAHost[] scanAddress(String filter) {
    ESAIdent[] idents;

    // Same as scanNetwork, but the tracker lists only hosts that match filter.
    if((idents = ESATracker.enumHosts(filter)) == null)
      idents = new ESAIdent[0];

    return sieve(idents);
  }
}
