/*
 * Holds one unit's identity, its dialog settings and an ordered array of routes to it. ESANetwork
 * sets the dialog fields and edits the routes through the package-private members, and the first
 * route serves as the default and decides reachability.
 */
package jalmera.io.esa;

import java.net.InetAddress;
import java.util.Arrays;

public class ESAHost {
  ESAUnitID unitID;

  int adminDialogID, adminParam;
  int layoutDialogID, layoutParam;

  ESARoute[] routes;


  // ESAHost object interface (friend ESANetwork) ------------------------------------------------

  void addRoute(InetAddress remoteAddr, InetAddress localAddr, boolean reachable) {
    // Only one route per remote address is allowed; a second one is an error, not a merge.
    for(int i = 0; i < routes.length; i++)
      if(routes[i].remoteAddress.equals(remoteAddr))
        throw new Error("[ESAHost::addRoute] Duplicate route");

    int index = routes.length;

    // The array grows by one for each route, so insertion order is kept and the first route added
    // stays at index 0 until it is removed.
    routes = Arrays.copyOf(routes, index + 1);
    routes[index] = new ESARoute(localAddr, remoteAddr, reachable);
  }
  void removeRoute(ESARoute route) {
    int index;

    for(index = 0; index < routes.length; index++)
      if(routes[index] == route)
        break;

    if(index >= routes.length)
      throw new Error("[ESAHost::removeRoute] No match");

    // Later routes shift down one slot to close the gap, then the now-duplicated last slot is cut
    // off.
    for(index++; index < routes.length; index++)
      routes[index-1] = routes[index];

    routes = Arrays.copyOf(routes, routes.length - 1);
  }


  // ESAHost object interface --------------------------------------------------------------------

  public ESAHost(ESAUnitID unitID) {
    this.unitID = unitID;

    routes = new ESARoute[0];
  }


  public ESAUnitID getUnitID() {
    return unitID;
  }

  public ESARoute[] getRoutes() {
    return routes;
  }
  /**
   * Both this and isReachable throw ArrayIndexOutOfBoundsException once no route is left.
   */
  public ESARoute getDefaultRoute() {
    return routes[0];
  }
  public boolean isReachable() {
    return routes[0].reachable;
  }

  public int getAdminDialogID() {
    return adminDialogID;
  }
  public int getAdminParam() {
    return adminParam;
  }

  public int getLayoutDialogID() {
    return layoutDialogID;
  }
  public int getLayoutParam() {
    return layoutParam;
  }
}
