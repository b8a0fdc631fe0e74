/*
 * Checks the script actions that drive the message pager and key events, and the dragon cutscene
 * run from its script. The pager test scrolls a one-line TextPager by hand and reads its private
 * firstLine by reflection. The key test builds a KeyEventAction from a one-element XML event and
 * ticks it against Engine.releasedKeys. The cutscene test pages through the messages with OK and
 * follows the game back to the title menu and into Continue.
 */
package com.gardelin.script.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.kxml2.io.KXmlParser;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Engine;
import com.gardelin.game.Player2;
import com.gardelin.game.menu.MainMenuScreen;
import com.gardelin.game.menu.MenuState;
import com.gardelin.layout.Scene;
import com.gardelin.layout.TextPager;
import com.gardelin.layout.WindowStack;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class DragonCutsceneTest {

	/**
	 * The same key code that MainMenuScreenTest names FIRE.
	 */
	private static final int OK = -5;

	private static Scene top() {
		return (Scene) WindowStack.peek();
	}

	private static int menuState() {
		try {
			Field f = MainMenuScreen.class.getDeclaredField( "state" );
			f.setAccessible( true );
			// The menu's state field is read with getByte, so it is declared as a byte.
			return f.getByte( top() );
		} catch( Exception e ) {
			throw new RuntimeException( e );
		}
	}

	private static int firstLine( TextPager pager ) {
		try {
			Field f = TextPager.class.getDeclaredField( "firstLine" );
			f.setAccessible( true );
			return f.getInt( pager );
		} catch( Exception e ) {
			throw new RuntimeException( e );
		}
	}

	private static KeyEventAction releasedEvent( String key ) throws Exception {
		KXmlParser p = new KXmlParser();
		// nextTag moves the parser onto the event's start tag before KeyEventAction is built from
		// it.
		p.setInput( new StringReader( "<event sid=\"1\" type=\"released\" key=\"" + key + "\"/>" ) );
		p.nextTag();
		return new KeyEventAction( p );
	}

	@After
	public void stopGame() {
		// The released-key test starts no emulator, so Engine.instance can still be null.
		if( Engine.instance != null ) {
			Engine.instance.stopTimer();
		}
	}

	@Test
	public void messagePagerWaitsItsDelayBeforeEveryLineAndAgainForANewText() throws Exception {
		Emulator.start( MainMidlet.class ); // the device's fonts measure the text
		final TextPager pager = new TextPager();
		final MessageAction message = new MessageAction( new KXmlParser() );
		pager.setListener( message );
		pager.setBounds( 220, 16, 16, 17, false, 10, 250 ); // one line showing
		pager.setText( "one\ntwo\nthree" );
		pager.scrollable = true;
		TextPager.scrollSpeed = 16; // a line a step
		pager.setDelays( 1000, 1000 );
		// Each call scrolls once, and with a 1000 ms delay before each line, firstLine reaches 1
		// only after that delay.
		Emulator.waitFor( () -> { pager.scroll(); return firstLine( pager ) == 1; }, 10000 );
		for( int i = 0; i < 5; i++ ) {
			pager.scroll();
		}
		assertEquals( 1, firstLine( pager ) ); // the second line waits too
		// The message's updateFlags turning to 1 marks the end of the text.
		Emulator.waitFor( () -> { pager.scroll(); return message.updateFlags == 1; }, 10000 );

		// Setting 4 first shows whether the new text's end changes the flags before its own delay
		// has passed.
		message.updateFlags = 4;
		pager.setText( "four" );
		assertFalse( pager.done );
		for( int i = 0; i < 5; i++ ) {
			pager.scroll();
		}
		assertEquals( 4, message.updateFlags ); // the new text's end pauses too
	}

	@Test
	public void releasedEventFiresWhenItsKeyIsAmongTheKeysReleased() throws Exception {
		new WindowStack();
		WindowStack.push( new Scene() ); // no message showing
		Engine.releasedKeys = 128; // OK released
		// tick returns 2 both for "any" and for "ok" when OK is one of several keys released in
		// the same frame.
		assertEquals( 2, releasedEvent( "any" ).tick() );
		Engine.releasedKeys = 128 | 32; // OK and left released in one frame
		assertEquals( 2, releasedEvent( "ok" ).tick() );
	}

	@Test
	public void dragonCutsceneTurnsInputOffPagesItsMessagesWithOkEndsPausedAndFireReturnsToTheTitle() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != null && GameScreen.instance.phase == 7, 20000 );
		final GameScreen game = GameScreen.instance;
		game.phase = 18; // the title menu's New game
		Emulator.waitFor( () -> game.phase == 7 && WindowStack.peek() instanceof MenuState, 20000 );

		ScriptManager.startScript( "/cutscene/dragon.xml" ); // as the dragon's death does
		// active false is the input turned off while the scene is busy with its messages.
		Emulator.waitFor( () -> !game.active && top().isBusy(), 5000 );
		final TextPager first = top().pager;
		Emulator.key( OK );
		// A different pager object shows that OK moved on to the next message.
		Emulator.waitFor( () -> top().pager != null && top().pager != first, 5000 );
		assertFalse( game.active );
		Thread.sleep( 100 ); // two ticks apart, or the engine sees one held key
		Emulator.key( OK );
		Emulator.waitFor( () -> game.active && game.phase == 8, 5000 ); // input back, then endGame pauses
		assertFalse( top().isBusy() );
		// The paused menu opens with entry 7 selected.
		assertEquals( 7, MenuState.instance.selectedIndex );

		Thread.sleep( 100 );
		Emulator.key( OK ); // entry 7: back to the main menu
		Emulator.waitFor( () -> top() instanceof MainMenuScreen && menuState() == 0 && game.phase == 7, 20000 );
		game.phase = 18; // the title menu's Continue
		Emulator.waitFor( () -> game.phase == 7 && WindowStack.peek() instanceof MenuState
			&& "s0".equals( game.currentLevel.startTile.name ), 20000 );
		// Continue after the cutscene must not leave the hero in mini-game mode.
		assertFalse( Player2.instance.isMiniGame );
	}
}
