/*
 * Root node of the network tree, whose popup menu offers Scan, Add... and, in expert mode, Open
 * Log... . Scan and Add first walk the whole tree with collectHosts to seed a fresh ESANetwork
 * with the known hosts and map each host to its node. The network's result then goes to
 * updateTree, which appends nodes for unseen hosts under the root, refreshes known ones and
 * removes those left without routes. Every change goes through the DefaultTreeModel so the JTree
 * is notified, and each action listener gets the tree or model through an init method that returns
 * the listener itself.
 */
package jalmera.netview;

import jalmera.NetView;
import jalmera.devlog.DeviceLogFileFilter;
import jalmera.devlog.WLogViewFrame;
import jalmera.io.esa.ESAHost;
import jalmera.io.esa.ESANetwork;
import jalmera.io.esa.ESARoute;
import jalmera.netview.admin.A04NetViewDeviceNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeModel;

// traverse all children of node to collect insert hosts into esaNetwork and insert node
// into hostNodes, keyed with the corresponding host.
//
class NetViewRootNode extends NetViewTreeNode {
    /**
     * Depth-first walk that starts at node itself, so device nodes dragged under other device
     * nodes are collected too; non-device nodes such as the root are only descended into. Every
     * child must be a NetViewTreeNode or the cast fails.
     */
    private void collectHosts (ESANetwork esaNetwork,
                                Hashtable<ESAHost,NetViewDeviceNode> hostNodes,
                                NetViewTreeNode node)
    {
        if (node instanceof NetViewDeviceNode) {
            NetViewDeviceNode n;
            ESAHost host;

            n = (NetViewDeviceNode)node;
            host = n.getHost();
            esaNetwork.addHost(host);
            hostNodes.put(host, n);
        }
        for (int i = 0; i < node.getChildCount (); i++)
            collectHosts (esaNetwork, hostNodes, (NetViewTreeNode)node.getChildAt(i));
    }
    /**
     * For each host from the network, a host with no node gets a new node at the end of the root's
     * child list. A known host with at least one route is refreshed in place, and one whose route
     * list is null or empty is removed from wherever it sits. Lookup depends on ESAHost equality
     * matching the instances put in by collectHosts.
     */
    private void updateTree (DefaultTreeModel treeModel,
                             Hashtable<ESAHost,NetViewDeviceNode> hostNodes,
                             ESAHost[] addedHosts
                             )
    {
        NetViewTreeNode root;

        // look if the host is already in the tree
        root = (NetViewTreeNode)treeModel.getRoot();
        for (int i = 0; i < addedHosts.length; i++) {
            ESAHost host;

            host = addedHosts[i];
            NetViewDeviceNode node = hostNodes.get(host);

            if (node == null) {
                int admDlID;
                NetViewDeviceNode newNode;

                // Admin dialog ID 4 selects the A04NetViewDeviceNode subclass; every other ID gets
                // the plain device node.
                admDlID = host.getAdminDialogID();
                if (admDlID == 4)
                    newNode = new A04NetViewDeviceNode(host);
                else
                    newNode = new NetViewDeviceNode(host);
                // new host
                int insertIndex = root.getChildCount(); // just append a new device

                treeModel.insertNodeInto(newNode, root, insertIndex);
                if (insertIndex == 0)
                    treeModel.reload(); // reload so that the "Network" root gets its expand button
            } else {
                ESARoute[] hostRoute;

                // update display of found node
                hostRoute = host.getRoutes();
                if (hostRoute != null && hostRoute.length != 0) {
                    node.hostChanged();
                    treeModel.nodeChanged(node);
                } else {
                    // removeNodeFromParent takes the whole subtree, so device nodes dropped
                    // beneath this one leave the tree with it.
                    treeModel.removeNodeFromParent(node);
                }
            }
        }
    }
    /**
     * Scans with a network seeded from the tree's current hosts. The scan result feeds updateTree,
     * and the hosts returned by removeHosts for that result keep their nodes, which are only
     * relabelled through updateDisplay and nodeChanged. Either array may be null, in which case
     * that step is skipped.
     */
    private void processScan(DefaultTreeModel treeModel)
    {
        ESANetwork esaNetwork;
        ESAHost[] addedHosts;
        ESAHost[] removedHosts;
        Hashtable<ESAHost, NetViewDeviceNode> hostNodes;

        hostNodes = new Hashtable<ESAHost, NetViewDeviceNode> ();
        esaNetwork = new ESANetwork ();
        collectHosts(esaNetwork, hostNodes, (NetViewTreeNode)treeModel.getRoot());
        addedHosts = esaNetwork.scanNetwork();
        removedHosts = esaNetwork.removeHosts(addedHosts);
        if (addedHosts != null)
            updateTree(treeModel, hostNodes, addedHosts);
        if (removedHosts != null) {
            for (int i = 0; i < removedHosts.length; i++) {
                NetViewDeviceNode node;

                node = hostNodes.get(removedHosts[i]);
                node.updateDisplay();
                treeModel.nodeChanged(node);
            }
        }
    }
    /**
     * Asks for an address or network in a modal dialog and, on OK, scans just that target with a
     * network seeded from the tree's current hosts. A null result is reported as no new device;
     * otherwise the hosts go through updateTree as after a full scan.
     */
    private void processAdd(JTree treeView, DefaultTreeModel treeModel)
    {
        Object option;
        JDialog dialog;
        JTextField netAddr;
        JPanel panel;
        JOptionPane optionPane;
        GridBagConstraints gridBagConstraints;

        // The label goes in row 0 and the text field in row 1; one constraints object is reused
        // because GridBagLayout copies the constraints on each add.
        panel = new JPanel(new GridBagLayout ());
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        netAddr = new JTextField();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0,0,0,0);
        panel.add(new JLabel("Address or network to look for a device"), gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5,0,0,0);
        panel.add(netAddr, gridBagConstraints);
        // With OK_CANCEL_OPTION the pane's value becomes Integer 0 on OK and 1 on Cancel, which is
        // why the check below accepts only 0.
        optionPane = new JOptionPane (panel,
                                      JOptionPane.PLAIN_MESSAGE,
                                      JOptionPane.OK_CANCEL_OPTION
                                      );
        dialog = optionPane.createDialog(treeView, "Add device");
        dialog.setVisible(true); // the dialog is modal, this call doesn't return before
                                 // optionPane is closed
        dialog.dispose(); // release native resources
        option = optionPane.getValue();

        // unfortunately, the option is an instance of Integer instead of int
        if (option == null || !(option instanceof Integer) || ((Integer)option) != 0) {
            return; // cancelled
        } else {
            ESANetwork esaNetwork;
            ESAHost[] addedHosts;
            Hashtable<ESAHost, NetViewDeviceNode> hostNodes;

            esaNetwork = new ESANetwork ();
            hostNodes = new Hashtable<ESAHost, NetViewDeviceNode> ();
            collectHosts(esaNetwork, hostNodes, (NetViewTreeNode)treeModel.getRoot());
            addedHosts = esaNetwork.scanAddress(netAddr.getText());
            if (addedHosts == null)
                JOptionPane.showMessageDialog(treeView, "No new device was found at the given address", "No new device", JOptionPane.ERROR_MESSAGE);
            else
                updateTree(treeModel, hostNodes, addedHosts);
        }
    }
    /**
     * Adds a separator and an Open Log... item. The chooser starts in the current working
     * directory, lists only files accepted by DeviceLogFileFilter and opens the chosen file in a
     * new WLogViewFrame; an IOException from the viewer is shown in an error dialog parented on
     * the tree's window.
     */
    private void addExpertMenu (JTree treeView, JPopupMenu popup)
    {
        JMenuItem openLog;

        popup.add(new JPopupMenu.Separator());
        openLog = new JMenuItem("Open Log...");
        openLog.addActionListener(
            new AbstractAction() {
                JTree invoker;
                // init stores the tree used as dialog parent and returns this, so the listener is
                // built and registered in one expression.
                public AbstractAction init(JTree invoker)
                {
                    this.invoker = invoker;
                    return this;
                }
                public void actionPerformed (ActionEvent e) {
                    JFileChooser fc;

                    fc = new JFileChooser(".");
                    fc.setAcceptAllFileFilterUsed(false);
                    fc.addChoosableFileFilter(new DeviceLogFileFilter());
                    try {
                        if (fc.showOpenDialog(invoker) == JFileChooser.APPROVE_OPTION) {
                            File file;
                            WLogViewFrame logViewer;

                            file = fc.getSelectedFile();
                            logViewer = new WLogViewFrame(file);
                            logViewer.pack();
                            logViewer.setVisible(true);
                        }
                    } catch (IOException ie) {
                        WNetViewFrame.showIOError(invoker, ie);
                    }
                }
            }.init(treeView)
        );
        popup.add(openLog);
    }
    public NetViewRootNode ()
    {
        // The user object is the text shown for the root row.
        setUserObject("Network");
    }
    /**
     * Builds a fresh menu on each call, taking the model from the tree at that moment; x and y are
     * in tree coordinates. Expert items appear only while NetView.expertMode is set when the popup
     * opens.
     */
    public void showPopup (JTree treeView, int x, int y)
    {
        JMenuItem menuItem;
        JPopupMenu popup = new JPopupMenu ();
        DefaultTreeModel treeModel;

        treeModel = (DefaultTreeModel)treeView.getModel();
        menuItem = new JMenuItem ("Scan");
        menuItem.addActionListener(
            new AbstractAction() {
                DefaultTreeModel treeModel;
                public AbstractAction init(DefaultTreeModel treeModel)
                {
                    this.treeModel = treeModel;
                    return this;
                }
                public void actionPerformed (ActionEvent e) {
                    // actionPerformed runs on the Swing event thread, so the tree does not repaint
                    // until the scan returns.
                    processScan(treeModel);
                }
            }.init(treeModel)
        );
        popup.add(menuItem);
        menuItem = new JMenuItem ("Add...");
        menuItem.addActionListener(
            new AbstractAction() {
                JTree invoker;
                DefaultTreeModel treeModel;
                public AbstractAction init(JTree invoker, DefaultTreeModel treeModel)
                {
                    this.invoker = invoker;
                    this.treeModel = treeModel;
                    return this;
                }
                public void actionPerformed (ActionEvent e) {
                    processAdd(invoker, treeModel);
                }
            }.init(treeView, treeModel)
        );
        popup.add(menuItem);
        if (NetView.expertMode)
            addExpertMenu(treeView, popup);
        popup.show(treeView, x, y);
    }
}
