/*
 * Checks how NetView starts. With -expert, main shows a frame whose tree root offers an extra menu
 * entry. With an unknown argument, a separate JVM prints the usage line and exits with status 1.
 */
package jalmera;

import static org.junit.Assert.assertEquals;

import jalmera.netview.WNetViewTree;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Test;

public class NetViewTest {
    @After
    public void close() throws Exception {
        // expertMode is static, so without this reset later tests in the same JVM would still see
        // the expert entries.
        NetView.expertMode = false;
        Gui.closeAll();
    }

    @Test
    public void startShowsNetworkTreeWithExpertMenu() throws Exception {
        NetView.main(new String[] { "-expert" });
        Window frame = Gui.window("NetView 0.5.1");
        WNetViewTree tree = Gui.all(frame, WNetViewTree.class).get(0);
        TreeNode root = (TreeNode)tree.getModel().getRoot();
        assertEquals("Network", root.toString());
        assertEquals(Arrays.asList("Scan", "Add...", "Open Log..."), Gui.items(Gui.popup(tree, root)));

        // Clearing the flag without restarting is expected to drop Open Log... from the very next
        // right-click.
        NetView.expertMode = false;
        assertEquals(Arrays.asList("Scan", "Add..."), Gui.items(Gui.popup(tree, root)));
    }

    @Test
    public void unknownArgumentPrintsUsageAndExits() throws Exception {
        // Runs in a child process because main calls System.exit on the bad argument.
        // redirectErrorStream makes the usage line written to stderr readable from getInputStream.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "jalmera.NetView", "-help").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(1, p.waitFor());
        assertEquals("usage: java -jar netview-0.5.1.jar [-expert] [-verbose]", line);
    }
}
