// Stand-in for the Nokia UI API of the phone, which no registry serves: a MIDP 2.0 canvas put in
// full-screen mode, so the game has the whole screen and the soft keys reach keyPressed as -6 and
// -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
