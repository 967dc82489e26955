/*
 * Shows a dialog with the firmware state of one ESA target and lets the user replace or download
 * its platform archive and license file. The constructor builds the grid of labels. Then
 * retrieveLabels opens a connection over the host's default route, checks the unit identity and
 * fills the labels from the target's property table. The Update buttons check a chosen file and
 * open an update dialog; when that dialog is hidden, retrieveLabels runs again, so the shown
 * versions follow each update. The Retrieve buttons read a file image from the target and save it
 * locally, and each target operation opens its own connection and closes it in a finally block.
 */
package jalmera.netview.layout;

import jalmera.io.esa.ESAFile;
import jalmera.io.esa.ESAFileDump;
import jalmera.io.esa.ESAHost;
import jalmera.io.esa.ESARoute;
import jalmera.io.esa.ESATarget;
import jalmera.netview.WNetViewFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Firmware information dialog bound to one ESAHost; all target traffic goes through that host's
 * default route and unit ID.
 */
public class L05WFirmwareDialog extends JDialog {

	/**
	 * Host whose default route, unit ID and route list the target operations and the layout use;
	 * set once in the constructor.
	 */
	private ESAHost esaHost;


	/**
	 * Chooser filter that shows folders for navigation and files whose name ends with one
	 * extension.
	 */
	private static class ExtensionFileFilter extends FileFilter {
		private String
			description;
		private String
			extension;

		public ExtensionFileFilter(String description, String extension) {
			this.description = description;
			this.extension = extension;
		}

		public boolean accept(File file) {

			// Hidden entries are rejected before the directory test, so hidden folders are not
			// shown either.
			if(file.isHidden())
				return false;

			if(file.isDirectory())
				return true;

			// The suffix test is case-sensitive: with ".zip", "fw.zip" passes but "FW.ZIP" does
			// not.
			if(file.isFile())
				return file.getName().endsWith(extension);
			
			return false;
		}

		public String getDescription() {
			// For example, ("Platform archives", ".zip") yields "Platform archives (*.zip)".
			return description + " (*" + extension + ")";
		}

	}


	/**
	 * String form of the host's unit ID, shown as a fixed label; it must be set before buildUI
	 * reads it.
	 */
	private String targetUnitID = null;
	/**
	 * Value labels filled by retrieveLabels from the target's property table; they start empty and
	 * are cleared to null before each retrieval.
	 */
	private JLabel targetPlatformIDLabel = null;
	private JLabel targetPlatformFilenameLabel = null;
	private JLabel targetPlatformVersionLabel = null;
	private JLabel targetPlatformLibraryLabel = null;
	private JLabel targetLicenseFilenameLabel = null;
	private JLabel targetDNALabel = null;
	private JLabel targetMonitorVersionLabel = null;

	/**
	 * Enabled by retrieveLabels only when the target reports a usable filename for that file.
	 */
	JButton retrievePlatformButton = null;
	JButton retrieveLicenseButton = null;


	/**
	 * Lets the user pick a platform archive, checks its manifest against the platform ID currently
	 * shown, then opens the platform update dialog for it. Any IOException, from opening the
	 * archive to a failed check, is shown as an error and no dialog opens.
	 */
	private void updatePlatformPressed() {
		ESAFile
			esaFile;
		JFileChooser
			chooser;
		ZipFile
			zipFile;
		ZipEntry
			zipEntry;
		Properties
			pkgProperties;
		String
			targetID,
			pkgID,
			pkgVersion;

		chooser = new JFileChooser(".");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new ExtensionFileFilter("Platform archives", ".zip"));
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		try {
			// set up ZIP file
			esaFile = new ESAFile(chooser.getSelectedFile().getPath(), 1, 1048576, false);
			zipFile = new ZipFile(esaFile);
			try {
				if((zipEntry = zipFile.getEntry("manifest.txt")) == null)
					throw new IOException("Archive has no 'manifest.txt' entry");

				// load ZIP manifest
				pkgProperties = new Properties();
				// Properties.load parses key=value lines; the archive is closed right after, so
				// the checks below work on the loaded copy only.
				pkgProperties.load(zipFile.getInputStream(zipEntry));
			}

			finally {
				// Closing the archive closes the manifest stream too.
				zipFile.close();
			}

			// check manifest
			targetID = targetPlatformIDLabel.getText();
			if((pkgID = (String)pkgProperties.get("PlatformID")) == null)
				throw new IOException("Manifest has no 'PlatformID' key");
			// The archive must name the same platform the target reports; if the last retrieval
			// failed, the label text is null and every archive is rejected here.
			if(!pkgID.equals(targetID))
				throw new IOException("PlatformID mismatch. Archive is " + pkgID);
			if((pkgVersion = (String)pkgProperties.get("Version")) == null)
				throw new IOException("Manifest has no 'Version' key");

			L05WUpdatePlatformDialog
				updatePlatformDialog;

			updatePlatformDialog = new L05WUpdatePlatformDialog(this, esaHost, esaFile);
			// When the update dialog is hidden, the labels are read again from the target, so the
			// new version or a failed update shows at once.
			updatePlatformDialog.addComponentListener(new ComponentAdapter() {
				public void componentHidden(ComponentEvent evt) {
					updateLabels();
				}
			});
			// The "from" side is the target's current state as displayed; the "to" side is the
			// chosen archive's name and its manifest Version.
			updatePlatformDialog.setFromPlatform(targetPlatformFilenameLabel.getText(), targetPlatformVersionLabel.getText());
			updatePlatformDialog.setToPlatform(esaFile.getName(), pkgVersion);
			updatePlatformDialog.pack();
			updatePlatformDialog.setResizable(false);
			updatePlatformDialog.setVisible(true);
		}

		catch(IOException ioEx) {
			WNetViewFrame.showIOError(this, ioEx);
		}
	}


	/**
	 * Lets the user pick a license file, checks its size and opens the license update dialog for
	 * it; errors are shown rather than thrown.
	 */
	private void updateLicensePressed() {
		File
			licFile;
		ESAFile
			esaFile;
		JFileChooser
			chooser;

		chooser = new JFileChooser(".");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new ExtensionFileFilter("License files", ".lic"));
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		try {
			// Accepted sizes are 1 to 16127 bytes: an empty file or one of 16128 bytes is rejected
			// before any target work.
			if((licFile = chooser.getSelectedFile()).length() <= 0 || licFile.length() >= 16128)
				throw new IOException("Invalid file length " + licFile.length());
			// Uses the same selector and address that the license Retrieve button reads from.
			esaFile = new ESAFile(licFile.getPath(), 1, 1032192, false);

			L05WUpdateLicenseDialog
				updateLicenseDialog;

			updateLicenseDialog = new L05WUpdateLicenseDialog(this, esaHost, esaFile);
			updateLicenseDialog.addComponentListener(new ComponentAdapter() {
				public void componentHidden(ComponentEvent evt) {
					updateLabels();
				}
			});
			updateLicenseDialog.setFromLicense(targetLicenseFilenameLabel.getText());
			updateLicenseDialog.setToLicense(esaFile.getName());
			updateLicenseDialog.pack();
			updateLicenseDialog.setResizable(false);
			updateLicenseDialog.setVisible(true);
		}

		catch(IOException ioEx) {
			WNetViewFrame.showIOError(this, ioEx);
		}
	}


	/**
	 * Reads the file image at selector and address from the target and saves it where the user
	 * chooses. The file keeps the dump's last-modified time.
	 */
	private void retrieveFilePressed(int selector, int address) {
		ESAFileDump
			dump;
		ESARoute
			route;
		ESATarget
			target;
		File
			dstDumpFile;

		// Set to null first so the finally block can tell whether a target was created before a
		// failure.
		target = null;

		try {
			target = new ESATarget();
			route = esaHost.getDefaultRoute();
			target.openConnection(route.getRemoteAddress(), route.getLocalAddress());
			// The operation stops unless the device on the route identifies as this host's unit.
			if(!target.identMatch(esaHost.getUnitID().getIDBytes()))
				throw new IOException("Target unit mismatch");

			// The dump is read before the save chooser opens, so the connection stays open while
			// the user chooses; cancelling returns, and the finally block still closes it.
			if((dump = target.dumpFile(selector, address)) == null)
				throw new IOException("Target dump failed");

			JFileChooser
				dstFileChooser;
			FileOutputStream
				dstFileStream;
			byte[]
				dumpBytes;

			dstFileChooser = new JFileChooser(".");
			// Suggests the filename the target reports for the dump.
			dstFileChooser.setSelectedFile(new File(dump.getFilename()));
			if(dstFileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;

			dumpBytes = dump.getDataBytes();
			dstDumpFile = dstFileChooser.getSelectedFile();

			dstFileStream = new FileOutputStream(dstDumpFile);
			try {
				dstFileStream.write(dumpBytes, 0, dumpBytes.length);
			}

			finally {
				dstFileStream.close();
			}
			// Set only after the stream is closed, since writing would change the modification
			// time again.
			dstDumpFile.setLastModified(dump.getLastModified());
		}

		catch(IOException ioEx) {
			WNetViewFrame.showIOError(this, ioEx);
		}

		finally {
			// Close failures are only printed, so they do not replace an error already shown.
			if(target != null && target.isConnectionOpen())
				try {
					target.closeConnection();
				}
				catch(IOException ioEx) {
					ioEx.printStackTrace();
				}
		}

	}


	/**
	 * Refreshes every value label and both Retrieve buttons from the target and repacks the
	 * dialog. Exceptions reach the caller: the constructor fails, while updateLabels shows them.
	 */
	private void retrieveLabels() throws IOException {
		ESATarget
			target;
		Hashtable
			hashtable;
		ESARoute
			route;

		// Clearing first means a failed retrieval leaves empty fields and disabled Retrieve
		// buttons, not stale values.
		targetPlatformIDLabel.setText(null);
		targetPlatformFilenameLabel.setText(null);
		targetPlatformVersionLabel.setText(null);
		targetPlatformLibraryLabel.setText(null);
		targetLicenseFilenameLabel.setText(null);
		targetDNALabel.setText(null);
		targetMonitorVersionLabel.setText(null);
		retrievePlatformButton.setEnabled(false);
		retrieveLicenseButton.setEnabled(false);

		target = null;
		try {

			target = new ESATarget();
			route = esaHost.getDefaultRoute();
			target.openConnection(route.getRemoteAddress(), route.getLocalAddress());
			if(!target.identMatch(esaHost.getUnitID().getIDBytes()))
				throw new IOException("Target unit mismatch");

			if((hashtable = target.retrieveProperties()) == null)
				throw new IOException("Target properies retrieval failed");

			// Keys missing from the table give null and leave that label empty.
			targetPlatformIDLabel.setText((String)hashtable.get("pltIdent"));
			targetPlatformFilenameLabel.setText((String)hashtable.get("pltFilename"));
			targetPlatformVersionLabel.setText((String)hashtable.get("pltVersion"));
			targetPlatformLibraryLabel.setText((String)hashtable.get("pltLibrary"));
			targetLicenseFilenameLabel.setText((String)hashtable.get("licFilename"));
			targetDNALabel.setText((String)hashtable.get("licDNA"));
			targetMonitorVersionLabel.setText((String)hashtable.get("monVersion"));

			String
				fileName;
			boolean
				enableButton;

			// A Retrieve button is enabled only for a non-empty filename other than "N/A" in any
			// case. For "n/a" it stays off, and for null it keeps the disabled state set above.
			if((fileName = targetPlatformFilenameLabel.getText()) != null) {
				enableButton = true;
				if(fileName.length() == 0)
					enableButton = false;
				if(fileName.equalsIgnoreCase("N/A"))
					enableButton = false;
				retrievePlatformButton.setEnabled(enableButton);				
			}

			if((fileName = targetLicenseFilenameLabel.getText()) != null) {
				enableButton = true;
				if(fileName.length() == 0)
					enableButton = false;
				if(fileName.equalsIgnoreCase("N/A"))
					enableButton = false;
				retrieveLicenseButton.setEnabled(enableButton);				
			}
		}

		finally {

			if(target != null && target.isConnectionOpen()) {
				try {
					target.closeConnection();
				}
				catch(IOException ioEx) {
					ioEx.printStackTrace();
				}
			}

			// Repacked in both outcomes, so the dialog resizes to the new label text or to the
			// cleared fields.
			pack();
		}
	}


	/**
	 * Variant of retrieveLabels for listeners, which cannot throw IOException; errors are shown in
	 * a dialog.
	 */
	private void updateLabels() {
		try {
			retrieveLabels();
		}
		catch(IOException ioEx) {
			WNetViewFrame.showIOError(this, ioEx);
		}
	}


	/**
	 * Creates the value labels and buttons and lays them out in a grid: label names in column 0,
	 * values in column 1, Update and Retrieve buttons in columns 2 and 3. It must run before
	 * retrieveLabels, which writes to these components.
	 */
	private JComponent buildUI() {
		JPanel
			panel;
		GridBagConstraints
			gbc;
		Insets
			emptyInsets,
			leftInsets,
			bottomInsets;
		JSeparator
			hSeparator;
		JButton
			button;
		ESARoute[]
			routes;
		int
			r;

		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(12, 12, 12, 12));

		targetPlatformIDLabel = new JLabel();
		targetPlatformFilenameLabel = new JLabel();
		targetPlatformVersionLabel = new JLabel();
		targetPlatformLibraryLabel = new JLabel();
		targetLicenseFilenameLabel = new JLabel();
		targetDNALabel = new JLabel();
		targetMonitorVersionLabel = new JLabel();


		JButton
			updatePlatformButton;
		updatePlatformButton = new JButton("Update...");
		updatePlatformButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				updatePlatformPressed();
			}
		});

		retrievePlatformButton = new JButton("Retrieve");
		retrievePlatformButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				// Reads back the platform image at the pair used when a platform archive is
				// opened.
				retrieveFilePressed(1, 1048576);
			}
		});

		JButton
			updateLicenseButton;
		updateLicenseButton = new JButton("Update...");
		updateLicenseButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				updateLicensePressed();
			}
		});

		retrieveLicenseButton = new JButton("Retrieve");
		retrieveLicenseButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				// Reads back the license image at the pair used when a license file is opened.
				retrieveFilePressed(1, 1032192);
			}
		});

		button = new JButton("Update...");
		button.setEnabled(false);


		// One constraints object is reused for every cell. GridBagLayout copies it on add, so any
		// field changed for one cell must be reset before the next.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;

		int
			off,
			row;
		off = 0;
		// Starts at -1 because each new row pre-increments, giving row 0 first.
		row = -1;

		emptyInsets = new Insets(2, 0, 2, 0);
		leftInsets = new Insets(2, 8, 2, 0);
		bottomInsets = new Insets(8, 0, 8, 0);

		// unitID label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Target unitID"), gbc);

		// unitID values
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(new JLabel(targetUnitID), gbc);

		// address label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Target Address"), gbc);

		// address values
		routes = esaHost.getRoutes();
		// The first address shares the "Target Address" row, and each further route adds a row
		// below, so three routes take three rows; with no routes the label stands alone.
		for(r = 0; r < routes.length; r++) {
			if(r != 0)
				++row;
			gbc.gridx = 1 + off;
			gbc.gridy = row;
			gbc.insets = leftInsets;
			panel.add(new JLabel(routes[r].getRemoteAddress().getHostAddress()), gbc);
		}

		// separator
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		// Separators span the label and value columns; gridwidth goes back to 1 afterwards so
		// later cells do not span two columns.
		gbc.gridwidth = 2;
		gbc.insets = bottomInsets;
		hSeparator = new JSeparator();
		panel.add(hSeparator, gbc);
		gbc.gridwidth = 1;

		// platform ID label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Target Platform"), gbc);

		// platform value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetPlatformIDLabel, gbc);

		// platform label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Platform Filename"), gbc);

		// platform value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetPlatformFilenameLabel, gbc);

		gbc.gridx = 2 + off;
		gbc.gridy = row;
		// Update and Retrieve span the filename and version rows. Fill is HORIZONTAL, so they keep
		// their natural height instead of stretching over both rows.
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 8 + 8, 0, 0);
		panel.add(updatePlatformButton, gbc);

		gbc.gridx = 3 + off;
		gbc.gridy = row;
		gbc.insets = new Insets(0, 8, 0, 0);
		panel.add(retrievePlatformButton, gbc);
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;

		// platform version label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Platform Version"), gbc);

		// platform version value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetPlatformVersionLabel, gbc);

		// library version label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Library Version"), gbc);

		// library version value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetPlatformLibraryLabel, gbc);

		// separator
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.gridwidth = 2;
		gbc.insets = bottomInsets;
		hSeparator = new JSeparator();
		panel.add(hSeparator, gbc);
		gbc.gridwidth = 1;

		// license filename label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("License Filename"), gbc);

		// license file value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetLicenseFilenameLabel, gbc);

		gbc.gridx = 2 + off;
		gbc.gridy = row;
		// These buttons span the license filename and DNA rows.
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 8 + 8, 0, 0);
		panel.add(updateLicenseButton, gbc);

		gbc.gridx = 3 + off;
		gbc.gridy = row;
		gbc.insets = new Insets(0, 8, 0, 0);
		panel.add(retrieveLicenseButton, gbc);
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;

		// license dna label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Target DNA"), gbc);

		// license dna value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetDNALabel, gbc);

		// separator
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.gridwidth = 2;
		gbc.insets = bottomInsets;
		hSeparator = new JSeparator();
		panel.add(hSeparator, gbc);
		gbc.gridwidth = 1;

		// monitor version label
		gbc.gridx = 0 + off;
		gbc.gridy = ++row;
		gbc.insets = emptyInsets;
		panel.add(new JLabel("Monitor Version"), gbc);

		// monitor version value
		gbc.gridx = 1 + off;
		gbc.gridy = row;
		gbc.insets = leftInsets;
		panel.add(targetMonitorVersionLabel, gbc);

		// button
		gbc.gridx = 2;
		gbc.gridy = row;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 8 + 8, 0, 0);
		panel.add(button, gbc);
		gbc.fill = GridBagConstraints.BOTH;

		return panel;
	}


	/**
	 * Sets targetUnitID before buildUI reads it, and builds the components before retrieveLabels
	 * fills them. An IOException from the first retrieval leaves the constructor, so no dialog is
	 * returned when the target cannot be reached.
	 */
	public L05WFirmwareDialog(Window parent, ESAHost esaHost) throws IOException {
		super(parent);

		this.setTitle("Firmware Information");
		this.esaHost = esaHost;

		this.targetUnitID = esaHost.getUnitID().toString();

		setContentPane(buildUI());
		setResizable(false);

		retrieveLabels();
	}
}
