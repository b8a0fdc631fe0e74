package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * The options page, titled and described in the current language.
 */
public class OptionsScreen extends Form{

	public OptionsScreen(){
		super( LanguageSelectScreen.labelOptions );
		refreshLabels();
	}

	public void refreshLabels(){
		setTitle( LanguageSelectScreen.labelOptions );
		// Cleared first so repeated refreshes do not stack the text.
		deleteAll();
		append( LanguageSelectScreen.msgCameraSettings );
	}

	public void show(){
		Display.getDisplay( Main.midlet ).setCurrent( this );
	}

}
