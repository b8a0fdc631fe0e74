/*
 * Drives the title menu with keys and reads its private fields by reflection. It steps through the
 * settings toggle, whose sound value is written to the audio record, then the two scrolling text
 * screens, then exit, which must stop the engine's timer. The other tests check that a saved
 * sound-off setting takes effect at the next launch and that entry 2 hands a URL to the platform
 * and closes.
 */
package com.gardelin.game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Engine;
import com.gardelin.layout.WindowStack;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;

import emu.Emulator;

public class MainMenuScreenTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Checked exceptions are wrapped because the lambdas given to waitFor are BooleanSupplier
	 * instances and cannot throw them.
	 */
	static int get( Object o, String name ) {
		try {
			Field f = o.getClass().getDeclaredField( name );
			f.setAccessible( true );
			return ((Number) f.get( o )).intValue();
		} catch( Exception e ) {
			throw new RuntimeException( e );
		}
	}

	static Object top() {
		// Returns null for an absent or empty stack instead of calling peek on it.
		return WindowStack.stack == null || WindowStack.stack.isEmpty() ? null : WindowStack.peek();
	}

	/** Starts the game and waits for the title menu (state 0). */
	static MainMenuScreen menu() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> top() instanceof MainMenuScreen && get( top(), "state" ) == 0, 30000 );
		return (MainMenuScreen) top();
	}

	/** Presses the key after a key-free frame (a key seen in two frames in a row is one press). */
	static void key( int key ) throws Exception {
		Thread.sleep( 100 );
		Emulator.key( key );
	}

	/** Presses the key and waits until the field has the value. */
	static void press( int key, Object o, String name, int value ) throws Exception {
		key( key );
		Emulator.waitFor( () -> get( o, name ) == value, 5000 );
	}

	@Test
	public void entriesSettingsSavedHelpAboutScrollBackAndExit() throws Exception {
		MainMenuScreen m = menu();
		MIDlet midlet = Emulator.midlet();
		assertEquals( 0, get( m, "selectedIndex" ) );
		assertTrue( MainMidlet.instance.started );
		// LEFT from entry 0 wraps to 6, and RIGHT from 6 wraps back to 0, so the menu has seven
		// entries.
		press( LEFT, m, "selectedIndex", 6 );
		press( RIGHT, m, "selectedIndex", 0 );
		press( RIGHT, m, "selectedIndex", 1 );
		press( RIGHT, m, "selectedIndex", 2 );
		press( RIGHT, m, "selectedIndex", 3 );
		// Entry 3 opens state 1, where FIRE toggles musicEnabled to 1.
		press( FIRE, m, "state", 1 );
		press( FIRE, m, "musicEnabled", 1 );
		Emulator.waitFor( () -> !MainMidlet.instance.started, 5000 ); // set once the music has stopped
		press( RIGHT_SOFT, m, "state", 0 );
		// read after a later frame: the record is written after the field changes
		RecordCache store = new RecordCache( MainMidlet.gameName() );
		assertTrue( store.contains( "audio" ) );
		RecordInputStream in = new RecordInputStream( store.getEntry( "audio" ) );
		// The stored byte is 1, the value musicEnabled took.
		assertEquals( 1, RecordInputStream.readByte() );
		in.close();
		store.release();
		press( RIGHT, m, "selectedIndex", 4 );
		// Entry 4 opens state 2 and entry 5 opens state 3; both scroll with DOWN and UP through
		// scrollOffset.
		press( FIRE, m, "state", 2 );
		press( DOWN, m, "scrollOffset", 1 );
		press( RIGHT_SOFT, m, "state", 0 );
		press( RIGHT, m, "selectedIndex", 5 );
		press( FIRE, m, "state", 3 );
		press( DOWN, m, "scrollOffset", 1 );
		press( DOWN, m, "scrollOffset", 2 );
		press( UP, m, "scrollOffset", 1 );
		press( RIGHT_SOFT, m, "state", 0 );
		press( RIGHT, m, "selectedIndex", 6 );
		key( FIRE );
		Emulator.waitFor( () -> Emulator.midlet() != midlet, 5000 );
		// If the timer were still running, startTimeMillis would change during the 300 ms sleep.
		long tick = Engine.startTimeMillis;
		Thread.sleep( 300 );
		assertEquals( tick, Engine.startTimeMillis ); // the engine's timer ended with the game
	}

	@Test
	public void savedSoundOffIsAppliedOnTheNextLaunchWithContinuePreselected() throws Exception {
		Emulator.start( MainMidlet.class );
		RecordCache store = new RecordCache( MainMidlet.gameName() );
		// Writes byte 1 to the audio record, the same value the settings toggle stores in the
		// first test.
		RecordOutputStream out = new RecordOutputStream( store.getEntry( "audio" ) );
		out.writeByte( 1 );
		out.close();
		store.release();
		// Continue is preselected last, once the saved setting has been applied.
		Emulator.waitFor( () -> top() instanceof MainMenuScreen && get( top(), "state" ) == 0
			&& get( top(), "selectedIndex" ) == 1, 30000 );
		assertFalse( MainMidlet.instance.started );
	}

	@Test
	public void moreGamesHandsTheUrlToThePlatformAndShutsDown() throws Exception {
		MainMenuScreen m = menu();
		MIDlet midlet = Emulator.midlet();
		press( RIGHT, m, "selectedIndex", 1 );
		press( RIGHT, m, "selectedIndex", 2 );
		key( FIRE );
		Emulator.waitFor( () -> Emulator.midlet() != midlet, 5000 );
		// Entry 2 ends the MIDlet and leaves its address in upgradeUrl.
		assertEquals( "http://wap.studio.example", MainMidlet.instance.upgradeUrl );
	}
}
