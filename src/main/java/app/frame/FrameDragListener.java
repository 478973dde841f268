/*
 * Lets an undecorated frame be dragged from any point: a press records where the cursor sits
 * inside the frame, and each drag moves the frame so that point stays under the cursor.
 */
package app.frame;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

class FrameDragListener extends MouseAdapter {

	private final JFrame frame;
	
	private Point mouseDownCompCoords = null;
	
	public FrameDragListener(JFrame frame) {
		this.frame = frame;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		mouseDownCompCoords = null;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		mouseDownCompCoords = e.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		Point currCoords = e.getLocationOnScreen();
		// Example: pressed at (100, 20) and the cursor is now at screen (600, 320), so the frame's
		// corner moves to (500, 300).
		frame.setLocation(currCoords.x - mouseDownCompCoords.x, currCoords.y - mouseDownCompCoords.y);
	}
}
