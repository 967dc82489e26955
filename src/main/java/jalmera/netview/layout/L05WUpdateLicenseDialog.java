/*
 * Supplies the info pane of a license update dialog: a From row with the target's current license
 * filename and a To row with the chosen file. The WUpdateDialog base receives the host and the
 * license file.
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

public class L05WUpdateLicenseDialog extends WUpdateDialog {

	JLabel
		fromFilenameLabel = new JLabel(),
		toFilenameLabel = new JLabel();


	/**
	 * Only the value column has weightx 1, so it takes the extra width. The extra 3 pixels below
	 * From and above To leave a 10-pixel gap between the rows instead of 4.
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
		gbc.insets = new Insets(2, 0, 2 + 3, 0);
		panel.add(new JLabel("From"), gbc);

		// from value
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 1;
		gbc.insets = new Insets(2, 8, 2 + 3, 0);
		panel.add(fromFilenameLabel, gbc);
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

		return panel;

	}


	public L05WUpdateLicenseDialog(Window parent, ESAHost esaHost, ESAFile licenseFile) {

		super(parent, esaHost, licenseFile);
		setTitle("License update");
		setInfoPane(buildInfoUI());
	}


	/**
	 * Can be called after construction; the label text changes in place.
	 */
	public void setFromLicense(String licenseFilename) {
		fromFilenameLabel.setText(licenseFilename);
	}


	public void setToLicense(String licenseFilename) {
		toFilenameLabel.setText(licenseFilename);
	}
}
