/*
 * Reads the flags into two public static switches that other code reads later, then builds and
 * shows the main frame on the Swing event thread. Running main again sets flags but never clears
 * them.
 */
package jalmera;

import jalmera.netview.WNetViewFrame;

import javax.swing.SwingUtilities;

/**
 * Starts NetView. -expert adds the expert menu entries, -verbose the log fetcher's own lines.
 */
public class NetView {
    /**
     * Public and static, so tests set and reset them directly; the values hold for the whole JVM
     * until something assigns them again.
     */
    public static boolean expertMode, verboseMode;

    public static void main (String[] args)
    {
        for (String arg : args) {
            // Any argument other than the two flags ends the process with status 1 before a window
            // is created.
            if (arg.equals("-expert"))
                expertMode = true;
            else if (arg.equals("-verbose"))
                verboseMode = true;
            else {
                System.err.println("usage: java -jar netview-0.5.1.jar [-expert] [-verbose]");
                System.exit(1);
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run ()
            {
                WNetViewFrame frame;

                frame = new WNetViewFrame();
                frame.setSize(400, 500);
                frame.setVisible(true);
            }
        });
    }
}
