package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

/**
 * The main menu, listed in the current language.
 */
public class HomeScreen extends List{

	public HomeScreen(){
		super( LanguageSelectScreen.labelMenu, List.IMPLICIT );
		refreshLabels();
	}

	public void refreshLabels(){
		setTitle( LanguageSelectScreen.labelMenu );
		deleteAll();
		append( LanguageSelectScreen.labelCamera, null );
		append( LanguageSelectScreen.labelAddressBook, null );
		append( LanguageSelectScreen.labelOptions, null );
		append( LanguageSelectScreen.labelHelp, null );
		append( LanguageSelectScreen.labelAbout, null );
		append( LanguageSelectScreen.labelLanguage, null );
	}

	public void show(){
		Display.getDisplay( Main.midlet ).setCurrent( this );
	}

}
