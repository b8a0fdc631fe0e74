/*
 * Runs the checkpoint flow in the emulated game. A new game starts through Play, and the hero
 * walks north until the archive_one and archive_mgame records exist, then east into tile s1. There
 * dieAt lets the enemies kill him twice. After the first death, the continue choice must revive
 * him where he fell at full health. After the second, retry must reload tile s0 and place him back
 * at the checkpoint.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.game.menu.MenuState;
import com.gardelin.layout.WindowStack;
import com.gardelin.rms.RecordCache;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class CheckpointTest {
	/** Lets the enemies beat the hero, down to the end of the death clip. */
	static void dieAt( Player2 p ) throws Exception {
		// With one health point left, the next enemy hit ends the level, so the wait below lasts
		// only until an enemy strikes.
		p.stats.health = 1;
		Emulator.waitFor( () -> p.levelDone, 30000 );
		assertTrue( WindowStack.peek() instanceof MenuState ); // the in-game window offers the choice
	}

	@Test
	public void touchingTheDirectorSavesTheArchiveAfterDeathContinueRevivesOnTheSpotAndRetryReturnsThere() throws Exception {
		Player2 p = Play.newGame();
		Play.hold( Play.UP, 7000 );
		Emulator.waitFor( () -> RecordCache.exists( "archive_one" ), 5000 );
		assertTrue( RecordCache.exists( "archive_mgame" ) );
		Emulator.waitFor( () -> p.actionState == 2, 3000 );

		Play.display().keyPressed( Play.DOWN ); // back to the middle row, then east through the portal
		Emulator.waitFor( () -> p.position[2] > -10, 10000 );
		Play.display().keyReleased( Play.DOWN );
		Play.hold( Play.RIGHT, 6000 );
		Emulator.waitFor( () -> "s1".equals( GameScreen.instance.currentLevel.startTile.name ), 5000 );

		dieAt( p );
		float x = p.position[0], z = p.position[2];
		Play.hold( Play.RIGHT, 80 ); // continue
		// The sleep keeps the two presses apart, since a key seen in two frames in a row counts as
		// one press.
		Thread.sleep( 80 );
		Play.hold( Play.FIRE, 80 );
		Emulator.waitFor( () -> !p.levelDone, 5000 );
		assertEquals( p.stats.maxHealth, p.stats.health );
		assertEquals( x, p.position[0], 5 );
		assertEquals( z, p.position[2], 5 );

		dieAt( p );
		Play.hold( Play.LEFT, 80 ); // retry
		Thread.sleep( 80 );
		Play.hold( Play.FIRE, 80 );
		Emulator.waitFor( () -> !p.levelDone && GameScreen.instance.phase == 7, 10000 );
		assertEquals( "s0", GameScreen.instance.currentLevel.startTile.name );
		assertEquals( -120, p.position[2], 5 ); // the checkpoint's place
		assertEquals( 0, p.position[0], 5 );
		assertEquals( p.stats.maxHealth, p.stats.health );
		assertFalse( p.actionState == 32 );
	}
}
