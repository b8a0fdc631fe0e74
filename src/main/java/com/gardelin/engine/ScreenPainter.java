/*
 * Paints through a Graphics set by the canvas before each frame. Scripts call getTask to choose a
 * mode, and handle then runs that mode.
 */
package com.gardelin.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import script.vm.core.api.CallFrame;
import script.vm.core.api.NativeHandler;
import script.vm.core.api.ScriptObject;

/** Resource that paints a single preloaded image to the display canvas. */
public final class ScreenPainter extends ScriptObject implements NativeHandler {

	private int mode;
	public Graphics graphics;
	
	public final void setTask(int idx, Object value) {

	}
	
	/** Clears the whole screen to black. */
	public final void clearScreen() {
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
	}
	
	public final Object getTask(int index) {
		// The index is kept as the mode that the next handle call runs.
		mode = index;
		return this;
	}
	
	public final int handle(CallFrame stackEntry, int flags) {
		final ScreenPainter painter = this;
		final CallFrame entry = stackEntry;
		switch (painter.mode) {

			case 0:
				// Mode 0 draws the first argument, cast to Image, at the top-left corner.
				painter.graphics.drawImage((Image) entry.argument(0) , 0, 0, 0);
				break;
		}
		return 0;

	}
}
