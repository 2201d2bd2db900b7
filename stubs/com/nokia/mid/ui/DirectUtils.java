/*
 * Stand-in for the Nokia UI API, which MicroEmulator does not provide: the one call the NSR3 module
 * makes. Its result is not used, so the Graphics itself is handed back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static Object getDirectGraphics(Graphics g) {
		return g;
	}
}
