/*
 * Shows a fixed message for the launcher's current state, read from the shared Launcher.state
 * field. The text is computed at construction and again only when refreshText is called, so it
 * changes only after a caller calls refreshText following a state change.
 */
package app.label;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import app.core.Launcher;

public class StatusLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public StatusLabel() {
		super("");
		setText(statusText());
		setFont(new Font("Arial", Font.BOLD, 12));
		setForeground(Color.WHITE);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBounds(137, 72, 541, 18);
	}

	public void refreshText() 
	{
		setText(statusText());
	}
	private String statusText() 
	{
		String txt = null;
		switch(Launcher.state) {
		case ERROR:
			txt = "Unable to continue - click Retry";
			break;
		case CHECKING_FOR_UPDATES:
			txt = "Checking for updates..";
			break;
		case DOWNLOADING_CACHE:
			txt = "Downloading cache updates..";
			break;
		case DOWNLOADING_CLIENT:
			txt = "Downloading client updates...";
			break;
		case DOWNLOADING_JDK:
			txt = "Preparing 64-bit Java 17...";
			break;
		case EXTRACTING_CACHE:
			txt = "Extracting the cache..";
			break;
		case LAUNCHING_GAME:
			txt = "Launching the client..";
			break;
		case LOADING:
			txt = "Preparing the launcher..";
			break;
		case READY_TO_PLAY:
			txt = "Ready to play!";
			break;
		// A state without a case leaves txt null, so setText receives null and the label shows no
		// text.
		default:
			break;
		
		}
		
		return txt;
	}
}
