package com.gardelin.engine;

import java.io.IOException;

import com.gardelin.scene.GameScreen;
import com.gardelin.scene.Level;

/**
 * An actor is a walker node that interprets its own keyboard input: it owns a
 * {@link Viewport} camera and re-maps pressed keys into walk directions on each
 * update tick.
 */
public class Actor extends Walker {

	/** state of this actor. */
	public byte state;
	
	/** Camera node attached to this actor. */
	public Viewport viewport;
	
	public boolean dirty = false;
	/** Key bitmasks sampled from the engine each tick. */
	public int pressedKeys, releasedKeys, heldKeys;
	
	
	public static SceneNode defaultNode;
	

	/** Creates this actor and its viewport. */
	public Actor() {
		state = 2;
		viewport = createViewport();
	}
	
	/** Creates the viewport for this actor. */
	protected Viewport createViewport() {
		return new Viewport(this);
	}
	
	
	/** Resets the viewport to its default position and tilt. */
	public void resetCamera() {
		if (viewport != null) {
			viewport.setPosition(0, viewport.pivotX, viewport.pivotY);
			viewport.postRotate(-30, 1, 0, 0);
		}
	}
	
	/** Re-maps held and pressed keys to a directional mask each tick. */
	public byte computeKeyMask() {
		// directions from the keys that are held down
		int keys = heldKeys;
		byte held = 0;
		// Up (8) and down (4) cancel: pressing both leaves no vertical direction. Each direction
		// accepts either of two key bits.
		if ((keys & 0x10) != 0 || (keys & 0x8000) != 0) {
			held = 8;
		}
		if ((keys & 0x08) != 0 || (keys & 0x200) != 0) {
			if ((held & 8) != 0) {
				held = 0;
			} else {
				held = 4;
			}
		}
		// Bit 2 and bit 1 form the horizontal axis; pressing both clears it, the same way the
		// vertical axis does.
		if ((keys & 0x20) != 0 || (keys & 0x800) != 0) {
			held |= 2;
		}
		if ((keys & 0x40) != 0 || (keys & 0x2000) != 0) {
			if ((held & 2) != 0) {
				held &= ~2;
			} else {
				held |= 1;
			}
		}
		
		// newly pressed keys replace the held direction on their axis
		keys = pressedKeys;
		byte mask = 0;
		// keep starts as all ones and loses the held bits of each axis that has a new press, so a
		// fresh press overrides a held key on that axis only.
		byte keep = -1;
		if ((keys & 0x10) != 0 || (keys & 0x8000) != 0) {
			mask = 8;
			keep = -5;
		}
		if ((keys & 0x08) != 0 || (keys & 0x200) != 0) {
			if ((mask & 8) != 0) {
				mask = 0;
			} else {
				mask = 4;
			}
			keep &= ~8;
		}
		if ((keys & 0x20) != 0 || (keys & 0x800) != 0) {
			mask |= 2;
			keep &= ~1;
		}
		if ((keys & 0x40) != 0 || (keys & 0x2000) != 0) {
			if ((mask & 2) != 0) {
				mask &= ~2;
			} else {
				mask |= 1;
			}
			keep &= ~2;
		}
		
		// & binds tighter than |, so this is mask | (keep & held). For example, held right (2)
		// plus newly pressed up (8) gives 8 | 2 = 10.
		return (byte) (mask | keep & held);
	}


	/** Returns whether one of the two action keys was pressed this tick. */
	public final boolean isActionPressed() {
		return ((pressedKeys & 0x80) != 0 || (pressedKeys & 0x1000) != 0) ?true: false;
	}
	
	/////////////////////////
	// - handle key input // 
	//////////////////////// 


	/** Applies the computed key mask to the sprite view. */
	public void applyKeyMask() {
		byte mask;
		// Zero means no direction, and an unchanged mask is skipped so setDirection runs only on a
		// real change.
		if ((mask = computeKeyMask()) == 0 || mask == directionIndex ) {
			return ;
		} 
		setDirection(mask);
	}

	
	/** Samples keyboard state from the engine once per tick. */
	public void readKeyState() {
		pressedKeys = Engine.pressedKeys;
		releasedKeys = Engine.releasedKeys;
		heldKeys         = Engine.heldKeys;
	}
	
	public void onEvent(Level level) {

	}
	
	public void onStart() {

	}
	
	public void onStop() throws IOException {

	}
	
	public void onPause() {

	}
	
	public void onResume() {

	}

	public void onShow() {

	}
	
	public void onHide() {

	}
	
	public final void prepareUpdate() {
		// In state 1 the actor only prepares and ignores input until the state changes.
		if (state == 1) {
			onPrepare();
			return ;
		}
		else if (!GameScreen.getInstance().active) {
			return ;
		}
		// Keys must be sampled before the mask is applied, or the mask would use the previous
		// tick's keys.
		readKeyState();
		applyKeyMask();
	}

	public final void update(GameScreen screen, int dt) {
		super.update(screen, dt);
	}

	/**
	 * Turns the actor toward the given angle and applies the new direction.
	 * 
	 * @param angle angle to face
	 */
	protected final void faceAndApply(float angle) {
		byte direction;
		// Zero or negative results count as no direction, so the facing stays as it is.
		if ((direction = angleToDirection(angle)) <= 0) {
			return;
		}
		setDirection(direction);
		applyOrder();
	}

	public boolean needsRedraw() {
		return false;
	}

	/** Releases the viewport reference. */
	public void dispose() {
		super.dispose();
		// The viewport is released once and then nulled, so a repeated release call skips it.
		if (viewport != null) {
			viewport.dispose();
			viewport = null;
		}
	}

}
