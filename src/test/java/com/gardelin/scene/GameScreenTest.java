/*
 * Exercises GameScreen by setting its phase field directly. It covers continue, tile switches
 * through a chosen portal, pausing, saving and loading state, prototype sharing, level disposal
 * and a turret relaunching its walkers. Each test starts a fresh emulator and waits for a new
 * static GameScreen instance. The pause helper sets phase 8 and waits one engine tick before any
 * fields are changed.
 */
package com.gardelin.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Component;
import com.gardelin.engine.Engine;
import com.gardelin.engine.Walker;
import com.gardelin.game.Player2;
import com.gardelin.layout.Scene;
import com.gardelin.layout.WindowStack;

import emu.Emulator;

public class GameScreenTest {

	private static GameScreen startTitle() throws Exception {
		// GameScreen.instance is static, so the old value is kept in order to wait until the newly
		// started game has replaced it.
		final GameScreen before = GameScreen.instance;
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != before && GameScreen.instance.phase == 7, 15000 );
		return GameScreen.instance;
	}

	/** Pauses play and waits for a tick that has seen the pause. */
	private static void pause( GameScreen game ) throws Exception {
		game.phase = 8;
		final long tick = Engine.startTimeMillis;
		// A change in startTimeMillis means a tick has run since phase 8 was set.
		Emulator.waitFor( () -> Engine.startTimeMillis != tick, 5000 );
	}

	/** Continues into level one and pauses there; returns the portal to tile s1. */
	private static ObjectNode continueToPortal( GameScreen game ) throws Exception {
		game.phase = 18;
		Emulator.waitFor( () -> game.phase == 7 && "one".equals( game.currentLevel.nodeName ), 15000 );
		pause( game );
		for( int i = 0; i < game.levelMap.sprites.size(); i++ ) {
			ObjectNode portal = (ObjectNode) game.levelMap.sprites.elementAt( i );
			if( portal.node != null && "s1".equals( portal.node.name ) ) {
				return portal;
			}
		}
		// Null when the level map has no portal to s1.
		return null;
	}

	@Test
	public void continueReturnsTheHeroToTheTileAndStatsSavedOnTheTileSwitch() throws Exception {
		GameScreen game = startTitle();
		Scene title = (Scene) WindowStack.peek();
		game.phase = 18;
		Emulator.waitFor( () -> game.phase == 7 && "one".equals( game.currentLevel.nodeName ), 15000 );
		for( int i = 0; i < game.levelMap.sprites.size(); i++ ) {
			ObjectNode portal = (ObjectNode) game.levelMap.sprites.elementAt( i );
			if( portal.node != null && "s1".equals( portal.node.name ) ) {
				game.loader = portal;
			}
		}
		// Score 777 is saved with the stats on the tile switch, so the later value 1 must not
		// survive Continue.
		Player2.instance.stats.score = 777;
		game.phase = 2;
		Emulator.waitFor( () -> game.phase == 7 && "s1".equals( game.currentLevel.startTile.name ), 15000 );
		Player2.instance.stats.score = 1;

		// With the title scene pushed back, phase 18 acts as the title menu's Continue.
		WindowStack.push( title );
		game.phase = 18;
		Thread.sleep( 200 );
		Emulator.waitFor( () -> game.phase == 7, 15000 );
		assertEquals( "s1", game.currentLevel.startTile.name );
		assertEquals( 777, Player2.instance.stats.score );
	}

	@Test
	public void theSavedLevelIsTheOneLoadStateContinuesWith() throws Exception {
		GameScreen game = startTitle();
		game.phase = 8;
		// The new level exists only in levels, and the save and load round trip must resolve to
		// this very instance.
		Level cave = new Level( "cave", null, true, null );
		game.levels.addElement( cave );
		game.loadState( "/config/mgame.ini" );
		game.currentLevel = cave;
		game.saveState();
		game.loadState( "/config/mgame.ini" );
		assertSame( cave, game.currentLevel );
	}

	/**
	 * A Component that binds the given prototype path when it is constructed.
	 */
	static class Bound extends Component {
		Bound( String prototype ) throws IOException {
			bindPrototype( prototype );
		}
	}

	@Test
	public void aSecondNodeBindingTheSamePrototypeSharesTheFirstLoad() throws Exception {
		GameScreen game = startTitle();
		game.phase = 8;
		Bound first = new Bound( "/models/prop.sia" ), second = new Bound( "/models/prop.sia" );
		assertSame( first.prototype, second.prototype );
		// The second binding still gets one child node from the shared load.
		assertEquals( 1, second.getChildCount() );
	}

	@Test
	public void aTileSwitchWithNoStartTileYetIsSavedAndReadBack() throws Exception {
		GameScreen game = startTitle();
		game.loader = continueToPortal( game );
		// startTile is cleared before the switch to check that the save handles a missing start
		// tile. Clearing it again before loadStore shows that s1 is read back from the record.
		game.currentLevel.startTile = null;
		game.phase = 2;
		Emulator.waitFor( () -> game.phase == 7 && "s1".equals( game.currentLevel.startTile.name ), 15000 );
		pause( game );
		game.currentLevel.startTile = null;
		game.currentLevel.loadStore();
		assertEquals( "s1", game.currentLevel.startTile.name );
		assertNull( game.currentLevel.selectedTile );
	}

	@Test
	public void aDisposedLevelClearsNothing() {
		Level cave = new Level( "cave", null, true, null );
		cave.dispose();
		// Passes as long as clearDirty throws nothing after dispose.
		cave.clearDirty();
	}

	@Test
	public void aTurretRelaunchesItsWalkersPastConsumedChaserSlots() throws Exception {
		GameScreen game = startTitle();
		continueToPortal( game );
		Turret turret = null;
		for( int i = 0; i < game.levelMap.groups.size(); i++ ) {
			Turret t = (Turret) game.levelMap.groups.elementAt( i );
			// Keeps the last group that has items; every group is cast to Turret.
			if( t.items.size() > 0 ) turret = t;
		}
		Walker w = (Walker) turret.items.elementAt( 0 );
		// Sets bit 32 on the first walker and appends a null slot. notifyListener must still raise
		// spawnedCount by one and keep the turret as that walker's spawner.
		w.flagBits |= 0x100000000L;
		turret.slots.addElement( null );
		int spawned = turret.spawnedCount;
		turret.notifyListener();
		assertEquals( spawned + 1, turret.spawnedCount );
		assertSame( turret, w.spawner );
	}

	@Test
	public void playStartsWithoutALevelMap() throws Exception {
		GameScreen game = startTitle();
		pause( game );
		// With no level map and active false, phase 6 must still lead back to running play.
		game.levelMap = null;
		game.active = false;
		game.phase = 6;
		Emulator.waitFor( () -> game.phase == 7 && game.active && game.playTime > 0, 5000 );
	}
}
