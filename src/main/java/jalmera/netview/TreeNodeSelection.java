/*
 * Transferable for dragging a tree node, carrying its position as child indices from the root
 * instead of the node object, plus hash codes used on drop to check the path still leads to the
 * same nodes. TREE_PATH_FLAVOR is the only flavour, and getTransferData returns the IndexPath for
 * it.
 */
package jalmera.netview;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class TreeNodeSelection implements Serializable, Transferable
{
	public class IndexPath implements Serializable {
		// for every ancestor of the node, the child index leading towards the node and the
		// ancestor's hash code, ordered from the root
		int[] pathIndices, pathHashCodes;
		int nodeHashCode;

		public IndexPath (TreePath treePath) {
			int pathLen;
			TreePath parentPath;
			TreeNode node, parent;
			
			// pathLen is the number of edges and counts down so indices are filled from the end.
			// Example: root/A/B gives length 2; B's index in A goes to slot 1, then A's index in
			// root to slot 0.
			pathLen = treePath.getPathCount()-1;
			pathIndices = new int[pathLen];
			pathHashCodes = new int[pathLen];
			node = (TreeNode)treePath.getLastPathComponent();
			nodeHashCode = node.hashCode();
			for (;;) {
				parentPath = treePath.getParentPath();
				if (parentPath == null)
					break;
				parent = (TreeNode)parentPath.getLastPathComponent();
				pathIndices[--pathLen] = parent.getIndex(node);
				pathHashCodes[pathLen] = parent.hashCode();
				node = parent;
				treePath = parentPath;
			}
		}
		// Rebuilds the TreePath starting at root; the hash code of every node on the way
		// is checked against the stored one.
		public TreePath getTreePath (TreeNode root) {
			TreeNode node, nodes[];
			
			nodes = new TreeNode[pathIndices.length+1];
			node = root;
			for (int i = 0; i < pathIndices.length; i++) {
				// Hash codes are compared rather than identities; DefaultMutableTreeNode keeps
				// Object's hashCode, so a different node at the same index normally fails this
				// check.
				if (pathHashCodes[i] != node.hashCode())
					throw new Error("Hash code mismatch");
				nodes[i] = node;
				node = node.getChildAt(pathIndices[i]);
			}
			if (nodeHashCode != node.hashCode())
				throw new Error("Hash code mismatch");
			nodes[pathIndices.length] = node;
			return new TreePath(nodes);
		}
	};
	private DataFlavor flavors[] = {TREE_PATH_FLAVOR};
	private IndexPath indexPath;

	public TreeNodeSelection(TreePath treePath) {
		indexPath = new IndexPath(treePath);
	}
	public synchronized DataFlavor[] getTransferDataFlavors(){
		return flavors;
	}
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		int len;
		
		len = flavors.length;
		for (int i = 0; i < len; i++)
			if (flavor.equals(flavors[i]))
				return true;
		return false;
	}
	public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor))
			return indexPath;
		else
			throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * The flavour names TreePath as its class while getTransferData returns an IndexPath, which
	 * TreeDropTargetHandler casts to.
	 */
	public static DataFlavor TREE_PATH_FLAVOR = new DataFlavor(TreePath.class, "Tree Path");
}
