/*
 * Drop-target listener that lets a tree node be dragged onto another node to become its last
 * child. The dragged node is found by resolving the IndexPath carried in the transferable against
 * the tree's current root, and the target is the row under the cursor. dragOver and drop run the
 * same two checks, so a drop is only accepted where the drag feedback also accepted it.
 */
package jalmera.netview;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class TreeDropTargetHandler implements DropTargetListener {
    // returns the path which is about to be moved
    private TreePath getMovePath (DropTargetEvent e, TreeNode root, Transferable transferable)
    {
        DataFlavor treePathFlavor;
        Object transferData;

        treePathFlavor = TreeNodeSelection.TREE_PATH_FLAVOR;
        if (!transferable.isDataFlavorSupported(treePathFlavor))
            return null;
        // Any failure to read the data is treated as nothing to move, which rejects the drag or
        // drop.
        try {
            transferData = transferable.getTransferData(treePathFlavor);
        } catch (Exception exception) {
            return null;
        }
        // getTreePath throws an Error when a stored hash code no longer matches the node now at
        // that position; it is not caught here.
        return ((TreeNodeSelection.IndexPath)transferData).getTreePath(root);
    }
    // return the node which should be the new parent node for movePath. Reject (by
    // returning null) if the movePath is moved into itself.
    private TreePath getParentPath (JTree treeView,
                                 DropTargetEvent e,
                                 Point loc,
                                 TreePath movePath)
    {
        TreePath parentPath;

        parentPath = treeView.getPathForLocation(loc.x, loc.y);
        if (parentPath == null || movePath == null)
            return null;
        else {
            TreePath p;
            NetViewTreeNode parentNode, moveNode;

            parentNode = (NetViewTreeNode)parentPath.getLastPathComponent();
            moveNode = (NetViewTreeNode)movePath.getLastPathComponent();
            if (parentNode == null || moveNode == null)
                return null;
            // Walks from the target up to the root. Example: dragging A onto A's child B finds A
            // on B's path, so the drop is refused; dropping A onto A itself is refused on the
            // first step.
            for (p = parentPath; p != null; p = p.getParentPath ()) {
                if (p.getLastPathComponent() == moveNode)
                    return null; // trying to move node into itself, reject
            }
            return parentPath;
        }
    }
    public TreeDropTargetHandler ()
    {
    }
    public void dragEnter(DropTargetDragEvent e)
    {
        // Entering applies the same test as moving, so the cursor shows the right feedback from
        // the first event.
        dragOver(e);
    }
    public void dragOver(DropTargetDragEvent e)
    {
        JTree treeView;
        TreePath destPath, movePath;
        TreeNode root;

        treeView = (JTree)e.getDropTargetContext().getComponent();
        root = (TreeNode)treeView.getModel().getRoot();
        movePath = getMovePath(e, root, e.getTransferable());
        destPath = getParentPath(treeView, e, e.getLocation(), movePath);
        if (movePath == null || destPath == null)
            e.rejectDrag();
        else {
            // Only move is offered, matching the ACTION_MOVE the drag gesture recognizer is
            // created with.
            e.acceptDrag(DnDConstants.ACTION_MOVE);
        }
    }
    public void dragExit(DropTargetEvent e)
    {
    }
    public void dropActionChanged(DropTargetDragEvent e)
    {
    }
    public void drop(DropTargetDropEvent e)
    {
        JTree treeView;
        TreeNode root;
        DefaultTreeModel treeModel;
        TreePath destPath, movePath;

        treeView = (JTree)e.getDropTargetContext().getComponent();
        treeModel = (DefaultTreeModel)treeView.getModel();
        root = (TreeNode)treeModel.getRoot();
        movePath = getMovePath(e, root, e.getTransferable());
        destPath = getParentPath(treeView, e, e.getLocation(), movePath);
        if (movePath == null || destPath == null) {
            e.rejectDrop();
        } else {
            NetViewTreeNode parentNode, moveNode;

            e.acceptDrop(e.getDropAction());
            parentNode = (NetViewTreeNode)destPath.getLastPathComponent();
            moveNode = (NetViewTreeNode)movePath.getLastPathComponent();
            // Removing before counting matters: dropped on its own parent, the node's removal
            // shrinks the count, so it is reinserted last. Example: parent with 3 children, moving
            // the first gives count 2 and index 2, the new last slot.
            treeModel.removeNodeFromParent(moveNode);

            int insertionIndex;

            insertionIndex = parentNode.getChildCount();
            treeModel.insertNodeInto(moveNode, parentNode, insertionIndex);
            if (insertionIndex == 0)
                treeModel.reload(parentNode); // reload to show expand button
            e.dropComplete(true);
        }
    }
}
