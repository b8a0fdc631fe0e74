/*
 * Starts a new game from the title menu through its confirm step, then checks the HUD window.
 * Stats must be full even though health was zeroed first. Time spent paused with the left soft key
 * must not count as play time. Hitting an item must show a popup.
 */
package com.gardelin.game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.gardelin.game.menu.MainMenuScreenTest.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import com.gardelin.app.MainMidlet;
import com.gardelin.game.ItemPickup;
import com.gardelin.game.Player2;
import com.gardelin.rms.RecordCache;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class MenuStateTest {
	@Test
	public void newGameStartsTheLevelWithFullStatsAndHudLeftSoftPausesTheClockAndAnItemShowsItsPopup() throws Exception {
		MainMenuScreen m = menu();
		press( FIRE, m, "state", 7 );
		press( LEFT, m, "confirmChoice", 1 );
		// Health is zeroed before confirming, so the full health checked below can only come from
		// the new game's reset.
		Player2.instance.stats.health = 0; // as after the title dragon's fire
		press( FIRE, m, "state", 6 );
		assertFalse( RecordCache.exists( MainMidlet.gameName() ) );
		Emulator.waitFor( () -> top() instanceof MenuState && GameScreen.instance.phase == 7, 30000 );
		assertEquals( Player2.instance.stats.maxHealth, Player2.instance.stats.health );
		assertTrue( getBoolean( Player2.instance, "bonusReady" ) ); // the axe combo is ready on s0
		MenuState hud = (MenuState) top();
		assertEquals( Player2.instance.stats.health, get( hud, "health" ) );
		assertEquals( Player2.instance.stats.energy, get( hud, "energy" ) );
		key( LEFT_SOFT );
		Emulator.waitFor( () -> GameScreen.instance.phase == 8, 5000 );
		long played = GameScreen.instance.playTime;
		Thread.sleep( 1500 );
		key( LEFT_SOFT );
		Emulator.waitFor( () -> GameScreen.instance.phase == 7 && GameScreen.instance.playTime > played, 5000 );
		// 1500 ms pass while paused, so a gain under 1000 shows the paused time was left out.
		assertTrue( GameScreen.instance.playTime - played < 1000 ); // the pause is not play time
		Emulator.waitFor( () -> item() != null, 10000 );
		item().resolveHit( Player2.instance );
		Emulator.waitFor( () -> get( hud, "popupFrames" ) > 0, 5000 );
	}

	/**
	 * Reads a private boolean field by reflection; unlike get, it passes exceptions on to the
	 * caller.
	 */
	static boolean getBoolean( Object o, String name ) throws Exception {
		Field f = o.getClass().getDeclaredField( name );
		f.setAccessible( true );
		return f.getBoolean( o );
	}

	/**
	 * Returns the first ItemPickup among the actors, or null until one exists.
	 */
	static ItemPickup item() {
		Vector actors = GameScreen.instance.sprites.actors;
		for( int i = 0; i < actors.size(); i++ ) {
			if( actors.elementAt( i ) instanceof ItemPickup ) return (ItemPickup) actors.elementAt( i );
		}
		return null;
	}
}
