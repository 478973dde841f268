/*
 * Centred white label for download details; setDownloadText copies the text into the tooltip, so
 * text clipped by the 541-pixel width stays readable.
 */
package app.label;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DownloadLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public DownloadLabel() {
		super();
		setForeground(Color.WHITE);
		setBounds(137, 40, 541, 22);
		setHorizontalAlignment(SwingConstants.CENTER);
	}
	
	public void setDownloadText(String text) {
		setText(text);
		setToolTipText(text);
		repaint();
	}

}
