/*
 * Shows the main menu as an implicit List whose six entries come from LanguageSelectScreen's label
 * fields. After those labels change, refreshLabels must be called again to rebuild the title and
 * entries in the new language.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The main menu, listed in the current language.
 */
public class HomeScreen extends List implements CommandListener{

	public HomeScreen(){
		// refreshLabels replaces this first title and fills in the entries.
		super( LanguageSelectScreen.labelMenu, List.IMPLICIT );
		refreshLabels();
		setCommandListener( this );
	}

	/** The Language entry opens the language list again; the other entries have no action. */
	public void commandAction( Command c, Displayable s ){
		// Index 5 is the sixth entry appended in refreshLabels, so reordering those appends
		// changes which entry opens the list.
		if( c == List.SELECT_COMMAND && getSelectedIndex() == 5 ) {
			Display.getDisplay( Main.midlet ).setCurrent( Main.languageScreen );
		}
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
