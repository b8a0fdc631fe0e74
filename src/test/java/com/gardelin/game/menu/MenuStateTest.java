package com.gardelin.game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.gardelin.game.menu.MainMenuScreenTest.*;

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
	public void newGameConfirmedStartsTheLevelWithHudLeftSoftPausesAndAnItemShowsItsPopup() throws Exception {
		MainMenuScreen m = menu();
		press( FIRE, m, "state", 7 );
		press( LEFT, m, "confirmChoice", 1 );
		Player2.instance.pathing2.health = 0; // as after the title dragon's fire
		press( FIRE, m, "state", 6 );
		assertEquals( Player2.instance.pathing2.maxHealth, Player2.instance.pathing2.health );
		assertFalse( RecordCache.exists( MainMidlet.gameName() ) );
		Emulator.waitFor( () -> top() instanceof MenuState && GameScreen.instance2.phase == 7, 30000 );
		MenuState hud = (MenuState) top();
		assertEquals( Player2.instance.pathing2.health, get( hud, "health" ) );
		assertEquals( Player2.instance.pathing2.energy, get( hud, "energy" ) );
		key( LEFT_SOFT );
		Emulator.waitFor( () -> GameScreen.instance2.phase == 8, 5000 );
		key( LEFT_SOFT );
		Emulator.waitFor( () -> GameScreen.instance2.phase == 7, 5000 );
		Emulator.waitFor( () -> item() != null, 10000 );
		item().resolveHit( Player2.instance );
		Emulator.waitFor( () -> get( hud, "popupFrames" ) > 0, 5000 );
	}

	static ItemPickup item() {
		Vector actors = GameScreen.instance2.sprites.actors;
		for( int i = 0; i < actors.size(); i++ ) {
			if( actors.elementAt( i ) instanceof ItemPickup ) return (ItemPickup) actors.elementAt( i );
		}
		return null;
	}
}
