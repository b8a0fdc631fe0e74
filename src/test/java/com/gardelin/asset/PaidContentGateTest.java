package com.gardelin.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Engine;
import com.gardelin.game.Player2;
import com.gardelin.rms.RecordCache;
import com.gardelin.scene.GameScreen;

import emu.Emulator;
import sms.billing.SmsBilling;

public class PaidContentGateTest {

	private static final String CONFIG = "/res_sms_charge/sms_config.sia";

	/** Starts the game and its New game; returns the game screen once s0 has played a second. */
	private static GameScreen newGame() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != null && GameScreen.instance.phase == 7, 20000 );
		final GameScreen game = GameScreen.instance;
		// The wait below then needs s0 loaded and played for over a second of playTime.
		game.phase = 18; // the title menu's New game
		Emulator.waitFor( () -> game.phase == 7 && "s0".equals( game.currentLevel.startTile.name ) && game.playTime > 1000, 20000 );
		return game;
	}

	/** Walks from just south of s0's portal to the paid tile s2 into it. */
	private static void walkIntoS2() throws InterruptedException {
		Player2.instance.setPosition( 0.0F, 0.0F, -220.0F );
		DisplayAccess display = MIDletBridge.getMIDletAccess( Emulator.midlet() ).getDisplayAccess();
		// Holds the key for one second, enough to walk from the set position into s2.
		display.keyPressed( -1 );
		Thread.sleep( 1000 );
		display.keyReleased( -1 );
	}

	@After
	public void stopGame() {
		// Resets the billing stub to unpaid and stops the timer so the next test starts from a
		// stopped, unpaid game.
		SmsBilling.setPaid( false );
		Engine.instance.stopTimer();
	}

	@Test
	public void freeTilesPlayUnpaidThePaidTilePlaysOnlyOncePaid() throws Exception {
		final GameScreen game = newGame();
		final MIDlet midlet = Emulator.midlet();

		SmsBilling.setPaid( true );
		// Reread while paid, so loaded reaches total and s2 stays open.
		new AssetLoader( CONFIG ); // the charges asked again, as every new GameScreen does
		walkIntoS2();
		Emulator.waitFor( () -> game.phase == 7 && "s2".equals( game.currentLevel.startTile.name ) && game.playTime > 1000, 20000 );
		// The same MIDlet means the game was not closed on entering s2.
		assertSame( midlet, Emulator.midlet() );

		SmsBilling.setPaid( false );
		// Reread while unpaid, so loaded drops below total on s2 and the game must close within 5
		// s.
		new AssetLoader( CONFIG );
		Emulator.waitFor( () -> Emulator.midlet() != midlet, 5000 );
	}

	@Test
	public void walkingUnpaidIntoThePaidTileEndsTheGameOnceBeforeItIsSavedAsTheStartTile() throws Exception {
		newGame();
		final MIDlet midlet = Emulator.midlet();
		walkIntoS2();
		Emulator.waitFor( () -> Emulator.midlet() != midlet, 10000 );
		RecordCache level = new RecordCache( "one" );
		assertFalse( level.contains( "one" ) ); // no start tile record, so Continue starts on s0
		level.release();
		long tick = Engine.startTimeMillis;
		Thread.sleep( 300 );
		assertEquals( tick, Engine.startTimeMillis ); // the engine's timer ended with the game
	}
}
