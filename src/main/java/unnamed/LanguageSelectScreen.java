/*
 * Holds the program's user-interface text in package-visible static fields and switches all of it
 * among six language sets. It also acts as the command listener for the language-choice list. When
 * the user picks an entry, commandAction turns it into an index from 0 to 5. It then stores that
 * index through saveLanguage, reloads the text with applyLanguage and shows Main.homeScreen.
 * applyLanguage writes every label field before it calls refreshLabels on the home and options
 * screens, so both screens must already exist. createLanguageList must run before a selection is
 * handled, because commandAction reads the static languageList that it builds.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares one language index, one list and one record-store
 * handle. The instance exists to act as the CommandListener and to run clearFlags.
 */
public class LanguageSelectScreen implements CommandListener{
	
	/**
	 * Takes one of "en_", "ge_", "fr_", "it_", "sp_" or "gr_", depending on which case of
	 * applyLanguage ran last. Its initial value matches the value that case 0 sets.
	 */
	static String languagePrefix = "en_";

	/**
	 * These initial values are the same text that case 0 of applyLanguage assigns, so before any
	 * call the fields already match languageIndex 0. applyLanguage overwrites each of these fields
	 * for indexes 0 to 5.
	 */
	static String labelCamera = "Камера";
	static String labelPleaseWait = "Пожалуйста ждите...";
	static String labelBack = "Назад";
	static String labelSave = "Сохранить";
	static String labelCancel = "Отмена";
	static String labelYes = "Да";
	static String labelNo = "Нет";
	static String labelSend = "Послать";
	static String labelExit = "Выход";
	static String labelMenu = "Меню";
	static String labelSelect = "Выбор";
	static String labelLoadAddress = "Загрузить адрес";
	static String labelNewAddress = "Новый адрес";
	static String labelDeleteAddress = "Удалить адрес";
	static String labelLoadSaveAddress = "Загрузить/Сохранить адрес";
	static String labelLoad = "Загрузить";
	static String labelDeleteAll = "Удалить все";
	static String labelDelete = "Удалить";
	static String labelFreeSpace = "Свободное место";

	static String promptNewEmailAddress = "Введите новый емеил-адрес";
	static String titleWarning = "Внимание!";
	static String msgOutOfMemory = "Недостаточно памяти! Пожалуйста удалите что-нибудь!";
	
	static String labelLoadPhotos = "Загрузить фильм";
	static String labelSavePhotos = "Сохранить фильм";
	static String labelDeletePhotos = "Удалить фильм";
	static String labelLoadSavePicture = "Загрузить/Сохранить Картинку";
	static String labelLoadSavePictureAlt = "Загрузить/Сохранить картинку";
	static String promptSavePhoto = "Сохранить это изображение?";
	static String msgShootPhotoFirst = "Пожалуйста расстреляйте изображение сначала.";
	static String msgMakePhotoFirst = "Пожалуйста создайте фото сначала.";
	static String labelSendEmail = "Послать емайл";
	static String promptSendGreeting = "Вы хотите послать приветствие с фактической фотографией?";
	static String msgCancelNotice = "(Пожалуйста отмените: Посылка емаила будут стоить вам трафика у оператора)";
	static String labelUploadSize = "Загрузить размер";

	static String labelFrom = "Из:";
	static String labelTo = "К:";
	static String labelGreetingMessage = "Приветствие-сообщение";
	static String msgEnterEmail = "Пожалуйста введите ваш е-майл";
	static String labelEmailStatus = "Статус Е-майл";
	static String msgInvalidEmail = "Недействительный э-меил адрес.";
	static String labelMessage = "Сообщение";
	static String msgSettingsSaved = "Ваши настройки были сохранены.";
	static String labelEmail = "Э-меил";
	static String labelAddressBook = "Адресная книга";
	static String labelOptions = "Опции";
	static String labelTitleImage = "Титулскрин";
	static String labelHelp = "Помощь";
	static String labelAbout = "О программе";
	static String labelLanguage = "Язык";
	static String labelStatusLoading = "Статус загружается:";
	static String msgCameraSettings = "Здесь вы можете изменить настройки камеры.";
	static String promptChooseResolution = "Выбрать решение:";
	static String promptChoosePrint = "Выбрать изображение напечатать:";
	static String noteLanguageNotAccepted = "NOTE: This phone has not accepted some selected options you have choosen before.";
	static String msgSettingsShown = "Показаны действительные настройки.";

	/**
	 * The trailing numbers are the languageIndex values that commandAction assigns when this entry
	 * is chosen. They are also the case labels in applyLanguage.
	 */
	static String langRussian = "Русский";					//0
	static String langGerman = "Германский"; 				//1
	static String langFrench = "Французский"; 				//2
	static String langItalian = "Итальянский"; 				//3
	static String langSpanish = "Испанский"; 				//4
	static String langGreek = "Греческий"; 					//5
	/**
	 * Selects the switch case in applyLanguage and is the value that saveLanguage persists. Any
	 * value outside 0 to 5 reaches the default branch, which leaves every label unchanged.
	 */
	static int languageIndex = 0;
	/**
	 * Stays null until createLanguageList runs. commandAction calls getSelectedIndex and getString
	 * on it, so a select command arriving before then would throw a NullPointerException.
	 */
	static List languageList;
	/**
	 * Built once with fixed text. applyLanguage never reassigns it, so its label does not follow
	 * the chosen language.
	 */
	static Command selectCommand = new Command( "Выбор", Command.SCREEN, 0);		
	/**
	 * Same as selectCommand. It is a fixed command that commandAction compares by reference to end
	 * the MIDlet.
	 */
	static Command exitCommand = new Command( "Выход", Command.EXIT, 0);
	/**
	 * Filled from the lang* fields when the class initializes, so its order matches the indexes 0
	 * to 5. Because commandAction matches entries by string equality, the six names must stay
	 * distinct, or one choice would run more than one branch.
	 */
	static String[] languageNames = {langRussian, langGerman, langFrench, langItalian, langSpanish, langGreek};

	
	static String encodedStringA = "jvvr<11yyy0skqq0fg1crr1vtcemgt1ockn1ocknCvvcejogpv0rjr";
	static String encodedStringB = "jvvr<11yyy0skqq0fg1crr1vtcemgt1ockn1eqppgev0rjrAkfgpv?guvcdnkuj(";
	/**
	 * Stays null until the first saveLanguage call. That method reassigns it on every call and
	 * closes it before returning.
	 */
	static RecordStore recordStore = null;
	/**
	 * RMS store name that saveLanguage opens with createIfNecessary set to true, so the store is
	 * created on the first save.
	 */
	static String recordStoreName = "language";
	/**
	 * Becomes true only after a write and its close both finish without an exception. A failed
	 * save leaves it as it was.
	 */
	static boolean languageSaved = false;
	
	/**
	 * Overwrites the prefix and every label field with the set that belongs to languageIndex. For
	 * example, index 1 sets the prefix to "ge_" and labelBack to "Zurück". After the switch, it
	 * always asks both screens to refresh, whichever branch ran.
	 */
	public static void applyLanguage(){
		switch(languageIndex){
			/* -------------- Russian Language -----------------------------*/
			case 0 :
				// Case 0 restores exactly the initial field values. Calling it again after another
				// language was active returns everything to the starting text.
				languagePrefix = "en_";

				labelCamera = "Камера";
				labelPleaseWait = "Пожалуйста ждите...";
				labelBack = "Назад";
				labelSave = "Сохранить";
				labelCancel = "Отмена";
				labelYes = "Да";
				labelNo = "Нет";
				labelSend = "Послать";
				labelExit = "Выход";
				labelMenu = "Меню";
				labelSelect = "Выбор";
				labelLoadAddress = "Загрузить адрес";
				labelNewAddress = "Новый адрес";
				labelDeleteAddress = "Удалить адрес";
				labelLoadSaveAddress = "Загрузить/Сохранить адрес";
				labelLoad = "Загрузить";
				labelDeleteAll = "Удалить все";
				labelDelete = "Удалить";
				labelFreeSpace = "Свободное место";

				promptNewEmailAddress = "Введите новый емеил-адрес";
				titleWarning = "Внимание!";
				msgOutOfMemory = "Недостаточно памяти! Пожалуйста удалите что-нибудь!";
				
				labelLoadPhotos = "Загрузить фильм";
				labelSavePhotos = "Сохранить фильм";
				labelDeletePhotos = "Удалить фильм";
				labelLoadSavePicture = "Загрузить/Сохранить Картинку";
				labelLoadSavePictureAlt = "Загрузить/Сохранить картинку";
				promptSavePhoto = "Сохранить это изображение?";
				msgShootPhotoFirst = "Пожалуйста расстреляйте изображение сначала.";
				msgMakePhotoFirst = "Пожалуйста создайте фото сначала.";
				labelSendEmail = "Послать емайл";
				promptSendGreeting = "Вы хотите послать приветствие с фактической фотографией?";
				msgCancelNotice = "(Пожалуйста отмените: Посылка емаила будут стоить вам трафика у оператора)";
				labelUploadSize = "Загрузить размер";

				labelFrom = "Из:";
				labelTo = "К:";
				labelGreetingMessage = "Приветствие-сообщение";
				msgEnterEmail = "Пожалуйста введите ваш е-майл";
				labelEmailStatus = "Статус Е-майл";
				msgInvalidEmail = "Недействительный э-меил адрес.";
				labelMessage = "Сообщение";
				msgSettingsSaved = "Ваши настройки были сохранены.";
				labelEmail = "Э-меил";
				labelAddressBook = "Адресная книга";
				labelOptions = "Опции";
				labelTitleImage = "Титулскрин";
				labelHelp = "Помощь";
				labelAbout = "О программе";
				labelLanguage = "Язык";
				labelStatusLoading = "Статус загружается:";
				msgCameraSettings = "Здесь вы можете изменить настройки камеры.";
				promptChooseResolution = "Выбрать решение:";
				promptChoosePrint = "Выбрать изображение напечатать:";
				noteLanguageNotAccepted = "NOTE: This phone has not accepted some selected options you have choosen before.";
				msgSettingsShown = "Показаны действительные настройки.";

			break;
			
			
			/* -------------- German Language -----------------------------*/
			case 1 :
				// Index 1, which commandAction assigns when the second list entry is chosen.
				languagePrefix = "ge_";

				labelCamera = "Kamera";
				labelPleaseWait = "Bitte warten...";
				labelBack = "Zurück";
				labelSave = "Speichern";
				labelCancel = "Abbruch";
				labelYes = "Ja";
				labelNo = "Nein";
				labelSend = "Senden";
				labelExit = "Verlassen";
				labelMenu = "Menü";
				labelSelect = "Wählen";
				labelLoadAddress = "Adresse laden";
				labelNewAddress = "Neue Adresse";
				labelDeleteAddress = "Adresse löschen";
				labelLoadSaveAddress = "Laden/Speichern Adresse";
				labelLoad = "Laden";
				labelDeleteAll = "Alles Löschen";
				labelDelete = "Löschen";
				labelFreeSpace = "Speicherplatz";

				promptNewEmailAddress = "Neue E-Mail Adresse eingeben";
				titleWarning = "Warnung!";
				msgOutOfMemory = "Nicht genug Speicherplatz. Bitte Einträge löschen!";
				
				labelLoadPhotos = "Fotos laden";
				labelSavePhotos = "Fotos speichern";
				labelDeletePhotos = "Fotos löschen";
				labelLoadSavePicture = "Laden/Speichern Fotos";
				labelLoadSavePictureAlt = "Laden/Speichern Fotos";
				promptSavePhoto = "Aktuelles Foto speichern?";
				msgShootPhotoFirst = "Bitte zuerst Foto machen.";
				msgMakePhotoFirst = "Bitte zuerst Foto machen.";
				labelSendEmail = "E-Mail senden";
				promptSendGreeting = "Grußkarte mit aktuellem Foto senden?";
				msgCancelNotice = "(Achtung: E-Mails verursachen Traffic-Kosten bei Ihrem Provider.)";
				labelUploadSize = "Upload Größe";

				labelFrom = "Von:";
				labelTo = "An:";
				labelGreetingMessage = "Grußnachricht:";
				msgEnterEmail = "E-Mail eintragen";
				labelEmailStatus = "Статус Е-майл";
				msgInvalidEmail = "Keine gültige E-Mail Adresse.";
				labelMessage = "Hinweis";
				msgSettingsSaved = "Einstellungen wurden gespeichert.";
				labelEmail = "Э-меил";
				labelAddressBook = "Adressbuch";
				labelOptions = "Optionen";
				labelTitleImage = "Titelbild";
				labelHelp = "Hilfe";
				labelAbout = "Über";
				labelLanguage = "Sprache";
				labelStatusLoading = "Статус загружается:";
				msgCameraSettings = "Die Kamera-Einstellungen können hier geändert werden.";
				promptChooseResolution = "Auflösung wählen:";
				promptChoosePrint = "Bild-Format wählen:";
				noteLanguageNotAccepted = "Hinweis: Einige Einstellungen wurden vom Handy nicht akzeptiert.";
				msgSettingsShown = "Die gezeigten Einstellungen zeigen gültige Einstellungen.";

			break;
			
			
			
			/* -------------- French Language -----------------------------*/
			case 2:	
				// Index 2, which comes from the third list entry.
				languagePrefix = "fr_";

				labelCamera = "Камера";
				labelPleaseWait = "Пожалуйста ждите...";
				labelBack = "Назад";
				labelSave = "Сохранить";
				labelCancel = "Отмена";
				labelYes = "Да";
				labelNo = "Нет";
				labelSend = "Послать";
				labelExit = "Выход";
				labelMenu = "Меню";
				labelSelect = "Выбор";
				labelLoadAddress = "Загрузить адрес";
				labelNewAddress = "Новый адрес";
				labelDeleteAddress = "Удалить адрес";
				labelLoadSaveAddress = "Загрузить/Сохранить адрес";
				labelLoad = "Загрузить";
				labelDeleteAll = "Удалить все";
				labelDelete = "Удалить";
				labelFreeSpace = "Свободное место";

				promptNewEmailAddress = "Введите новый емеил-адрес";
				titleWarning = "Внимание!";
				msgOutOfMemory = "Недостаточно памяти! Пожалуйста удалите что-нибудь!";
				
				labelLoadPhotos = "Загрузить фильм";
				labelSavePhotos = "Сохранить фильм";
				labelDeletePhotos = "Удалить фильм";
				labelLoadSavePicture = "Загрузить/Сохранить Картинку";
				labelLoadSavePictureAlt = "Загрузить/Сохранить картинку";
				promptSavePhoto = "Сохранить это изображение?";
				msgShootPhotoFirst = "Пожалуйста расстреляйте изображение сначала.";
				msgMakePhotoFirst = "Пожалуйста создайте фото сначала.";
				labelSendEmail = "Послать емайл";
				promptSendGreeting = "Вы хотите послать приветствие с фактической фотографией?";
				msgCancelNotice = "(Пожалуйста отмените: Посылка емаила будут стоить вам трафика у оператора)";
				labelUploadSize = "Загрузить размер";

				labelFrom = "Из:";
				labelTo = "К:";
				labelGreetingMessage = "Приветствие-сообщение";
				msgEnterEmail = "Пожалуйста введите ваш е-майл";
				labelEmailStatus = "Статус Е-майл";
				msgInvalidEmail = "Недействительный э-меил адрес.";
				labelMessage = "Сообщение";
				msgSettingsSaved = "Ваши настройки были сохранены.";
				labelEmail = "Э-меил";
				labelAddressBook = "Адресная книга";
				labelOptions = "Опции";
				labelTitleImage = "Титулскрин";
				labelHelp = "Помощь";
				labelAbout = "О программе";
				labelLanguage = "Язык";
				labelStatusLoading = "Статус загружается:";
				msgCameraSettings = "Здесь вы можете изменить настройки камеры.";
				promptChooseResolution = "Выбрать решение:";
				promptChoosePrint = "Выбрать изображение напечатать:";
				noteLanguageNotAccepted = "NOTE: This phone has not accepted some selected options you have choosen before.";
				msgSettingsShown = "Показаны действительные настройки.";

			break;
			
			
			
			/* -------------- Italian Language -----------------------------*/
			case 3 :
				// Index 3, which comes from the fourth list entry.
				languagePrefix = "it_";

				labelCamera = "Камера";
				labelPleaseWait = "Пожалуйста ждите...";
				labelBack = "Назад";
				labelSave = "Сохранить";
				labelCancel = "Отмена";
				labelYes = "Да";
				labelNo = "Нет";
				labelSend = "Послать";
				labelExit = "Выход";
				labelMenu = "Меню";
				labelSelect = "Выбор";
				labelLoadAddress = "Загрузить адрес";
				labelNewAddress = "Новый адрес";
				labelDeleteAddress = "Удалить адрес";
				labelLoadSaveAddress = "Загрузить/Сохранить адрес";
				labelLoad = "Загрузить";
				labelDeleteAll = "Удалить все";
				labelDelete = "Удалить";
				labelFreeSpace = "Свободное место";

				promptNewEmailAddress = "Введите новый емеил-адрес";
				titleWarning = "Внимание!";
				msgOutOfMemory = "Недостаточно памяти! Пожалуйста удалите что-нибудь!";
				
				labelLoadPhotos = "Загрузить фильм";
				labelSavePhotos = "Сохранить фильм";
				labelDeletePhotos = "Удалить фильм";
				labelLoadSavePicture = "Загрузить/Сохранить Картинку";
				labelLoadSavePictureAlt = "Загрузить/Сохранить картинку";
				promptSavePhoto = "Сохранить это изображение?";
				msgShootPhotoFirst = "Пожалуйста расстреляйте изображение сначала.";
				msgMakePhotoFirst = "Пожалуйста создайте фото сначала.";
				labelSendEmail = "Послать емайл";
				promptSendGreeting = "Вы хотите послать приветствие с фактической фотографией?";
				msgCancelNotice = "(Пожалуйста отмените: Посылка емаила будут стоить вам трафика у оператора)";
				labelUploadSize = "Загрузить размер";

				labelFrom = "Из:";
				labelTo = "К:";
				labelGreetingMessage = "Приветствие-сообщение";
				msgEnterEmail = "Пожалуйста введите ваш е-майл";
				labelEmailStatus = "Статус Е-майл";
				msgInvalidEmail = "Недействительный э-меил адрес.";
				labelMessage = "Сообщение";
				msgSettingsSaved = "Ваши настройки были сохранены.";
				labelEmail = "Э-меил";
				labelAddressBook = "Адресная книга";
				labelOptions = "Опции";
				labelTitleImage = "Титулскрин";
				labelHelp = "Помощь";
				labelAbout = "О программе";
				labelLanguage = "Язык";
				labelStatusLoading = "Статус загружается:";
				msgCameraSettings = "Здесь вы можете изменить настройки камеры.";
				promptChooseResolution = "Выбрать решение:";
				promptChoosePrint = "Выбрать изображение напечатать:";
				noteLanguageNotAccepted = "NOTE: This phone has not accepted some selected options you have choosen before.";
				msgSettingsShown = "Показаны действительные настройки.";

			break;
			
			
			/* -------------- Spanish Language -----------------------------*/
			case 4 :
				// Index 4, which comes from the fifth list entry.
				languagePrefix = "sp_";

				labelCamera = "Камера";
				labelPleaseWait = "Пожалуйста ждите...";
				labelBack = "Назад";
				labelSave = "Сохранить";
				labelCancel = "Отмена";
				labelYes = "Да";
				labelNo = "Нет";
				labelSend = "Послать";
				labelExit = "Выход";
				labelMenu = "Меню";
				labelSelect = "Выбор";
				labelLoadAddress = "Загрузить адрес";
				labelNewAddress = "Новый адрес";
				labelDeleteAddress = "Удалить адрес";
				labelLoadSaveAddress = "Загрузить/Сохранить адрес";
				labelLoad = "Загрузить";
				labelDeleteAll = "Удалить все";
				labelDelete = "Удалить";
				labelFreeSpace = "Свободное место";

				promptNewEmailAddress = "Введите новый емеил-адрес";
				titleWarning = "Внимание!";
				msgOutOfMemory = "Недостаточно памяти! Пожалуйста удалите что-нибудь!";
				
				labelLoadPhotos = "Загрузить фильм";
				labelSavePhotos = "Сохранить фильм";
				labelDeletePhotos = "Удалить фильм";
				labelLoadSavePicture = "Загрузить/Сохранить Картинку";
				labelLoadSavePictureAlt = "Загрузить/Сохранить картинку";
				promptSavePhoto = "Сохранить это изображение?";
				msgShootPhotoFirst = "Пожалуйста расстреляйте изображение сначала.";
				msgMakePhotoFirst = "Пожалуйста создайте фото сначала.";
				labelSendEmail = "Послать емайл";
				promptSendGreeting = "Вы хотите послать приветствие с фактической фотографией?";
				msgCancelNotice = "(Пожалуйста отмените: Посылка емаила будут стоить вам трафика у оператора)";
				labelUploadSize = "Загрузить размер";

				labelFrom = "Из:";
				labelTo = "К:";
				labelGreetingMessage = "Приветствие-сообщение";
				msgEnterEmail = "Пожалуйста введите ваш е-майл";
				labelEmailStatus = "Статус Е-майл";
				msgInvalidEmail = "Недействительный э-меил адрес.";
				labelMessage = "Сообщение";
				msgSettingsSaved = "Ваши настройки были сохранены.";
				labelEmail = "Э-меил";
				labelAddressBook = "Адресная книга";
				labelOptions = "Опции";
				labelTitleImage = "Титулскрин";
				labelHelp = "Помощь";
				labelAbout = "О программе";
				labelLanguage = "Язык";
				labelStatusLoading = "Статус загружается:";
				msgCameraSettings = "Здесь вы можете изменить настройки камеры.";
				promptChooseResolution = "Выбрать решение:";
				promptChoosePrint = "Выбрать изображение напечатать:";
				noteLanguageNotAccepted = "NOTE: This phone has not accepted some selected options you have choosen before.";
				msgSettingsShown = "Показаны действительные настройки.";

			break;
			
			
			
			/* -------------- Greek Language -----------------------------*/
			case 5	:
				// Index 5, the last list entry and the highest index that commandAction assigns.
				languagePrefix = "gr_";

				labelCamera = "Камера";
				labelPleaseWait = "Пожалуйста ждите...";
				labelBack = "Назад";
				labelSave = "Сохранить";
				labelCancel = "Отмена";
				labelYes = "Да";
				labelNo = "Нет";
				labelSend = "Послать";
				labelExit = "Выход";
				labelMenu = "Меню";
				labelSelect = "Выбор";
				labelLoadAddress = "Загрузить адрес";
				labelNewAddress = "Новый адрес";
				labelDeleteAddress = "Удалить адрес";
				labelLoadSaveAddress = "Загрузить/Сохранить адрес";
				labelLoad = "Загрузить";
				labelDeleteAll = "Удалить все";
				labelDelete = "Удалить";
				labelFreeSpace = "Свободное место";

				promptNewEmailAddress = "Введите новый емеил-адрес";
				titleWarning = "Внимание!";
				msgOutOfMemory = "Недостаточно памяти! Пожалуйста удалите что-нибудь!";
				
				labelLoadPhotos = "Загрузить фильм";
				labelSavePhotos = "Сохранить фильм";
				labelDeletePhotos = "Удалить фильм";
				labelLoadSavePicture = "Загрузить/Сохранить Картинку";
				labelLoadSavePictureAlt = "Загрузить/Сохранить картинку";
				promptSavePhoto = "Сохранить это изображение?";
				msgShootPhotoFirst = "Пожалуйста расстреляйте изображение сначала.";
				msgMakePhotoFirst = "Пожалуйста создайте фото сначала.";
				labelSendEmail = "Послать емайл";
				promptSendGreeting = "Вы хотите послать приветствие с фактической фотографией?";
				msgCancelNotice = "(Пожалуйста отмените: Посылка емаила будут стоить вам трафика у оператора)";
				labelUploadSize = "Загрузить размер";

				labelFrom = "Из:";
				labelTo = "К:";
				labelGreetingMessage = "Приветствие-сообщение";
				msgEnterEmail = "Пожалуйста введите ваш е-майл";
				labelEmailStatus = "Статус Е-майл";
				msgInvalidEmail = "Недействительный э-меил адрес.";
				labelMessage = "Сообщение";
				msgSettingsSaved = "Ваши настройки были сохранены.";
				labelEmail = "Э-меил";
				labelAddressBook = "Адресная книга";
				labelOptions = "Опции";
				labelTitleImage = "Титулскрин";
				labelHelp = "Помощь";
				labelAbout = "О программе";
				labelLanguage = "Язык";
				labelStatusLoading = "Статус загружается:";
				msgCameraSettings = "Здесь вы можете изменить настройки камеры.";
				promptChooseResolution = "Выбрать решение:";
				promptChoosePrint = "Выбрать изображение напечатать:";
				noteLanguageNotAccepted = "NOTE: This phone has not accepted some selected options you have choosen before.";
				msgSettingsShown = "Показаны действительные настройки.";

			break;

			
			// Any other index, for example -1 or 6, assigns nothing, so the previous language's
			// text stays in place. The refresh calls below still run.
			default:
			break;
		}
		// These calls run after all assignments, so anything these screens read from the static
		// fields during the calls sees the new language. Main.homeScreen and Main.optionsScreen
		// are dereferenced here, so a null screen would throw a NullPointerException.
		Main.homeScreen.refreshLabels();
		Main.optionsScreen.refreshLabels();
	}
	
	
	
	/////////////////////////////// BEGIN INITIALIZATIONS ///////////////////////////////	
	
	// Initialization
	public LanguageSelectScreen(){
		// Registration is skipped entirely when Main.languageScreenDisabled is true. In that case
		// this object receives no commands from that screen.
		if( !Main.languageScreenDisabled ) { 
			Main.languageScreen.setCommandListener( this );
		}
	}
	// Command Action
	public void commandAction( Command c, Displayable s ){
		// Calls notifyDestroyed and does not return. No later branch matches exitCommand, so
		// execution goes on only to the final clearFlags.
		if( c == exitCommand ) {
			Main.midlet.notifyDestroyed();
		}
		// An IMPLICIT List sends List.SELECT_COMMAND when an item is activated. The explicit
		// selectCommand soft key is handled the same way here.
		if( (c == List.SELECT_COMMAND) || (c == selectCommand) ) {
			// Entries are compared by their text rather than by position. Choosing "Испанский"
			// therefore sets index 4 because its string equals langSpanish, not because it is the
			// fifth entry.
			int selectedIndex = languageList.getSelectedIndex();
			String selectedString = languageList.getString( selectedIndex );
			
			// Each branch follows the same order. It clears the flags and sets the index, then
			// saves before applyLanguage, so the stored index equals the index being applied.
			// saveLanguage catches its own exceptions, so the language still changes on screen
			// when storage fails.
			if( selectedString.equals( langRussian ) ) {
				clearFlags();
				languageIndex = 0;
				saveLanguage();
				applyLanguage();
				// Main.homeScreen is shown only after applyLanguage has asked it to refresh, so it
				// appears with the new text.
				Main.homeScreen.show();
			}
			if( selectedString.equals( langGerman ) ) {
				clearFlags();
				languageIndex = 1;
				saveLanguage();
				applyLanguage();
				Main.homeScreen.show();
			}
			if( selectedString.equals( langFrench ) ) {
				clearFlags();
				languageIndex = 2;
				saveLanguage();
				applyLanguage();
				Main.homeScreen.show();
			}
			if( selectedString.equals( langItalian ) ) {
				clearFlags();
				languageIndex = 3;
				saveLanguage();
				applyLanguage();
				Main.homeScreen.show();
			}
			if( selectedString.equals( langSpanish ) ) {
				clearFlags();
				languageIndex = 4;
				saveLanguage();
				applyLanguage();
				Main.homeScreen.show();
			}
			if( selectedString.equals( langGreek ) ){
				clearFlags();
				languageIndex = 5;
				saveLanguage();
				applyLanguage();
				Main.homeScreen.show();
			}
		}
		// Runs for every command, including after a language was chosen and the home screen shown.
		// When commandAction returns, all five Main flags are false.
		clearFlags();
	}
	
	/**
	 * Each call builds a new List and replaces the static field. The list that commandAction reads
	 * is always the one built most recently.
	 */
	public void createLanguageList() {
		// An IMPLICIT list with the six names from languageNames and a null image array, so
		// entries show text only. The title is fixed text.
		languageList = new List( "Выберете язык", List.IMPLICIT, languageNames, null );
		// Both commands are added to the list itself, and commandAction compares them by
		// reference.
		languageList.addCommand( selectCommand );
		languageList.addCommand( exitCommand );
	}
	
	// Save language selection to RMS Recordstore
	public static void saveLanguage(){
		// Any exception from open, write or close ends up in the catch below. Failures are only
		// printed, and the caller cannot tell whether the save worked.
		try{
			recordStore = RecordStore.openRecordStore( recordStoreName, true );
			try{
				// The bytes come from ByteUtil.intToBytes, and their length is taken from the
				// array. The record therefore holds exactly what that method returns.
				byte[] languageBytes = ByteUtil.intToBytes( languageIndex );
				// RMS record IDs start at 1, so this writes the first record of the store; a new store
				// has no record 1 yet, so the first save adds it.
				if( recordStore.getNumRecords() == 0 ) {
					recordStore.addRecord( languageBytes, 0, languageBytes.length );
				} else {
					// When the store already has records, record 1 is overwritten in place. This
					// method adds a record only to an empty store, so repeated saves never grow
					// the store.
					recordStore.setRecord( 1, languageBytes, 0, languageBytes.length );
				}
			}
			finally {
				// Closed on a failed write too, so no save leaves the store open.
				recordStore.closeRecordStore();
			}
			// This is reached only when the try block finished without throwing, which includes a
			// successful close.
			languageSaved = true;
		}
		catch (Exception e) {
			// Every checked RMS exception, and any runtime exception, is reduced to a console
			// line, so the application keeps running.
			System.out.println( "RMSError: " + e.toString() );
		}
	}
	
	/**
	 * Sets the five Main activity flags to false. commandAction calls it before changing the
	 * language and again at the end of every command.
	 */
	public void clearFlags(){
		Main.cameraActive = false;
		Main.optionsActive = false;
		Main.addressBookActive = false;
		Main.helpActive = false;
		Main.aboutActive = false;
	}

}
