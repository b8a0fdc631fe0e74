package com.gardelin.game;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.gardelin.app.MainMidlet;
import com.gardelin.game.menu.MainMenuScreen;
import com.gardelin.layout.WindowStack;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

/** Starts a new game from the title menu as a player would, then drives the hero with keys. */
final class Play {
	/**
	 * Device key codes, handed straight to the display.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * Reads a private numeric field by reflection; only fields declared on the object's own class
	 * are found.
	 */
	static int get( Object o, String name ) throws Exception {
		Field f = o.getClass().getDeclaredField( name );
		f.setAccessible( true );
		return ((Number) f.get( o )).intValue();
	}

	static boolean menuIn( int state ) {
		try {
			// Looks at the first element of the stack, not the peek used elsewhere; any failure,
			// such as a missing field, reads as false.
			Object top = WindowStack.stack == null || WindowStack.stack.isEmpty() ? null : WindowStack.stack.firstElement();
			return top instanceof MainMenuScreen && get( top, "state" ) == state;
		} catch( Exception e ) {
			return false;
		}
	}

	/** Title menu: New game, confirm yes; returns the hero once tile s0 plays. */
	static Player2 newGame() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> menuIn( 0 ), 30000 );
		// FIRE on the first entry opens confirm state 7; LEFT then moves to yes.
		Emulator.key( FIRE );
		Emulator.waitFor( () -> menuIn( 7 ), 5000 );
		Emulator.key( LEFT );
		// A gap, so LEFT and FIRE are seen as separate presses.
		Thread.sleep( 200 );
		Emulator.key( FIRE );
		// actionState 2 is the idle state that strikeAt also requires.
		Emulator.waitFor( () -> GameScreen.instance.phase == 7 && "s0".equals( GameScreen.instance.currentLevel.startTile.name )
			&& Player2.instance.actionState == 2, 30000 );
		return Player2.instance;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess( Emulator.midlet() ).getDisplayAccess();
	}

	/** Walks from the start of s0 north, then east through the portal into tile s1. */
	static void walkToS1() throws Exception {
		hold( UP, 3600 );
		hold( RIGHT, 6000 );
		Emulator.waitFor( () -> "s1".equals( GameScreen.instance.currentLevel.startTile.name ), 5000 );
	}

	/** The first spawned, visible enemy of the tile (not the hero), or null. */
	static Creature enemy() {
		for( Object o : GameScreen.instance.sprites.actors ) {
			// Actors in action state 1 or below are not yet spawned and are skipped.
			if( o instanceof Creature && o != Player2.instance && ((Creature) o).visible && ((Creature) o).actionState > 1 ) {
				return (Creature) o;
			}
		}
		return null;
	}

	/** When the hero stands idle, turns him toward the creature (nearest key direction) and swings. */
	static void strikeAt( Creature c ) throws InterruptedException {
		float dx = c.position[0] - Player2.instance.position[0], dz = c.position[2] - Player2.instance.position[2];
		// Does nothing unless the hero is idle, so callers repeat it in a loop.
		if( Player2.instance.actionState == 2 ) {
			hold( Math.abs( dx ) > Math.abs( dz ) ? (dx > 0 ? RIGHT : LEFT) : (dz > 0 ? DOWN : UP), 40 );
			Thread.sleep( 80 );
			hold( FIRE, 80 );
		}
	}

	/** Holds a key down for the given time. */
	static void hold( int key, long millis ) throws InterruptedException {
		// Goes through the display directly rather than Emulator.key, so the key stays down for
		// the whole interval.
		display().keyPressed( key );
		Thread.sleep( millis );
		display().keyReleased( key );
	}
}
