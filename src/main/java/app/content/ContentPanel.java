/*
 * Builds a transparent strip holding the window's link and window-control buttons, covering the
 * top 800 by 150 pixels of the launcher.
 */
package app.content;

import javax.swing.JPanel;

import app.ui.buttons.CloseButton;
import app.ui.buttons.DiscordButton;
import app.ui.buttons.MinimizeButton;
import app.ui.buttons.StoreButton;
import app.ui.buttons.VoteButton;
import app.ui.buttons.WebsiteButton;

/**
 * The panel that displays all the buttons
 */
public class ContentPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	public ContentPanel() {
		// With no layout manager, each button appears at its own bounds, so positions come from
		// the button classes.
		setLayout(null);
		setOpaque(false);
		add(new WebsiteButton());
		add(new VoteButton());
		add(new StoreButton());
		add(new DiscordButton());
		add(new CloseButton());
		add(new MinimizeButton());
		setBounds(0, 0, 800, 150);
	}

}
