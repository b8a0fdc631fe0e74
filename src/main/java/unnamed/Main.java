package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the program on the language list. Picking a language shows the home screen in it.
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
		Display.getDisplay( this ).setCurrent( languageScreen );
	}

	public void pauseApp(){
	}

	public void destroyApp( boolean unconditional ){
	}

}
