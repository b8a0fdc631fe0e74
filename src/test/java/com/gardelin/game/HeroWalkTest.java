package com.gardelin.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emu.Emulator;

public class HeroWalkTest {
	@Test
	public void turnsAndWalksWithTheKeysAndTheCameraFollows() throws Exception {
		Player2 p = Play.newGame();
		float x = p.position[0], camX = p.viewport.position[0];
		Play.hold( Play.RIGHT, 1000 );
		assertTrue( p.heading[0] > 0.99f );
		assertTrue( p.position[0] > x + 20 );
		Emulator.waitFor( () -> p.viewport.position[0] > camX + 20, 2000 );
	}
}
