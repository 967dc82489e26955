/*
 * Tree view of the network: installs a NetViewRootNode as the model's root, opens a node's popup
 * on the platform's popup gesture, acts as drag source for moving nodes and installs
 * TreeDropTargetHandler as drop target. Each row shows the node's own icon, else a unit icon
 * loaded from the classpath, with vertical padding. Icon resources that cannot be found leave the
 * renderer's standard icons in place.
 */
package jalmera.netview;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class WNetViewTree extends JTree implements DragGestureListener {
    public WNetViewTree ()
    {
        NetViewRootNode rootNode;
        final ImageIcon unitIcon;

        rootNode = new NetViewRootNode();
        ((DefaultTreeModel)getModel()).setRoot(rootNode);
        URL iconURL = getClass().getResource("/network.png");
        if (iconURL != null) {
            ImageIcon networkIcon;

            networkIcon = new ImageIcon(iconURL);
            rootNode.setIcon(networkIcon);
        }
        addMouseListener(new MouseAdapter () {
            // Called for press, release and click because platforms raise the popup trigger on
            // different events, and isPopupTrigger passes only that one. Clicks on empty space or
            // on nodes of other types are ignored.
            private void checkForPopup (MouseEvent e)
            {
                JTree treeView;
                TreePath treePath;
                NetViewTreeNode treeNode;

                if (!(e.getComponent() instanceof JTree))
                    return;
                treeView = (JTree)e.getComponent();
                if (!e.isPopupTrigger())
                    return;
                treePath = treeView.getPathForLocation(e.getX(), e.getY());
                if (treePath == null)
                    return;
                if (!(treePath.getLastPathComponent() instanceof NetViewTreeNode))
                    return;
                treeNode = (NetViewTreeNode)treePath.getLastPathComponent();
                // The node decides its own menu; the base node shows nothing, the root shows Scan
                // and Add.
                treeNode.showPopup(treeView, e.getX(), e.getY());
            }
            public void mousePressed (MouseEvent e)
            {
                checkForPopup(e);
            }
            public void mouseReleased (MouseEvent e)
            {
                checkForPopup(e);
            }
            public void mouseClicked (MouseEvent e)
            {
                checkForPopup(e);
            }
        });
        // support drag&drop
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
        // Constructing the DropTarget attaches it to this tree, so no reference is kept.
        new DropTarget(this, new TreeDropTargetHandler ());
        // define cell geometry
        setRowHeight(0); // lets the JTree look up heights
        // get icon for units and init a simple DefaultTreeCellRenderer to set the default
        // unitIcon
        iconURL = getClass().getResource("/unit.png");
        if (iconURL == null)
            unitIcon = null;
        else
            unitIcon = new ImageIcon(iconURL);
        setCellRenderer(new DefaultTreeCellRenderer () {
            // Four pixels above and below each row; with row height 0 the tree takes each row's
            // height from the renderer's preferred size, so the padding shows.
            private Border border = BorderFactory.createEmptyBorder(4, 0, 4, 0);
            ImageIcon defaultIcon;
            public DefaultTreeCellRenderer setDefaultIcon(ImageIcon icon)
            {
                this.defaultIcon = icon;
                return this;
            }
            public Component getTreeCellRendererComponent(JTree tree,
                                                          Object value,
                                                          boolean selected,
                                                          boolean expanded,
                                                          boolean leaf,
                                                          int row,
                                                          boolean hasFocus) {
                JLabel component;
                NetViewTreeNode treeNode;

                component = (JLabel)super.getTreeCellRendererComponent(tree,
                                 value, selected, expanded, leaf, row, hasFocus);
                // Every node in this tree must be a NetViewTreeNode or this cast throws.
                treeNode = (NetViewTreeNode)value;
                component.setBorder(border);
                // A node's own icon wins over the default; with neither, the superclass's leaf or
                // folder icon stays.
                if (treeNode.getIcon() != null)
                    component.setIcon(treeNode.getIcon());
                else if (defaultIcon != null)
                    component.setIcon(defaultIcon);
                return component;
            }
        }.setDefaultIcon(unitIcon));
    }
    // starts dragging the tree node found at the origin of the drag gesture
    public void dragGestureRecognized(DragGestureEvent e)
    {
        JTree treeView;
        TreePath pathToDrag;
        Point gestureOrigin;

        treeView = (JTree)e.getComponent();
        gestureOrigin = e.getDragOrigin();
        pathToDrag = treeView.getPathForLocation(gestureOrigin.x, gestureOrigin.y);
        // Don't allow root unit to be dragged around (path count > 1)
        if (pathToDrag != null && pathToDrag.getPathCount() > 1)
            e.startDrag (null, new TreeNodeSelection(pathToDrag), null);
    }
}
