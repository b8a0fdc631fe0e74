/*
 * Toggles pause from the shared GameScreen each tick: key bit 1 saves the current phase and sets
 * phase 8, or, when already paused, restores the saved phase.
 */
package com.gardelin.scene;

import com.gardelin.engine.Engine;
import com.gardelin.layout.Scene;

public class PauseCanvas extends Scene {
	public void loadLayout(String body) {
		super.loadLayout(body);
	}
	
	public void onTick() {
		if((Engine.pressedKeys & 1) != 0){
			if (GameScreen.instance.phase != 8) {
				GameScreen.instance.previousPhase = GameScreen.instance.phase;
				GameScreen.instance.phase = 8;
			} else if (GameScreen.instance.previousPhase != -1) {
				GameScreen.instance.phase = GameScreen.instance.previousPhase;
			}
		}
		super.onTick();
	}
	
	public void release() {
		super.release();
	}
}
