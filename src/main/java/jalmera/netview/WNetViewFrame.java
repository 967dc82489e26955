/*
 * Main window holding the network tree in a scroll pane that always shows both scrollbars; closing
 * it ends the whole process. The static showIOError helpers show an IOException's message in a
 * modal error dialog, optionally after a context line.
 */
package jalmera.netview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class WNetViewFrame extends JFrame {
    private JScrollPane scrollPane;
    private WNetViewTree tree;

    public WNetViewFrame ()
    {
        // frame stuff
        super("NetView 0.5.1");
        addWindowListener (new WindowAdapter () {
            public void windowClosing(WindowEvent e)
            {
                // System.exit ends the JVM, so any other open windows, such as log viewers, close
                // with it.
                System.exit (0);
            }
        });
        tree = new WNetViewTree();
        scrollPane = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // replace JScrollPane's border by a small empty one
        scrollPane.setBorder(new EmptyBorder(0, 2, 2, 2));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
    }
    public static void showIOError (Component component, String context, IOException ie)
    {
        Window window;

        // Dialogs are parented on the enclosing window; a component not in any window gives a null
        // parent, and JOptionPane then uses its default frame.
        if (component instanceof Window)
            window = (Window)component;
        else
            window = SwingUtilities.getWindowAncestor(component);
        JOptionPane.showMessageDialog(window,
                (context == null)?ie.getMessage():(context + '\n' + ie.getMessage()),
                "I/O error",
                JOptionPane.ERROR_MESSAGE);
    }
    public static void showIOError (Component component, IOException ie)
    {
        showIOError(component, null, ie);
    }
}
