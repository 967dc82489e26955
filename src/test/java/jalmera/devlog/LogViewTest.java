package jalmera.devlog;

import static jalmera.Gui.choose;
import static jalmera.Gui.clickLater;
import static jalmera.Gui.find;
import static jalmera.Gui.message;
import static jalmera.Gui.onEdt;
import static jalmera.Gui.runOnEdt;
import static jalmera.Gui.waitFor;
import static jalmera.Gui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jalmera.Gui;
import jalmera.NetView;
import jalmera.StandIn;
import jalmera.io.esa.ESATarget;
import jalmera.netview.WNetViewTree;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log window of a device, Save... and Open Log..., against the stand-in on 127.0.0.1.
 */
public class LogViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WNetViewTree tree;

    @Before
    public void start() throws Exception {
        // Set before the frame is built, so the root menu offers Open Log....
        NetView.expertMode = true;
        tree = Gui.openNetView();
    }

    @After
    public void stop() throws Exception {
        Gui.closeAll();
        NetView.expertMode = false;
        NetView.verboseMode = false;
    }

    /** The log area's lines in its dump format; on the event thread. */
    private static String dump(Window frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            find(frame, WLogArea.class).dump(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // ISO-8859-1 maps each byte to one char, so this string compares byte for byte with the
        // saved file read the same way.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static Color status(Window frame) {
        // The corner component's background is the link status colour checked by the tests.
        return find(frame, JScrollPane.class).getCorner(JScrollPane.UPPER_RIGHT_CORNER).getBackground();
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a part at the very end still counts. For
        // example, count("a|b|", "|") gets 3 pieces and returns 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Device Log from the device node's menu, once the device's history has arrived. */
    private Window deviceLog() throws Exception {
        Gui.add(tree, "127.0.0.1");
        // The node appears asynchronously, so its menu is opened only once the root has its one
        // child.
        waitFor("device node", () -> Gui.root(tree).getChildCount() == 1);
        clickLater(Gui.menu(tree, Gui.root(tree).getChildAt(0), "Device Log"));
        Window frame = window("Lab unit - 127.0.0.1 - Log View");
        // Device lines are expected with the prefix "1| " and the program's own lines with "0| ",
        // as the assertions below show.
        waitFor("history", () -> dump(frame).contains("1| DEVLOG start, session "));
        return frame;
    }

    private static boolean fetcherThreadsAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith(LogFetcher.class.getName() + "$"))
                return true;
        return false;
    }

    @Test
    public void deviceLogFollowsTheDeviceAndStopsOnClose() throws Exception {
        // Verbose mode puts the fetcher's own command lines into the log, which the "[CMD] Send"
        // assertion relies on.
        NetView.verboseMode = true;
        try (StandIn device = new StandIn(null, "-name", "Lab unit")) {
            Window frame = deviceLog();
            String history = onEdt(() -> dump(frame));
            assertTrue(history, history.contains("\n1| IDENT from /127.0.0.1:"));
            assertTrue(history, history.contains("0| [CMD] Send cmd=1(start), sessionID="));
            waitFor("link up", () -> status(frame).equals(Color.GREEN));

            // A separate connection asks for the device's name. The window must then show exactly
            // one more NAME line than its history held.
            ESATarget target = new ESATarget();
            target.openConnection(InetAddress.getByName("127.0.0.1"));
            target.retrieveName();
            target.closeConnection();
            waitFor("live line", () -> count(dump(frame), "1| NAME from") == count(history, "1| NAME from") + 1);

            // WINDOW_CLOSING is dispatched synchronously on the event thread, so the fetcher
            // threads are expected to be gone when runOnEdt returns.
            runOnEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            assertTrue(!fetcherThreadsAlive());
            waitFor("stop command", () -> device.output().contains("DEVLOG stop from /127.0.0.1:"));
        }
    }

    @Test
    public void savedLogOpensAgainWithTheSameLines() throws Exception {
        File log = new File(folder.getRoot(), "session.log");
        String saved;
        try (StandIn device = new StandIn(null, "-name", "Lab unit")) {
            Window frame = deviceLog();
            JScrollPane pane = find(frame, JScrollPane.class);
            runOnEdt(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0,
                    MouseEvent.BUTTON3_DOWN_MASK, 40, 40, 1, true, MouseEvent.BUTTON3)));
            clickLater(Gui.item(find(frame, JPopupMenu.class), "Save..."));
            // The name is typed without an extension, and session.log is expected on disk.
            choose("Save", folder.getRoot(), "session");
            waitFor("saved log", () -> log.exists() && log.length() > 0);
            saved = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
            // startsWith rather than equals, because live lines may arrive after the save.
            assertTrue(saved, onEdt(() -> dump(frame)).startsWith(saved));
            runOnEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }

        clickLater(Gui.menu(tree, Gui.root(tree), "Open Log..."));
        choose("Open", folder.getRoot(), "session.log");
        Window opened = window("session.log - Log View");
        assertEquals(saved, onEdt(() -> dump(opened)));
        // A log read from file must give the same dump as was saved, with gray status because no
        // device is behind it.
        assertEquals(Color.GRAY, onEdt(() -> status(opened)));
    }

    @Test
    public void openLogRefusesMalformedFiles() throws Exception {
        // Each case holds a file name, its content and the dialog text expected: one file has a
        // non-numeric channel prefix, the other a last line without a newline.
        String[][] cases = { { "bad.log", "1| fine\nx| wrong channel\n", "Invalid file format" },
                             { "cut.log", "1| fine\n2| no end of line", "Premature end of file" } };
        for (String[] c : cases) {
            Files.write(new File(folder.getRoot(), c[0]).toPath(), c[1].getBytes());
            clickLater(Gui.menu(tree, Gui.root(tree), "Open Log..."));
            choose("Open", folder.getRoot(), c[0]);
            // message also closes the dialog, so the next case starts with no dialog open.
            assertEquals(c[2], message("I/O error"));
        }
    }
}
