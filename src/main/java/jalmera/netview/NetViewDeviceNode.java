/*
 * Presents one host as a tree node whose label is an HTML list of the host's route addresses, one
 * per line, each marked when unreachable. The label is built from the stored host in the
 * constructor and rebuilt whenever updateDisplay or hostChanged is called.
 */
package jalmera.netview;

import jalmera.io.esa.ESAHost;
import jalmera.io.esa.ESARoute;

public class NetViewDeviceNode extends NetViewTreeNode {
    ESAHost esaHost;

    private void updateUserObject() {
        StringBuilder b = new StringBuilder();
        // The html wrapper makes the tree's label render the <br> breaks as separate lines.
        b.append("<html>");
        b.append(getHostAddressField());
        b.append("</html>");
        setUserObject(b.toString());
    }
    protected String getHostAddressField()
    {
        StringBuilder b;
        ESARoute[] routes;

        b = new StringBuilder();
        routes = esaHost.getRoutes();
        for (int i = 0; i < routes.length; i++) {
            if (i != 0)
                b.append("<br>");
            b.append(routes[i].getRemoteAddress().getHostAddress());
            if (!routes[i].isReachable())
                b.append(" (unreachable)");
        }
        return b.toString();
    }
    protected void updateDisplay()
    {
        updateUserObject();
    }
    protected void hostChanged()
    {
        updateUserObject();
    }

    public NetViewDeviceNode(ESAHost esaHost)
    {
        this.esaHost = esaHost;
        updateUserObject();
    }
    public ESAHost getHost () {return esaHost;}
}
