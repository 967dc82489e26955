package jalmera.netview;

import static jalmera.Gui.button;
import static jalmera.Gui.choose;
import static jalmera.Gui.clickLater;
import static jalmera.Gui.labels;
import static jalmera.Gui.message;
import static jalmera.Gui.onEdt;
import static jalmera.Gui.waitFor;
import static jalmera.Gui.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalmera.Gui;
import jalmera.NetView;
import jalmera.StandIn;
import jalmera.netview.admin.A04NetViewDeviceNode;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs NetView does with a device at a given address, run against the stand-in on 127.0.0.1.
 */
public class DeviceJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandIn device;
    private WNetViewTree tree;

    @Before
    public void start() throws Exception {
        // expertMode is a static field, so it is reset before each test rather than keeping
        // whatever an earlier test left.
        NetView.expertMode = false;
        // These values reappear in the tests: the node label shows the name and label, and
        // Firmware shows the unit and platform.
        device = new StandIn(null, "-name", "Lab unit", "-label", "Rack 3", "-unit", "0A0B0C0D", "-platform", "ESA-PLT5");
        tree = Gui.openNetView();
    }

    @After
    public void stop() throws Exception {
        Gui.closeAll();
        device.close();
    }

    private int devices() throws Exception {
        // The child count is read on the event thread, where the tree model is changed.
        return onEdt(() -> Gui.root(tree).getChildCount());
    }

    private NetViewDeviceNode addDevice() throws Exception {
        Gui.add(tree, "127.0.0.1");
        // The node shows up asynchronously, so this polls until the root has one child.
        waitFor("device node", () -> Gui.root(tree).getChildCount() == 1);
        return (NetViewDeviceNode)Gui.root(tree).getChildAt(0);
    }

    private Window firmware(NetViewDeviceNode node) throws Exception {
        clickLater(Gui.menu(tree, node, "Firmware"));
        return window("Firmware Information");
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private File archive(String name, String manifest) throws Exception {
        File f = new File(folder.getRoot(), name);
        byte[] payload = new byte[5000];
        // The fixed seed keeps the archive bytes the same on every run.
        new Random(7).nextBytes(payload);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // Passing null gives an archive with no manifest entry, which the platform check
            // refuses.
            if (manifest != null) {
                zip.putNextEntry(new ZipEntry("manifest.txt"));
                zip.write(manifest.getBytes());
            }
            zip.putNextEntry(new ZipEntry("platform.bin"));
            zip.write(payload);
        }
        return f;
    }

    /** Update... beside the platform (0) or license (1) filename, with the file chosen. */
    private void update(Window firmware, int which, File file) throws Exception {
        clickLater(button(firmware, "Update...", which));
        // The chooser is pointed at the file's directory and name, so any file written into the
        // temporary folder can be picked.
        choose("Open", file.getParentFile(), file.getName());
    }

    /**
     * Start in the update dialog, then Done once it has finished; returns the dialog's log. The
     * progress bar must have run full.
     */
    private String run(Window dialog) throws Exception {
        JProgressBar bar = Gui.find(dialog, JProgressBar.class);
        AtomicBoolean full = new AtomicBoolean();
        // compareAndSet(false, ...) latches: once the bar has been seen full, later changes can't
        // clear the flag. The maximum > 0 guard keeps a bar at 0 of 0 from counting as full.
        Gui.runOnEdt(() -> bar.addChangeListener(e -> full.compareAndSet(false,
                bar.getMaximum() > 0 && bar.getValue() == bar.getMaximum())));
        clickLater(button(dialog, "Start", 0));
        JTextArea log = Gui.find(dialog, JTextArea.class);
        // Both conditions are needed: the reboot line ends the log, and Start being enabled again
        // shows the job is over.
        waitFor("update", () -> log.getText().contains("Reboot from area") && button(dialog, "Start", 0).isEnabled());
        // The log is read before Done is clicked, while the dialog is still open.
        String text = onEdt(() -> log.getText());
        assertTrue(full.get());
        Gui.runOnEdt(() -> button(dialog, "Done", 0).doClick());
        return text;
    }

    private void waitForLabel(Window firmware, String text) throws Exception {
        waitFor("label " + text, () -> labels(firmware).contains(text));
    }

    private void loadLicense(Window firmware, File lic) throws Exception {
        update(firmware, 1, lic);
        Window dialog = window("License update");
        // From reads N/A because no license is loaded yet on a fresh device.
        assertEquals(Arrays.asList("From", "N/A", "To", "unit.lic"), onEdt(() -> labels(dialog)));
        // The license lands at selector 1, address 000FC000.
        assertTrue(run(dialog).contains("File image copy to 1:000FC000 successful."));
        // The Firmware window refreshes by itself after the dialog ends; this waits for the new
        // filename to appear.
        waitForLabel(firmware, "unit.lic");
    }

    private void loadPlatform(Window firmware, File zip) throws Exception {
        update(firmware, 0, zip);
        Window dialog = window("Platform update");
        assertEquals(Arrays.asList("From", "N/A", "Version", "N/A", "To", "platform-2.4.zip", "Version", "2.4.1"),
                onEdt(() -> labels(dialog)));
        String log = run(dialog);
        // The logged byte count is the archive file's own length.
        assertTrue(log, log.contains("Loading file image, platform-2.4.zip, " + zip.length() + " bytes."));
        assertTrue(log, log.contains("File image copy to 1:00100000 successful."));
        assertTrue(log, log.contains("Reboot from area 'default' (regular boot)."));
        waitForLabel(firmware, "platform-2.4.zip");
    }

    @Test
    public void addDeviceShowsNameLabelAddressAndIcon() throws Exception {
        Gui.add(tree, "127.0.0.9");
        assertEquals("No new device was found at the given address", message("No new device"));
        assertEquals(0, devices());

        NetViewDeviceNode node = addDevice();
        assertTrue(node instanceof A04NetViewDeviceNode);
        // The node's label is HTML, with the name, label and address on three lines.
        assertEquals("<html>Lab unit<br>Rack 3<br>127.0.0.1</html>", node.getUserObject());
        assertNotNull(node.getIcon());
        assertEquals(16, node.getIcon().getIconWidth());

        // An address already in the tree finds no new device, so the count stays at 1.
        Gui.add(tree, "127.0.0.1");
        assertEquals("No new device was found at the given address", message("No new device"));
        assertEquals(1, devices());
    }

    @Test
    public void firmwareShowsUnitState() throws Exception {
        Window firmware = firmware(addDevice());
        List<String> labels = onEdt(() -> labels(firmware));
        // The unit ID 0A0B0C0D is shown with a dash after its first byte, while Target DNA shows
        // it unbroken. With nothing loaded, the file and version fields read N/A.
        assertEquals(Arrays.asList("Target unitID", "0A-0B0C0D", "Target Address", "127.0.0.1",
                "Target Platform", "ESA-PLT5", "Platform Filename", "N/A", "Platform Version", "N/A",
                "Library Version", "N/A", "License Filename", "N/A", "Target DNA", "0A0B0C0D",
                "Monitor Version", "EsaDevice stand-in 1.0"), labels);
        // Both Retrieve buttons are disabled while the platform and license read N/A.
        assertFalse(button(firmware, "Retrieve", 0).isEnabled());
        assertFalse(button(firmware, "Retrieve", 1).isEnabled());
        assertTrue(button(firmware, "Update...", 0).isEnabled());
    }

    @Test
    public void platformUpdateLoadsArchive() throws Exception {
        Window firmware = firmware(addDevice());
        loadPlatform(firmware, archive("platform-2.4.zip", "PlatformID=ESA-PLT5\nVersion=2.4.1\nLibrary=lib-7\n"));
        // The Library Version label comes from the manifest's Library entry and is waited for,
        // like the filename.
        waitForLabel(firmware, "lib-7");
        assertTrue(labels(firmware).contains("2.4.1"));
        assertTrue(button(firmware, "Retrieve", 0).isEnabled());
    }

    @Test
    public void platformArchiveIsCheckedBeforeUpdate() throws Exception {
        Window firmware = firmware(addDevice());
        update(firmware, 0, archive("other.zip", "PlatformID=ESA-PLT9\nVersion=1\n"));
        // The manifest's PlatformID must match the device's ESA-PLT5; the message names the
        // archive's ID instead.
        assertEquals("PlatformID mismatch. Archive is ESA-PLT9", message("I/O error"));
        update(firmware, 0, archive("bare.zip", null));
        assertEquals("Archive has no 'manifest.txt' entry", message("I/O error"));
        // Neither refused archive opens the Platform update dialog.
        assertNull(Gui.findWindow("Platform update"));
    }

    @Test
    public void licenseUpdateLoadsFile() throws Exception {
        Window firmware = firmware(addDevice());
        loadLicense(firmware, file("unit.lic", "LICENSE 0A0B0C0D\n".getBytes()));
        assertTrue(button(firmware, "Retrieve", 1).isEnabled());

        update(firmware, 1, file("empty.lic", new byte[0]));
        // The empty license is refused before any dialog opens, and its message is shown in an I/O
        // error box.
        assertEquals("Invalid file length 0", message("I/O error"));
    }

    @Test
    public void retrieveSavesLoadedFiles() throws Exception {
        Window firmware = firmware(addDevice());
        File zip = archive("platform-2.4.zip", "PlatformID=ESA-PLT5\nVersion=2.4.1\n");
        File lic = file("unit.lic", "LICENSE 0A0B0C0D\n".getBytes());
        // The archive gets a known time, so the saved copy's time can be checked against it.
        zip.setLastModified(1600000000000L);
        loadPlatform(firmware, zip);
        loadLicense(firmware, lic);

        File saved = folder.newFolder("saved");
        File[] loaded = { zip, lic };
        for (int i = 0; i < 2; i++) {
            clickLater(button(firmware, "Retrieve", i));
            // The Save chooser proposes the loaded file's name, and the copy is written into the
            // chosen folder.
            assertEquals(loaded[i].getName(), choose("Save", saved, null));
            File copy = new File(saved, loaded[i].getName());
            long time = loaded[i].lastModified();
            // Saving goes on after the chooser closes. The copy's time matching the original's is
            // taken as the sign that it is done, and only then are the bytes compared.
            waitFor("saved " + copy, () -> copy.lastModified() == time);
            assertArrayEquals(Files.readAllBytes(loaded[i].toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void otherUnitBehindKnownAddressIsRefused() throws Exception {
        NetViewDeviceNode node = addDevice();
        Window firmware = firmware(node);
        File lic = file("unit.lic", "LICENSE 0A0B0C0D\n".getBytes());
        loadLicense(firmware, lic);

        device.close();
        // A different unit now answers at the same address, while the tree still holds the node
        // found for 0A0B0C0D.
        device = new StandIn(null, "-unit", "0E0E0E0E");
        clickLater(button(firmware, "Retrieve", 1));
        // Retrieve, Start and reopening Firmware each meet the same refusal from the other unit.
        assertEquals("Target unit mismatch", message("I/O error"));

        update(firmware, 1, lic);
        clickLater(button(window("License update"), "Start", 0));
        assertEquals("Target unit mismatch", message("I/O error"));

        clickLater(Gui.menu(tree, node, "Firmware"));
        assertEquals("Can't open dialog\nTarget unit mismatch", message("I/O error"));
    }

    @Test
    public void updateOfUnitWithNoRouteLeftEndsWithError() throws Exception {
        Window firmware = firmware(addDevice());
        update(firmware, 1, file("unit.lic", "LICENSE 0A0B0C0D\n".getBytes()));
        Window dialog = window("License update");

        // The device is gone at the next Scan, which drops its last route.
        device.close();
        // This scan finds no device, so the node is removed, while the update dialog stays open.
        Gui.runOnEdt(Gui.menu(tree, Gui.root(tree), "Scan")::doClick);
        assertEquals(0, devices());

        clickLater(button(dialog, "Start", 0));
        // Start now ends in an exception, which is reported in an I/O error box.
        assertTrue(message("I/O error").contains("ArrayIndexOutOfBoundsException"));
        // After the error the dialog enables Start and Done again, so it can still be closed.
        waitFor("Done", () -> button(dialog, "Done", 0).isEnabled() && button(dialog, "Start", 0).isEnabled());
    }
}
