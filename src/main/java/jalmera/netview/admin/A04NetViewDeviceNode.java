/*
 * Represents one networked device as a tree node whose text is built from values read from the
 * device itself. updateUserObject opens a connection over the host's default route when the host
 * is reachable, reads label, name and icon, and builds an HTML label with escaped text followed by
 * the host address field; it runs on construction, display updates and host changes. showPopup
 * builds a context menu whose three setup entries are disabled, whose Firmware entry opens a
 * dialog chosen by the host's layout ID, and which gains a Device Log entry in expert mode.
 */
package jalmera.netview.admin;

import jalmera.NetView;
import jalmera.devlog.WLogViewFrame;
import jalmera.io.esa.ESAHost;
import jalmera.io.esa.ESARoute;
import jalmera.io.esa.ESATarget;
import jalmera.netview.NetViewDeviceNode;
import jalmera.netview.WNetViewFrame;
import jalmera.netview.layout.L05WFirmwareDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

// ********************************************************************************
// Represents a device in a tree
// ********************************************************************************
public class A04NetViewDeviceNode extends NetViewDeviceNode {

    // ****************************************************************************
    // HTML escape and append label
    // ****************************************************************************
    private void escapeHTML(StringBuilder builder, String s) {
        // Appends to the given builder in place; an empty string appends nothing.
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            // Non-ASCII and HTML-special characters become numeric references, e.g. 'é' (233)
            // becomes "&#233;" and '<' becomes "&#60;", so device text cannot alter the label
            // markup.
            if (ch > 127 || ch == '"' || ch == '<' || ch == '>' || ch == '&') {
                builder.append("&#");
                builder.append((int)ch);
                builder.append(';');
            } else {
                builder.append(ch);
            }
        }
    }

    // ****************************************************************************
    // Update the label we put in the user object
    // ****************************************************************************
    private void updateUserObject() {
        // These stay null when the host is unreachable or a retrieval fails, and then the label
        // shows only the address field.
        String deviceName = null;
        String deviceLabel = null;
        byte[] deviceIconPNGBytes = null;
        // Created before the try so the finally block can call closeConnection on it whether or
        // not a connection was opened.
        ESATarget target = new ESATarget();
        try {
            ESAHost host = getHost();
            if (host.isReachable()) {
                ESARoute route = host.getDefaultRoute();
                target.openConnection(route.getRemoteAddress(), route.getLocalAddress());
                // Retrieved in order label, name, icon; an IOException at one step leaves the
                // later ones null, e.g. if retrieveName fails the label is kept but name and icon
                // are not.
                deviceLabel = target.retrieveLabel();
                deviceName = target.retrieveName();
                deviceIconPNGBytes = target.retrieveIconBytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                target.closeConnection();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        StringBuilder builder = new StringBuilder();
        // With name "Pump" and label "Hall" this builds "<html>Pump<br>Hall<br>" followed by the
        // address field and "</html>"; the address field is appended as is.
        builder.append("<html>");
        if (deviceName != null) {
            escapeHTML(builder, deviceName);
            builder.append("<br>");
        }
        if (deviceLabel != null) {
            escapeHTML(builder, deviceLabel);
            builder.append("<br>");
        }
        builder.append(getHostAddressField());
        builder.append("</html>");
        setUserObject(builder.toString());

        // The icon is replaced only when bytes were retrieved, so an unreachable device keeps
        // whatever icon it had.
        if(deviceIconPNGBytes != null) {
            setIcon(new ImageIcon(deviceIconPNGBytes));
        }
    }

    // ****************************************************************************
    // Add expert menu to popup menu (NetView expert mode)
    // ****************************************************************************
    private void addExpertMenu(JTree tree, JPopupMenu popupMenu) {
        // Reachability is read once, when the menu is built.
        boolean isReachable = getHost().isReachable();

        popupMenu.add(new JPopupMenu.Separator());

        JMenuItem deviceLogItem = popupMenu.add(new JMenuItem("Device Log"));
        if(!isReachable) { deviceLogItem.setEnabled(false); }
        deviceLogItem.addActionListener(new AbstractAction() {
                JTree tree;
                // Hands the tree to the listener so error dialogs have a parent component.
                public AbstractAction init(JTree tree) {
                    this.tree = tree;
                    return this;
                }
                public void actionPerformed(ActionEvent evt) {
                    ESAHost host = getHost();
                    try {
                        // NetView.verboseMode decides whether the log view shows the fetcher's own
                        // lines.
                        WLogViewFrame frame = new WLogViewFrame(host, NetView.verboseMode);
                        frame.pack();
                        frame.setVisible(true);
                    } catch (IOException ex) {
                        WNetViewFrame.showIOError(tree, "Can't open dialog", ex);
                    }
                }
            }.init(tree));
    }

    // ****************************************************************************
    // Notifying the node it's been changed and it can be updated on display
    // ****************************************************************************
    @Override
    protected void updateDisplay() {
        // A display update and a host change both refresh through updateUserObject, which opens a
        // new connection each time.
        updateUserObject();
    }

    // ****************************************************************************
    // After the host has changed, update the node
    // ****************************************************************************
    @Override
    protected void hostChanged() {
        updateUserObject();
    }

    // ****************************************************************************
    // Constructor
    // ****************************************************************************
    public A04NetViewDeviceNode(ESAHost host) {
        super(host);
        // The device is queried right away, so building a node for a reachable host involves
        // network traffic.
        updateUserObject();
    }

    // ****************************************************************************
    // Show a popup menu
    // ****************************************************************************
    @Override
    public void showPopup(JTree tree, int x, int y) {
        JPopupMenu popupMenu = new JPopupMenu();
        boolean isReachable = getHost().isReachable();

        JMenuItem unitSetupItem = popupMenu.add(new JMenuItem("Unit Setup..."));
        // The three setup entries are disabled and have no action.
        unitSetupItem.setEnabled(false);

        JMenuItem serviceSetupItem = popupMenu.add(new JMenuItem("Service Setup..."));
        serviceSetupItem.setEnabled(false);

        JMenuItem couplerSetupItem = popupMenu.add(new JMenuItem("Coupler Setup..."));
        couplerSetupItem.setEnabled(false);

        popupMenu.add(new JPopupMenu.Separator());

        JMenuItem firmwareItem = popupMenu.add(new JMenuItem("Firmware"));
        if(!isReachable) { firmwareItem.setEnabled(false); }
        firmwareItem.addActionListener(new AbstractAction() {
                JTree tree;
                public AbstractAction init(JTree tree) {
                    this.tree = tree;
                    return this;
                }
                public void actionPerformed(ActionEvent evt) {
                    ESAHost host = getHost();
                    try {
                        Window w = SwingUtilities.getWindowAncestor(tree);
                        // The layout ID selects the firmware dialog; only ID 5 is handled, and any
                        // other ID is reported as "Can't open dialog" with an "Unknown memory
                        // layout" cause.
                        int dialogID = host.getLayoutDialogID();
                        switch(dialogID) {
                        case 5:
                            new L05WFirmwareDialog(w, host).setVisible(true);
                            break;
                        default:
                            throw new IOException("Unknown memory layout");
                        }
                    } catch (IOException ex) {
                        WNetViewFrame.showIOError(tree, "Can't open dialog", ex);
                    }
                }
            }.init(tree));

        // Expert entries are appended below the Firmware entry only when expert mode is on.
        if(NetView.expertMode) { addExpertMenu(tree, popupMenu); }

        // x and y are in the tree's coordinate space.
        popupMenu.show(tree, x, y);
    }
}
// eof
