package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the program on the language list, or with a saved language on the home screen in it.
 * Picking a language shows the home screen in it.
 */
public class Main extends MIDlet{

	static Main midlet;
	static HomeScreen homeScreen;
	static OptionsScreen optionsScreen;
	static List languageScreen;
	static boolean languageScreenDisabled = false;

	static boolean cameraActive = false;
	static boolean optionsActive = false;
	static boolean addressBookActive = false;
	static boolean helpActive = false;
	static boolean aboutActive = false;

	public void startApp(){
		midlet = this;
		homeScreen = new HomeScreen();
		optionsScreen = new OptionsScreen();
		// createLanguageList needs an instance, and an enabled instance needs the list: the first
		// one, made while the screen is still disabled, builds it; the second one listens to it.
		languageScreenDisabled = true;
		new LanguageSelectScreen().createLanguageList();
		languageScreen = LanguageSelectScreen.languageList;
		languageScreenDisabled = false;
		new LanguageSelectScreen();
		// With a saved language the list is skipped and the home screen opens in that language.
		languageScreenDisabled = loadLanguage();
		if( languageScreenDisabled ) {
			LanguageSelectScreen.applyLanguage();
			homeScreen.show();
		} else {
			Display.getDisplay( this ).setCurrent( languageScreen );
		}
	}

	/**
	 * Reads record 1 of the language store, as saveLanguage writes it, into languageIndex. False
	 * when there is no such record or the store cannot be read.
	 */
	static boolean loadLanguage(){
		try{
			// false means a missing store is not created; the exception it throws is caught below
			// as no saved language.
			RecordStore store = RecordStore.openRecordStore( LanguageSelectScreen.recordStoreName, false );
			try{
				// Record ids in a record store start at 1, so this is the first record saved.
				byte[] languageBytes = store.getRecord( 1 );
				// Reads the first four bytes as a big-endian int; a shorter record throws and
				// counts as no saved language.
				LanguageSelectScreen.languageIndex = new DataInputStream( new ByteArrayInputStream( languageBytes ) ).readInt();
				return true;
			} finally {
				// Closed in finally so a failed read still releases the store.
				store.closeRecordStore();
			}
		}
		catch( Exception e ) {
			return false;
		}
	}

	public void pauseApp(){
	}

	public void destroyApp( boolean unconditional ){
	}

}
