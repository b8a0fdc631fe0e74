/*
 * Drives the MIDlet in the emulator to check three things: picking a language from the list
 * switches the home screen's strings, the choice is saved in the "language" record store, and the
 * exit command ends the MIDlet. Each test starts Main anew and waits, up to 5000 ms each, for
 * every screen change before checking it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import emu.Emulator;

public class LanguageSelectScreenTest {

	/** Picks the language at this index of the list and waits for the home screen. */
	static void pick( int index ) throws Exception {
		LanguageSelectScreen.languageList.setSelectedIndex( index, true );
		Emulator.command( List.SELECT_COMMAND );
		Emulator.waitFor( () -> Emulator.current() == Main.homeScreen, 5000 );
	}

	@Test
	public void pickingGermanShowsHomeInGermanAndSavesIndexOneThenExitEnds() throws Exception {
		Emulator.start( Main.class );
		Emulator.waitFor( () -> Emulator.current() == LanguageSelectScreen.languageList, 5000 );

		pick( 1 );
		assertEquals( "Kamera", Main.homeScreen.getString( 0 ) );
		RecordStore store = RecordStore.openRecordStore( "language", false );
		// Record 1 must hold index 1 as four bytes, highest byte first.
		assertArrayEquals( new byte[]{ 0, 0, 0, 1 }, store.getRecord( 1 ) );
		store.closeRecordStore();

		Display.getDisplay( Main.midlet ).setCurrent( Main.languageScreen );
		Emulator.waitFor( () -> Emulator.current() == Main.languageScreen, 5000 );
		Emulator.command( LanguageSelectScreen.exitCommand );
		Emulator.waitFor( () -> Emulator.midlet() != Main.midlet, 5000 );
	}

	@Test
	public void theHomeLanguageEntryChangesTheLanguageAndAStartReadsTheSavedOne() throws Exception {
		Emulator.start( Main.class );
		Emulator.waitFor( () -> Emulator.current() == LanguageSelectScreen.languageList, 5000 );
		pick( 2 );

		Main.homeScreen.setSelectedIndex( 5, true ); // Language
		Emulator.command( List.SELECT_COMMAND );
		Emulator.waitFor( () -> Emulator.current() == Main.languageScreen, 5000 );
		pick( 1 );

		// Zeroing the index and applying it again mimics a fresh start, so startApp must restore
		// index 1 from the record store for the asserts below to pass.
		LanguageSelectScreen.languageIndex = 0; // as on a new start
		LanguageSelectScreen.applyLanguage();
		Main.midlet.startApp();
		Emulator.waitFor( () -> Emulator.current() == Main.homeScreen, 5000 );
		assertEquals( 1, LanguageSelectScreen.languageIndex );
		assertEquals( "Kamera", Main.homeScreen.getString( 0 ) );
	}
}
