/*
 * Base node for the network tree: keeps an optional icon for the cell renderer and a popup hook
 * that shows nothing unless overridden.
 */
package jalmera.netview;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class NetViewTreeNode extends DefaultMutableTreeNode {
    private ImageIcon imageIcon;

    public void showPopup(JTree treeView, int x, int y)
    {
    }
    public void setIcon(ImageIcon imageIcon)
    {
        this.imageIcon = imageIcon;
    }
    public ImageIcon getIcon () {return imageIcon;}
}
