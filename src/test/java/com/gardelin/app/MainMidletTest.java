package com.gardelin.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.engine.Engine;
import com.gardelin.game.menu.MainMenuScreen;
import com.gardelin.layout.WindowStack;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class MainMidletTest {

	@Test
	public void startBootsTheEngineWithTheMainMenuOnTheWindowStack() throws Exception {
		final GameScreen before = GameScreen.instance2;
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance2 != before && GameScreen.instance2.phase >= 5, 10000 );
		assertTrue( Engine.instance == GameScreen.instance2 );
		assertTrue( WindowStack.peek() instanceof MainMenuScreen );
	}

	@Test
	public void verifySerializationRoundTripsThroughTheRecordStore() throws Exception {
		Emulator.start( MainMidlet.class );
		assertTrue( MainMidlet.verifySerialization() );
	}
}
