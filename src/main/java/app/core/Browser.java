/*
 * Opens a URL in the default browser if the desktop API is supported, and only prints the message
 * of any failure.
 */
package app.core;

import java.awt.Desktop;
import java.net.URI;

public class Browser {

	public static void openUrl(String url) {
	    try {
	        if (Desktop.isDesktopSupported()) {
	            Desktop desktop = Desktop.getDesktop();
	            desktop.browse(URI.create(url));
	        }
	    } catch (Exception e) {
	        System.out.println(e.getMessage());
	    }
	}
}
