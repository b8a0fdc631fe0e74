package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import emu.Emulator;

public class LanguageSelectScreenTest {

	@Test
	public void pickingGermanShowsHomeInGermanAndSavesIndexOneThenExitEnds() throws Exception {
		Emulator.start( Main.class );
		Emulator.waitFor( () -> Emulator.current() == LanguageSelectScreen.languageList, 5000 );

		LanguageSelectScreen.languageList.setSelectedIndex( 1, true );
		Emulator.command( List.SELECT_COMMAND );
		Emulator.waitFor( () -> Emulator.current() == Main.homeScreen, 5000 );
		assertEquals( "Kamera", Main.homeScreen.getString( 0 ) );
		RecordStore store = RecordStore.openRecordStore( "language", false );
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
		LanguageSelectScreen.languageList.setSelectedIndex( 2, true );
		Emulator.command( List.SELECT_COMMAND );
		Emulator.waitFor( () -> Emulator.current() == Main.homeScreen, 5000 );

		Main.homeScreen.setSelectedIndex( 5, true ); // Language
		Emulator.command( List.SELECT_COMMAND );
		Emulator.waitFor( () -> Emulator.current() == Main.languageScreen, 5000 );
		LanguageSelectScreen.languageList.setSelectedIndex( 1, true );
		Emulator.command( List.SELECT_COMMAND );
		Emulator.waitFor( () -> Emulator.current() == Main.homeScreen, 5000 );

		LanguageSelectScreen.languageIndex = 0; // as on a new start
		LanguageSelectScreen.applyLanguage();
		Main.midlet.startApp();
		Emulator.waitFor( () -> Emulator.current() == Main.homeScreen, 5000 );
		assertEquals( 1, LanguageSelectScreen.languageIndex );
		assertEquals( "Kamera", Main.homeScreen.getString( 0 ) );
	}
}
