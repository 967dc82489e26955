/*
 * Scans the network from the NetView tree and moves device nodes by drag and drop with
 * java.awt.Robot. start() checks the interfaces and starts two StandIn devices, one per device
 * namespace. It waits until each answers at its address and only then opens the tree, so the first
 * scan can find both. The drag tests use real mouse input, so they need a non-headless display
 * with the tree window showing.
 */
package jalmera.netview;

import static jalmera.Gui.onEdt;
import static jalmera.Gui.runOnEdt;
import static jalmera.Gui.waitFor;
import static org.junit.Assert.assertEquals;

import jalmera.Gui;
import jalmera.StandIn;
import jalmera.io.esa.ESATarget;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The scan and the tree moves, inside the project's network namespaces (.ci/netns): the tests run
 * in nv-host, a stand-in device in each of nv-dev1 and nv-dev2.
 */
public class ScanTest {
    private StandIn dev1, dev2;
    private WNetViewTree tree;

    @Before
    public void start() throws Exception {
        // The scan broadcasts on every interface, so it must only see the project's own links.
        List<String> interfaces = new ArrayList<>();
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
            interfaces.add(i.getName());
        Collections.sort(interfaces);
        // Sorted, the interface names must be exactly these three; anywhere else the test stops
        // here before any scan.
        assertEquals(Arrays.asList("lo", "nv-host1", "nv-host2"), interfaces);

        dev1 = new StandIn("nv-dev1", "-unit", "0101", "-name", "Dev one", "0.0.0.0");
        dev2 = new StandIn("nv-dev2", "-unit", "0202", "-name", "Dev two", "0.0.0.0");
        answers("10.77.1.2");
        answers("10.77.2.2");
        tree = Gui.openNetView();
    }

    /** Waits until the device at the address answers an ident request. */
    private static void answers(String address) throws Exception {
        ESATarget target = new ESATarget();
        // tries counts down from 10 and the loop gives up only at tries == 0, so there are up to
        // 11 attempts, and the last failure is rethrown.
        for (int tries = 10;; tries--) {
            try {
                target.openConnection(InetAddress.getByName(address));
                return;
            } catch (IOException e) {
                if (tries == 0)
                    throw e;
            } finally {
                // Every attempt closes its connection, the successful one too, since only the
                // answer is wanted.
                target.closeConnection();
            }
        }
    }

    @After
    public void stop() throws Exception {
        Gui.closeAll();
        dev1.close();
        dev2.close();
    }

    private void scan() throws Exception {
        runOnEdt(Gui.menu(tree, Gui.root(tree), "Scan")::doClick);
    }

    private TreeNode device(int index) {
        return Gui.root(tree).getChildAt(index);
    }

    /** The tree as text: each device node's label, with its children in brackets. */
    private String structure(TreeNode node) {
        // Labels come from the nodes' user objects. For example, a root with one leaf gives
        // "Network [leaf label]", and a leaf gives its label alone.
        StringBuilder b = new StringBuilder(String.valueOf(((DefaultMutableTreeNode)node).getUserObject()));
        for (int i = 0; i < node.getChildCount(); i++)
            b.append(i == 0 ? " [" : ", ").append(structure(node.getChildAt(i)));
        return node.getChildCount() == 0 ? b.toString() : b.append("]").toString();
    }

    private Point center(TreeNode node) throws Exception {
        return onEdt(() -> {
            // getPathBounds gives null for a row under a collapsed parent, so the node must be
            // visible.
            Rectangle r = tree.getPathBounds(new TreePath(((DefaultMutableTreeNode)node).getPath()));
            Point p = tree.getLocationOnScreen();
            // These are screen coordinates of the row's centre, which is what Robot needs.
            return new Point(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
        });
    }

    /** Presses on one node, moves off it and onto the other, and releases there. */
    private void drag(TreeNode from, TreeNode to) throws Exception {
        Point p = center(from), q = center(to);
        Robot robot = new Robot();
        robot.setAutoDelay(30);
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Ten steps of 2 right and 1 down (20 by 10 pixels in all), made while the button is
        // pressed, start the drag from the node.
        for (int i = 1; i <= 10; i++)
            robot.mouseMove(p.x + 2 * i, p.y + i);
        // Then ten even steps from that point; at i = 10 the pointer is exactly on q.
        for (int i = 1; i <= 10; i++)
            robot.mouseMove(p.x + 20 + (q.x - p.x - 20) * i / 10, p.y + 10 + (q.y - p.y - 10) * i / 10);
        // The pauses let the drop target see the pointer before the release, and the tree react
        // after it.
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(700);
        robot.waitForIdle();
    }

    @Test
    public void scanFindsDevicesAndDropsOneThatEnds() throws Exception {
        scan();
        // The order of the two nodes after a scan isn't fixed, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("<html>Dev one<br>Stand-in<br>10.77.1.2</html>",
                "<html>Dev two<br>Stand-in<br>10.77.2.2</html>")),
                onEdt(() -> new HashSet<>(Arrays.asList(structure(device(0)), structure(device(1))))));

        dev1.close();
        // dev1 no longer answers, so this scan removes its node.
        scan();
        assertEquals("Network [<html>Dev two<br>Stand-in<br>10.77.2.2</html>]", onEdt(() -> structure(Gui.root(tree))));
    }

    @Test
    public void dragMovesNodeUnderAnotherButNotIntoItself() throws Exception {
        scan();
        TreeNode a = device(0), b = device(1);
        drag(a, b);
        // The drop is handled asynchronously, so this polls until a sits under b.
        waitFor("move", () -> a.getParent() == b);
        // b is expanded so that a, now its child, has visible bounds for the next drags.
        runOnEdt(() -> tree.expandPath(new TreePath(((DefaultMutableTreeNode)b).getPath())));
        String moved = onEdt(() -> structure(Gui.root(tree)));
        assertEquals(1, Gui.root(tree).getChildCount());

        drag(b, a);
        // Dropping b onto its own child a changes nothing.
        assertEquals(moved, onEdt(() -> structure(Gui.root(tree))));
        drag(a, a);
        // Dropping a node onto itself changes nothing either.
        assertEquals(moved, onEdt(() -> structure(Gui.root(tree))));

        scan();
        // A later scan keeps the moved structure and does not put a back under the root.
        assertEquals(moved, onEdt(() -> structure(Gui.root(tree))));
    }
}
