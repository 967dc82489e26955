/*
 * Supplies the info pane of a platform update dialog, showing the current filename and version
 * above the chosen archive's filename and version. The host and archive go to the WUpdateDialog
 * base, and the four labels are filled afterwards through the two setters.
 */
package jalmera.netview.layout;

import jalmera.io.esa.ESAFile;
import jalmera.io.esa.ESAHost;
import jalmera.netview.WUpdateDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class L05WUpdatePlatformDialog extends WUpdateDialog {

	JLabel
		fromFilenameLabel = new JLabel(),
		fromVersionLabel = new JLabel(),
		toFilenameLabel = new JLabel(),
		toVersionLabel = new JLabel();


	/**
	 * Builds four rows: From, its Version, To, its Version. The extra 3 pixels below the first
	 * Version row and above To give a 10-pixel gap between the pairs, while other rows are 4
	 * apart. weightx is 1 only for the value cells, so they take any extra width.
	 */
	private JComponent buildInfoUI() {
		JPanel
			panel;
		GridBagConstraints
			gbc;

		panel = new JPanel(new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		int
			row;
		row = -1;

		// from label
		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.insets = new Insets(2, 0, 2, 0);
		panel.add(new JLabel("From"), gbc);

		// from value
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 1;
		gbc.insets = new Insets(2, 8, 2, 0);
		panel.add(fromFilenameLabel, gbc);
		gbc.weightx = 0;

		// version label
		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.insets = new Insets(2, 0, 2 + 3, 0);
		panel.add(new JLabel("Version"), gbc);

		// version value
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 1;
		gbc.insets = new Insets(2, 8, 2 + 3, 0);
		panel.add(fromVersionLabel, gbc);
		gbc.weightx = 0;

		// to label
		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.insets = new Insets(2 + 3, 0, 2, 0);
		panel.add(new JLabel("To"), gbc);

		// to value
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 1;
		gbc.insets = new Insets(2 + 3, 8, 2, 0);
		panel.add(toFilenameLabel, gbc);
		gbc.weightx = 0;

		// version label
		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.insets = new Insets(2, 0, 2, 0);
		panel.add(new JLabel("Version"), gbc);

		// version value
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 1;
		gbc.insets = new Insets(2, 8, 2, 0);
		panel.add(toVersionLabel, gbc);
		gbc.weightx = 0;

		return panel;

	}


	public L05WUpdatePlatformDialog(Window parent, ESAHost esaHost, ESAFile platformFile) {

		super(parent, esaHost, platformFile);
		setTitle("Platform update");
		setInfoPane(buildInfoUI());
	}


	/**
	 * A null argument leaves that label empty; the firmware dialog passes the text of its own
	 * labels here.
	 */
	public void setFromPlatform(String fromPlatformFilename, String fromPlatformVersion) {
		fromFilenameLabel.setText(fromPlatformFilename);
		fromVersionLabel.setText(fromPlatformVersion);
	}


	/**
	 * Sets the chosen archive's name and its manifest version.
	 */
	public void setToPlatform(String toPlatformFilename, String toPlatformVersion) {
		toFilenameLabel.setText(toPlatformFilename);
		toVersionLabel.setText(toPlatformVersion);
	}
}
