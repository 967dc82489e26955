/*
 * Runs a firmware or data update on one networked unit and shows its progress and log in a dialog.
 * Start calls runUpdate, which disables the controls and launches a SwingWorker that connects to
 * the host's default route, checks the unit's identity and calls ESATarget.update with this dialog
 * as the load listener. The listener callbacks loadLog and loadCopyStarted/Progress/Ended write
 * into the log text area and progress bar that buildDisplayUI created. The controls and close
 * behaviour are restored once the worker finishes, whether or not the update succeeded.
 */
package jalmera.netview;

import jalmera.io.esa.ESAFile;
import jalmera.io.esa.ESAHost;
import jalmera.io.esa.ESALoadListener;
import jalmera.io.esa.ESARoute;
import jalmera.io.esa.ESATarget;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

// ********************************************************************************
// ESA dialog for running a target update, indicating progress, logging, etc.
// ********************************************************************************
public class WUpdateDialog extends JDialog implements ESALoadListener {
    /**
     * Host whose default route and unit ID are used to reach and check the target.
     */
    private ESAHost esaHost;
    /**
     * Update image passed to ESATarget.update.
     */
    private ESAFile esaFile;
    private JTextArea logTextArea;
    private JProgressBar progressBar;
    /**
     * Start and Done are both disabled while an update runs and re-enabled at the end of the
     * worker.
     */
    private JButton startButton;
    private JButton doneButton;

    // ****************************************************************************
    // Runs the update
    // ****************************************************************************
    private void runUpdate() {
        // Disabling both buttons and the close action keeps a second update from starting and the
        // dialog from being dismissed while one is running.
        startButton.setEnabled(false);
        doneButton.setEnabled(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        (new SwingWorker<Object, Object>() {
                // The worker holds its own host reference, handed in through init when the worker
                // is created.
                private ESAHost esaHost;
                private File f;
                // Returns this so that creating, initialising and executing the worker fit in one
                // expression.
                public SwingWorker init(ESAHost esaHost, File f) {
                    this.esaHost = esaHost;
                    this.f = f;
                    return this;
                }
                @Override
                protected Object doInBackground() {
                    // The bar stays busy with no range until loadCopyStarted supplies one.
                    progressBar.setIndeterminate(true);
                    // Kept outside the try so that the finally block can tell whether a target was
                    // ever created.
                    ESATarget target = null;
                    try {
                        target = new ESATarget();
                        ESARoute route = esaHost.getDefaultRoute();
                        target.openConnection(route.getRemoteAddress(), route.getLocalAddress());

                        // The connected unit must report the identity bytes of the host's unit ID;
                        // a mismatch aborts before any update, through the same IOException path
                        // as a connection failure.
                        if(!target.identMatch(esaHost.getUnitID().getIDBytes())) {
                            throw new IOException("Target unit mismatch");
                        }

                        // Passing the dialog as listener lets the target drive the log and
                        // progress bar through the callbacks below.
                        target.update(esaFile, WUpdateDialog.this);

                    } catch (IOException e) {
                        WNetViewFrame.showIOError(WUpdateDialog.this, e);
                    } catch (RuntimeException e) {
                        // An unchecked failure, such as a host with no route left, is shown the
                        // same way instead of being lost in the worker.
                        WNetViewFrame.showIOError(WUpdateDialog.this, new IOException(e));
                    } finally {
                        // Closes only a target that exists and is open, so a failure in the
                        // constructor or in openConnection leaves nothing to close.
                        if (target != null && target.isConnectionOpen()) {
                            try {
                                target.closeConnection();
                            } catch (IOException e) {
                                // A failed close is only printed; it does not change the buttons
                                // or the close behaviour restored below.
                                e.printStackTrace();
                            }
                        }
                    }
                    // These restore steps run after both success and a caught exception, so the
                    // user can retry with Start or leave with Done.
                    startButton.setEnabled(true);
                    doneButton.setEnabled(true);
                    // Closing the window hides the dialog again, matching the Done button.
                    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                    // Clears any busy animation left by loadCopyEnded or the start of the run.
                    progressBar.setIndeterminate(false);
                    return null;
                }
        }.init(esaHost, esaFile)).execute();
    }

    // ****************************************************************************
    // Builds the control UI
    // ****************************************************************************
    private JComponent buildControlUI() {
        JPanel panel = new JPanel(new GridBagLayout());

        startButton = new JButton("Start");
        startButton.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent evt) {
                    runUpdate();
                }
            });

        doneButton = new JButton("Done");
        doneButton.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent evt) {
                    // Done hides the dialog instead of disposing it, so the same dialog can be
                    // shown again.
                    setVisible(false);
                }
            });

        GridBagConstraints constr = new GridBagConstraints();

        constr.fill = GridBagConstraints.BOTH;

        constr.gridx = 0;
        constr.gridy = 0;
        constr.weightx = 1.0;
        constr.insets = new Insets(0, 0, 0, 0);
        // An empty filler with weightx 1.0 takes all spare width, pushing Start and Done to the
        // right edge.
        panel.add(new JPanel(), constr);

        // Zero weight keeps both buttons at their preferred width.
        constr.weightx = 0.0;

        constr.gridx = 1;
        constr.gridy = 0;
        constr.insets = new Insets(0, 0, 0, 0);
        panel.add(startButton, constr);

        constr.gridx = 2;
        constr.gridy = 0;
        // An 8-pixel left inset separates Done from Start.
        constr.insets = new Insets(0, 8, 0, 0);
        panel.add(doneButton, constr);

        return panel;
    }

    // ****************************************************************************
    // Builds the display UI
    // ****************************************************************************
    private JComponent buildDisplayUI() {
        JPanel panel = new JPanel(new GridBagLayout());

        // 12 pixels above and below separate this block from the info pane and the buttons.
        panel.setBorder(new EmptyBorder(12, 0, 12, 0));

        logTextArea = new JTextArea();
        // 80 columns by 8 rows set the text area's preferred size, and so the dialog's initial
        // size.
        logTextArea.setColumns(80);
        logTextArea.setRows(8);
        logTextArea.setEditable(false);

        List<String> fontNames = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        String os = System.getProperty("os.name");
        // With no os.name the empty string fails every contains check below, so the font falls
        // back to Monospaced.
        if (os == null) {
            os = "";
        } else {
            os = os.toLowerCase();
        }

        Font logFont;
        // Candidates are tried in order, e.g. on Linux with both Liberation Mono and DejaVu Sans
        // Mono installed, Liberation Mono is chosen.
        if (os.contains("windows") && fontNames.contains("Consolas")) {
            logFont = new Font("Consolas", Font.PLAIN, 12);
        } else if (os.contains("linux") && fontNames.contains("Liberation Mono")) {
            logFont = new Font("Liberation Mono", Font.PLAIN, 12);
        } else if (os.contains("linux") && fontNames.contains("DejaVu Sans Mono")) {
            logFont = new Font("DejaVu Sans Mono", Font.PLAIN, 12);
        } else {
            // Java's logical Monospaced font is the fallback for every other system or when the
            // named fonts are missing.
            logFont = new Font("Monospaced", Font.PLAIN, 12);
        }
        logTextArea.setFont(logFont);

        progressBar = new JProgressBar();

        JScrollPane scrollPane = new JScrollPane(logTextArea);
        // A permanent vertical scrollbar keeps the width steady as the log grows past eight rows.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        GridBagConstraints constr = new GridBagConstraints();

        constr.fill = GridBagConstraints.BOTH;
        constr.weightx = 1.0;
        // Both rows get weighty 1.0 with fill BOTH, so extra height is shared between the progress
        // bar and the log.
        constr.weighty = 1.0;
        constr.gridx = 0;
        constr.gridy = 0;
        // The bar's 4-pixel bottom inset and the log's 4-pixel top inset make an 8-pixel gap.
        constr.insets = new Insets(0, 0, 4, 0);
        panel.add(progressBar, constr);
        constr.gridx = 0;
        constr.gridy = 1;
        constr.insets = new Insets(4, 0, 0, 0);
        panel.add(scrollPane, constr);

        return panel;
    }

    // ****************************************************************************
    // Builds the UI
    // ****************************************************************************
    private JComponent buildUI() {
        // Display goes in CENTER and controls in SOUTH, leaving NORTH for setInfoPane.
        JPanel panel = new JPanel(new BorderLayout());

        panel.setBorder(new EmptyBorder(12, 12, 12, 12));

        panel.add(buildDisplayUI(), BorderLayout.CENTER);
        panel.add(buildControlUI(), BorderLayout.SOUTH);

        return panel;
    }

    // ****************************************************************************
    // Constructor
    // ****************************************************************************
    public WUpdateDialog(Window w, ESAHost esaHost, ESAFile esaFile) {
        super(w);
        this.esaHost = esaHost;
        this.esaFile = esaFile;
        // The fields for the log, bar and buttons are filled while the UI is built, so they exist
        // before Start or any listener callback can run.
        setContentPane(buildUI());
    }

    // ****************************************************************************
    // Add an information pane
    // ****************************************************************************
    public void setInfoPane(JComponent comp) {
        ((JPanel)getContentPane()).add(comp, BorderLayout.NORTH);
    }

    // ****************************************************************************
    // A log entry arrives, we append it to the log text area
    // ****************************************************************************
    @Override
    public void loadLog(String entry) {
        // Each entry is put on its own line.
        logTextArea.append(entry);
        logTextArea.append("\n");
    }

    // ****************************************************************************
    // Progress monitoring started
    // ****************************************************************************
    @Override
    public void loadCopyStarted(int minLength, int maxLength) {
        // The range comes from the target, and the bar starts at the lower end.
        progressBar.setMinimum(minLength);
        progressBar.setMaximum(maxLength);
        progressBar.setValue(minLength);
        progressBar.setIndeterminate(false);
    }

    // ****************************************************************************
    // Progress monitoring reports progress
    // ****************************************************************************
    @Override
    public void loadCopyProgress(int currentLength) {
        progressBar.setValue(currentLength);
    }

    // ****************************************************************************
    // Progress monitoring ends
    // ****************************************************************************
    @Override
    public void loadCopyEnded() {
        // A zero range plus indeterminate mode shows a busy bar between copies until the next
        // loadCopyStarted or the end of the worker.
        progressBar.setMinimum(0);
        progressBar.setMaximum(0);
        progressBar.setValue(0);
        progressBar.setIndeterminate(true);
    }
}
// eof
