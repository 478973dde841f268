/*
 * Groups the download label, status label and progress panel into the bottom 150 pixels of the
 * window, starting at y 450. The three are public fields, so other code can update them directly.
 */
package app.status;

import javax.swing.JPanel;

import app.label.DownloadLabel;
import app.label.StatusLabel;
import app.progress.ProgressPanel;

/**
 * The panel displaying the status of the launcher
 */
public class StatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	public StatusLabel statusLabel;
	
	public ProgressPanel progressPanel;
	
	public DownloadLabel downloadLabel;
	
	
	public StatusPanel() {
		this.statusLabel = new StatusLabel();
		this.progressPanel = new ProgressPanel();
		setLayout(null);
		setOpaque(false);
		this.downloadLabel = new DownloadLabel();
		this.add(downloadLabel);
		this.add(statusLabel);
		this.add(progressPanel);
		setBounds(0, 450, 800, 150);
	}

}
