/*
 * Public record of one identification answer: which unit replied, over which remote and local
 * address, whether it is reachable, and its reported modes and dialog settings.
 */
package jalmera.io.esa;

import java.net.InetAddress;

public class ESAIdent {
  public ESAUnitID unitID;

  public InetAddress remoteAddress, localAddress;

  public boolean reachable;

  public int firmwareMode, protocolVersion;

  public int adminDialogID, adminParam;
  public int layoutDialogID, layoutParam;


  // ESAIdent object interface -------------------------------------------------------------------

  public boolean equals(Object obj) {
    ESAIdent ident;

    if(!(obj != null && obj instanceof ESAIdent))
      return false;

    ident = (ESAIdent) obj;

    // Unit IDs decide equality when both sides have one; otherwise the remote addresses are
    // compared, which needs this remoteAddress to be non-null.
    if(unitID != null && ident.unitID != null)
      return unitID.equals(ident.unitID);
    else
      return remoteAddress.equals(ident.remoteAddress);
  }

  public int compareTo(ESAIdent ident) {
    return remoteAddress.getHostAddress().compareTo(ident.remoteAddress.getHostAddress());
  }
}
