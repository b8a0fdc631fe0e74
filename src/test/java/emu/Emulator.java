package emu;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in-process under MicroEmulator 2.0.4, headless, as org.microemu.app.Headless does
 * (memory RMS, 240x320 resizable device, system class loader: the MIDlet's classes are the test's).
 * Events go through the emulator's event thread; use waitFor to see their effect.
 */
public final class Emulator {

	/**
	 * Starts the MIDlet (a fresh emulator and empty RMS each call); returns once startApp has run.
	 * A MIDlet still running is destroyed first, as the emulator's launcher does.
	 */
	public static MIDlet start( Class<? extends MIDlet> midletClass ) throws Exception {
		// Set before the emulator starts, so AWT never needs a display.
		System.setProperty( "java.awt.headless", "true" );
		// Without this, the previous MIDlet would never receive destroyApp.
		if( midlet() != null ) {
			MIDletBridge.getMIDletAccess( midlet() ).destroyApp( true );
		}
		// With the system class loader, the MIDlet's statics are the same ones the tests read.
		Headless.main( new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", midletClass.getName() } );
		return midlet();
	}

	/** The running MIDlet (the emulator's launcher once the MIDlet has called notifyDestroyed). */
	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess( midlet() ).getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key: a device key code, e.g. canvas.getKeyCode( Canvas.FIRE ) or '5'. */
	public static void key( int keyCode ) {
		// The two calls leave no gap between them; callers sleep between presses where a separate
		// press is needed.
		display().keyPressed( keyCode );
		display().keyReleased( keyCode );
	}

	/** Taps the screen at (x, y) of the current Canvas. */
	public static void tap( int x, int y ) {
		display().pointerPressed( x, y );
		display().pointerReleased( x, y );
	}

	/** Fires a command (a soft key or List.SELECT_COMMAND) on the current Displayable, on the event thread. */
	public static void command( final Command c ) {
		final DisplayAccess d = display();
		// callSerially queues the command behind events already pending on the event thread.
		d.getDisplay().callSerially( () -> d.commandAction( c, d.getCurrent() ) );
	}

	/** Waits up to timeoutMillis for the condition; fails the test if it does not become true. */
	public static void waitFor( BooleanSupplier condition, long timeoutMillis ) throws InterruptedException {
		// The deadline is only checked after a failed poll, so a condition that is already true
		// never times out.
		long end = System.currentTimeMillis() + timeoutMillis;
		while( !condition.getAsBoolean() ) {
			if( System.currentTimeMillis() > end ) {
				throw new AssertionError( "condition not met within " + timeoutMillis + " ms" );
			}
			// Polls every 10 ms; the condition runs on the test thread, not the event thread.
			Thread.sleep( 10 );
		}
	}
}
