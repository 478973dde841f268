// Stand-in game client for trying the launcher on this machine; the real game client can't be had here.
// It opens one small window saying what it is and exits when that window closes.

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class StandInClient {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Arcus stand-in client");
			frame.add(new JLabel("Stand-in game client, started by the launcher", SwingConstants.CENTER));
			frame.setSize(360, 120);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		});
	}
}
