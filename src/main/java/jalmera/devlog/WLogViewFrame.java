/*
 * A Swing window that shows device log lines, taken either live from a remote address through a
 * LogFetcher or from a saved file. In the live path the constructor builds the display first and
 * then starts the fetcher's receive thread, because the fetcher's callbacks write to logAreaWin
 * and to the status panel. The title comes from a name request exchanged between starting the
 * receive thread and starting the command thread. Each logPosted callback queues this frame's run
 * on the event thread, and run calls flushLog. A frame built from a file has no fetcher, so its
 * status corner stays gray.
 */
package jalmera.devlog;

import jalmera.io.esa.ESAConstants;
import jalmera.io.esa.ESAException;
import jalmera.io.esa.ESAHost;
import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESANameRspChunk;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class WLogViewFrame extends JFrame implements Runnable {

   private LinkedList<Object> logList = new LinkedList<>();
   /**
    * Set only by the remote-address constructor and null in a frame loaded from a file, so code
    * that reaches it must check for null or run only on live frames.
    */
   private LogFetcher logFetcher;

   private WLogArea logAreaWin;
   private JScrollPane scrollPaneWin;
   /**
    * Square corner panel above the vertical scroll bar whose background updateStatusWin sets from
    * the link state.
    */
   private JPanel linkStatusWin;

   /**
    * Link states down, unknown and up map to red, yellow and green. Any other state, or no
    * fetcher at all (a frame opened from a file), leaves the panel gray.
    */
   private void updateStatusWin() {
      Color color = Color.GRAY;

      if (logFetcher != null) {
         switch (logFetcher.getLinkState()) {
         case LogFetcher.LINKSTATE_DOWN:
            color = Color.RED;
            break;
         case LogFetcher.LINKSTATE_UNKNOWN:
            color = Color.YELLOW;
            break;
         case LogFetcher.LINKSTATE_UP:
            color = Color.GREEN;
            break;
         }
      }

      linkStatusWin.setBackground(color);
   }

   /**
    * The stream is closed whether or not load returns normally.
    */
   private void loadLog(File file) throws IOException {
      try (FileInputStream fis = new FileInputStream(file)) {
         logAreaWin.load(fis);
      }
   }

   /**
    * Unlike loadLog, write errors are shown in a dialog rather than thrown, since this runs from a
    * menu action.
    */
   private void saveLog(File file) {
      try (FileOutputStream fos = new FileOutputStream(file)) {
         logAreaWin.dump(fos);
      } catch(IOException e) {
         showIOError(this, e);
      }
   }

   private JComponent buildDisplayUI() {
      JPanel panel = new JPanel(new GridBagLayout());

      logAreaWin = new WLogArea();
      logAreaWin.setBackground(Color.white);
      logAreaWin.setForeground(new Color(50, 50, 50));

      logAreaWin.setBorder(new EmptyBorder(2, 2, 2, 2));

      // Determine best monospace font available on platform
      List availableFonts = Arrays.asList(GraphicsEnvironment.
         getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
      String osName = System.getProperty("os.name");
      // A missing os.name becomes the empty string, so every platform check fails and the logical
      // MONOSPACED font is used.
      if (osName == null) osName = "";
      osName = osName.toLowerCase();

      Font logFont;
      if (osName.contains("windows") && availableFonts.contains("Consolas")) {
         logFont = new Font("Consolas", Font.PLAIN, 12);
      } else if (osName.contains("linux") && 
         availableFonts.contains("Liberation Mono")) 
      {
         logFont = new Font("Liberation Mono", Font.PLAIN, 12);
      } else if (osName.contains("linux") && 
         availableFonts.contains("DejaVu Sans Mono")) 
      {
         logFont = new Font("DejaVu Sans Mono", Font.PLAIN, 12);
      } else {
         logFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
      }
      logAreaWin.setFont(logFont);

      linkStatusWin = new JPanel();
      updateStatusWin();

      scrollPaneWin = new JScrollPane(logAreaWin);
      scrollPaneWin.setVerticalScrollBarPolicy(
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

      scrollPaneWin.setCorner(JScrollPane.UPPER_RIGHT_CORNER, linkStatusWin);
      // The custom layout is installed only for live frames, so the status corner is shown only
      // when there is a link state to show.
      if (logFetcher != null) {
         scrollPaneWin.setLayout(new ScrollPaneLayout() {
            public void layoutContainer(Container parent) {
               super.layoutContainer(parent);
               if (upperRight != null) {
                  // Cuts a square the width of the scroll bar off the bar's top for the status
                  // panel; a bar at y=0 that is 16 wide and 400 high gives a 16x16 panel at y=0
                  // and a bar of height 384 starting at y=16.
                  Rectangle sbr = vsb.getBounds();
                  upperRight.setBounds(sbr.x, sbr.y, sbr.width, sbr.width);
                  sbr.height -= sbr.width;
                  sbr.y += sbr.width;
                  vsb.setBounds(sbr);
               }
            }
         });
      }

      scrollPaneWin.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent event) {
            // Only a right-button press opens the popup, and a new menu is built on each press.
            if (SwingUtilities.isRightMouseButton(event)) {
               JPopupMenu menu = new JPopupMenu();
               JMenuItem item = menu.add(new JMenuItem("Save..."));
               item.addActionListener(new AbstractAction() {
                  public void actionPerformed(ActionEvent event) {
                     JFileChooser fc = new JFileChooser(".");
                     fc.setAcceptAllFileFilterUsed(false);
                     fc.addChoosableFileFilter(new DeviceLogFileFilter());
                     if (fc.showSaveDialog(scrollPaneWin) == 
                        JFileChooser.APPROVE_OPTION) 
                     {
                        File newFile = fc.getSelectedFile();
                        // Any name that does not already end in .log gets the suffix, so "out"
                        // becomes "out.log" and "out.txt" becomes "out.txt.log".
                        if (!newFile.getAbsolutePath().endsWith(".log")) {
                           newFile = new File(newFile + ".log");
                        }
                        saveLog(newFile);
                     }
                  }
               });
               menu.show(scrollPaneWin, event.getX(), event.getY());
            }
         }
      });

      // A single cell with full weight in both directions, so the scroll pane takes all the
      // panel's space.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;

      gbc.gridx = 0;
      gbc.gridy = 0;
      panel.add(scrollPaneWin, gbc);

      return panel;
   }

   private JComponent buildUI() {
      JPanel panel = new JPanel(new BorderLayout());

      panel.setBorder(new EmptyBorder(0, 2, 2, 2));
      panel.add(buildDisplayUI(), BorderLayout.CENTER);

      return panel;
   }

   public WLogViewFrame(InetAddress remoteAddr, boolean verboseMode) 
      throws IOException 
   {
      logFetcher = new LogFetcher(remoteAddr, verboseMode) {
         void dumpLog(ArrayList<LogLine> logLines) {
            logAreaWin.appendLines(logLines);
         }
         void stateChanged() { updateStatusWin(); }
         // The fetcher's thread never calls flushLog itself; run is queued on the event thread, so
         // the appends it triggers happen there.
         void logPosted() {
            SwingUtilities.invokeLater(WLogViewFrame.this);
         }
      };

      setContentPane(buildUI());
      logFetcher.startReceiveThread();
      String remoteName = null;

      try {
         // Send name request and wait for response
         ESAChunk chunk = new ESAChunk(ESAConstants.ESA_REQ_NAME);
         // Needs the receive thread started just above; if the exchange throws or the reply is not
         // a name response, remoteName stays null.
         chunk = logFetcher.getESALink().exchange(chunk, 1000);
         if (chunk instanceof ESANameRspChunk) {
            remoteName = ((ESANameRspChunk)chunk).getName();
            if (remoteName != null) {
               remoteName = remoteName.trim();
            }
            // A name that is blank after trimming counts as absent, so the title is either "name -
            // address - Log View" or "address - Log View".
            if (remoteName != null && remoteName.length() == 0) {
               remoteName = null;
            }
         }
      } catch (ESAException ignored) {
      } catch (IOException ignored) {}

      StringBuilder sb = new StringBuilder();
      if (remoteName != null) {
         sb.append(remoteName).append(" - ");
      }
      sb.append(remoteAddr.getHostAddress()).append(" - ");
      sb.append("Log View");
      setTitle(sb.toString());

      logFetcher.startCommandThread();

      // Without this mask processKeyEvent below would not receive the frame's key events.
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) { 
            // Stops the fetcher's threads when the window closes; setExitOnClose may add a second
            // listener that also exits the JVM.
            if (logFetcher != null) {
               logFetcher.stop();
            }
         }
      });
   }

   public WLogViewFrame(ESAHost host, boolean verboseMode) throws IOException {
      // Uses the remote address of the host's default route.
      this(host.getDefaultRoute().getRemoteAddress(), verboseMode);
   }

   public WLogViewFrame(File file) throws IOException {
      // Load errors propagate to the caller rather than being shown in a dialog.
      super(file.getName() + " - Log View");

      enableEvents(AWTEvent.KEY_EVENT_MASK);
      setContentPane(buildUI());

      loadLog(file);
   }

   public void setExitOnClose() {
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) { System.exit(0); }
      });
   }

   /**
    * Enter scrolls to the bottom by setting the bar to its maximum; Swing clamps that to the last
    * visible position, and the event is still passed on.
    */
   public void processKeyEvent(KeyEvent event) {
      if (event.getID() == KeyEvent.KEY_PRESSED && 
         event.getKeyCode() == KeyEvent.VK_ENTER) 
      {
         JScrollBar sb = scrollPaneWin.getVerticalScrollBar();
         sb.setValue(sb.getMaximum());
      }

      super.processKeyEvent(event);
   }

   /**
    * Reached only through logPosted's invokeLater, so logFetcher is always set when this runs.
    */
   public void run() {
      logFetcher.flushLog();
   }

   public static void showIOError(Component parent, 
      String message, IOException e) 
   {
      Window window;
      // A Window is used as the dialog owner directly; any other component is replaced by its
      // enclosing window.
      if (parent instanceof Window) {
         window = (Window)parent;
      } else {
         window = SwingUtilities.getWindowAncestor(parent);
      }

      String title = "I/O error";
      // A null message shows only the exception text; otherwise the message and the exception text
      // are joined with a newline.
      if (message == null) message = e.getMessage();
      else message += "\n" + e.getMessage();

      JOptionPane.showMessageDialog(window, 
         message, title, JOptionPane.ERROR_MESSAGE);
   }

   public static void showIOError(Component parent, IOException e) {
      showIOError(parent, null, e);
   }
}
