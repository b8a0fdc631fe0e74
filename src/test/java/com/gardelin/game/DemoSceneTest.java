/*
 * Drives GameScreen by writing its phase field rather than pressing keys. The first test checks
 * that the demo tile loads as a mini game and that Continue brings back the saved tile s1 with the
 * demo tile gone from the level. The second test leaves the hero's record in level one's save
 * holding only its name, then checks that Continue still reaches s0 with SceneLoader idle.
 */
package com.gardelin.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Engine;
import com.gardelin.game.menu.MainMenuScreen;
import com.gardelin.layout.WindowStack;
import com.gardelin.rms.RecordCache;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.ObjectNode;
import com.gardelin.scene.SceneLoader;

import emu.Emulator;

public class DemoSceneTest {

	private static String tile() {
		return GameScreen.instance.currentLevel.startTile.name;
	}

	@After
	public void stopGame() {
		// Engine.instance is static, so its timer is stopped after each test before the next one
		// starts a fresh emulator.
		Engine.instance.stopTimer();
	}

	@Test
	public void demoSwitchLoadsTheDemoTileThenReturnsToTheMainGame() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != null && GameScreen.instance.phase == 7, 20000 );
		final GameScreen game = GameScreen.instance;
		game.phase = 18; // the title menu's New game
		Emulator.waitFor( () -> game.phase == 7 && "s0".equals( tile() ), 20000 );
		assertNull( game.currentLevel.findTile( "demo" ) );
		// Sets the level-map sprite whose node is tile s1 as the loader, so that phase 2 carries
		// the hero through that portal.
		for( int i = 0; i < game.levelMap.sprites.size(); i++ ) {
			ObjectNode portal = (ObjectNode) game.levelMap.sprites.elementAt( i );
			if( portal.node != null && "s1".equals( portal.node.name ) ) {
				game.loader = portal;
			}
		}
		game.phase = 2; // through the portal to s1, whose turrets then queue walkers not yet shown
		// Waiting for playTime above 500 gives the turrets of s1 time to queue their walkers
		// before the demo switch.
		Emulator.waitFor( () -> game.phase == 7 && "s1".equals( tile() ) && game.playTime > 500, 20000 );

		game.phase = 19;
		Emulator.waitFor( () -> game.phase == 7 && "demo".equals( tile() ), 20000 );
		assertTrue( Player2.instance.isMiniGame );
		assertTrue( WindowStack.peek() instanceof MainMenuScreen );

		game.phase = 18; // the menu's Continue, onto the saved tile
		Emulator.waitFor( () -> game.phase == 7 && "s1".equals( tile() ), 20000 );
		assertFalse( Player2.instance.isMiniGame );
		assertNull( game.currentLevel.findTile( "demo" ) );
		// Dropping the demo tile must leave no null slot behind in the level's tile list.
		assertFalse( game.currentLevel.tiles.contains( null ) );
	}

	@Test
	public void continueWithAnUnreadableHeroRecordLeavesTheLevelMapIdle() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != null && GameScreen.instance.phase == 7, 20000 );
		final GameScreen game = GameScreen.instance;
		RecordCache store = new RecordCache( "one" ); // the save of level "one"
		store.getEntry( Player2.instance.nodeName ); // the hero's record, its name only: reading it ends early
		store.release();
		game.phase = 18; // the title menu's Continue
		Emulator.waitFor( () -> game.phase == 7 && "s0".equals( tile() ), 20000 );
		assertFalse( SceneLoader.loading );
	}
}
