/*
 * Finds and drives Swing components of the open windows from a test thread. Lookups run on the
 * event thread through onEdt, and waitFor polls a condition there until it holds or 30 seconds
 * pass. all walks a component tree depth-first, so button, labels, find, popup and the menu
 * helpers can filter its result by type and text. Actions that open a modal dialog go through
 * clickLater, because a click inside invokeAndWait would not return until the dialog closed. The
 * test then finds the dialog with window and answers it with message or choose.
 */
package jalmera;

import static org.junit.Assert.assertTrue;

import jalmera.netview.WNetViewFrame;
import jalmera.netview.WNetViewTree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Drives the program's own Swing windows for the tests: menus, buttons, file choosers and message
 * dialogs, found among the open windows.
 */
public class Gui {
    /**
     * Hands the task's result back through an AtomicReference. A checked exception is wrapped in
     * RuntimeException, which invokeAndWait reports to the caller as an InvocationTargetException.
     * This must not be called from the event thread itself, where invokeAndWait throws.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    public static void runOnEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Clicks without waiting, for buttons that open a modal dialog. */
    public static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition runs on the event thread every 50 ms. The assertion fails once 30000 ms
        // pass without it holding, so a condition that never holds is checked roughly 600 times.
        for (long end = System.currentTimeMillis() + 30000; !onEdt(condition::getAsBoolean);) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    public static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The parent is added before its children, so index 0 of the result is the first match in
        // depth-first order.
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                found.addAll(all(child, type));
        return found;
    }

    private static String title(Window w) {
        // Only Frame and Dialog carry a title. Any other window gets null, which never equals a
        // title string.
        return (w instanceof Frame) ? ((Frame)w).getTitle() : (w instanceof Dialog) ? ((Dialog)w).getTitle() : null;
    }

    private static Window showing(String title) {
        // Hidden or disposed windows with the same title are passed over, and the first showing
        // match in getWindows order wins.
        for (Window w : Window.getWindows())
            if (w.isShowing() && title.equals(title(w)))
                return w;
        return null;
    }

    public static Window findWindow(String title) throws Exception {
        return onEdt(() -> showing(title));
    }

    public static Window window(String title) throws Exception {
        // Waits first and then looks again, so a window that closes in between comes back as null.
        waitFor("window " + title, () -> showing(title) != null);
        return findWindow(title);
    }

    public static JButton button(Container c, String text, int index) {
        List<JButton> buttons = new ArrayList<>();
        for (JButton b : all(c, JButton.class))
            if (text.equals(b.getText()))
                buttons.add(b);
        // index chooses among buttons with equal text in the order all finds them. It throws
        // IndexOutOfBoundsException when there are too few.
        return buttons.get(index);
    }

    public static List<String> labels(Container c) {
        List<String> texts = new ArrayList<>();
        for (JLabel l : all(c, JLabel.class))
            texts.add(l.getText());
        return texts;
    }

    /** Right-clicks the node's row in the tree and returns the menu that opens. */
    public static JPopupMenu popup(JTree tree, TreeNode node) throws Exception {
        return onEdt(() -> {
            List<TreeNode> path = new ArrayList<>();
            // Walks up to the root and prepends each node, because TreePath needs the root first.
            for (TreeNode n = node; n != null; n = n.getParent())
                path.add(0, n);
            // getPathBounds returns null for a row that is not visible, and r.x then throws.
            Rectangle r = tree.getPathBounds(new TreePath(path.toArray()));
            // A synthetic right-button press at the row's centre, with popupTrigger true. It is
            // dispatched synchronously inside this event-thread task, so the search below already
            // sees any menu the tree's listeners opened.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    r.x + r.width / 2, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
            // Every window is searched because the popup may sit in a window of its own. The
            // result is null when none is showing.
            for (Window w : Window.getWindows())
                for (JPopupMenu popup : all(w, JPopupMenu.class))
                    if (popup.isShowing())
                        return popup;
            return null;
        });
    }

    public static List<String> items(JPopupMenu popup) throws Exception {
        return onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (JMenuItem i : all(popup, JMenuItem.class))
                texts.add(i.getText());
            // Hidden after reading, so the next popup call starts with no menu showing.
            popup.setVisible(false);
            return texts;
        });
    }

    /** The item of the menu, which is closed so that the item can be clicked. */
    public static JMenuItem item(JPopupMenu popup, String text) throws Exception {
        return onEdt(() -> {
            popup.setVisible(false);
            for (JMenuItem i : all(popup, JMenuItem.class))
                if (text.equals(i.getText()))
                    return i;
            // null when no item has the text; menu passes this null on to its caller.
            return null;
        });
    }

    public static JMenuItem menu(JTree tree, TreeNode node, String text) throws Exception {
        return item(popup(tree, node), text);
    }

    /**
     * Waits for a message dialog with the title, closes it and returns its text.
     */
    public static String message(String title) throws Exception {
        Window w = window(title);
        return onEdt(() -> {
            // Takes the first JOptionPane in the dialog. Setting its value is what makes a dialog
            // built by JOptionPane close.
            JOptionPane pane = all(w, JOptionPane.class).get(0);
            String text = String.valueOf(pane.getMessage());
            pane.setValue(JOptionPane.OK_OPTION);
            return text;
        });
    }

    /**
     * Waits for the open or save dialog, approves the file and returns the name it offered.
     * A null name keeps the offered name, in the given folder.
     */
    public static String choose(String dialogTitle, File folder, String name) throws Exception {
        Window w = window(dialogTitle);
        return onEdt(() -> {
            JFileChooser chooser = all(w, JFileChooser.class).get(0);
            // This is the name the program proposed. When nothing was offered, a non-null name
            // argument is required.
            File offered = chooser.getSelectedFile();
            chooser.setSelectedFile(new File(folder, name != null ? name : offered.getName()));
            // Approving closes the dialog, and the program's showOpenDialog or showSaveDialog
            // returns APPROVE_OPTION.
            chooser.approveSelection();
            return offered == null ? null : offered.getName();
        });
    }

    /**
     * Disposes every window the JVM knows of, so the next test starts without frames or dialogs
     * left from this one.
     */
    public static void closeAll() throws Exception {
        runOnEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    public static <T extends JComponent> T find(Container c, Class<T> type) {
        // Throws IndexOutOfBoundsException when the container holds no component of that type.
        return all(c, type).get(0);
    }

    /** The tree of a NetView frame, shown as NetView shows it. */
    public static WNetViewTree openNetView() throws Exception {
        return onEdt(() -> {
            // Built as NetView.main builds it, but without parsing arguments, so expertMode and
            // verboseMode keep what the test set.
            WNetViewFrame frame = new WNetViewFrame();
            frame.setSize(400, 500);
            frame.setVisible(true);
            return find(frame, WNetViewTree.class);
        });
    }

    public static TreeNode root(JTree tree) {
        return (TreeNode)tree.getModel().getRoot();
    }

    /** The root's menu Add..., with the address typed in and OK pressed. */
    public static void add(JTree tree, String address) throws Exception {
        // Uses clickLater because Add... opens the modal "Add device" dialog.
        clickLater(menu(tree, root(tree), "Add..."));
        Window w = window("Add device");
        runOnEdt(() -> {
            // Takes the dialog's first text field for the address and its first button labelled OK
            // for confirming.
            find(w, JTextField.class).setText(address);
            button(w, "OK", 0).doClick();
        });
    }
}
