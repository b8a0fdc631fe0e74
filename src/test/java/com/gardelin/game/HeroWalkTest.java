/*
 * Checks that a held key turns and moves the hero while the camera follows, and tests the
 * VectorMath clamp and color helpers.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.math.VectorMath;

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

	@Test
	public void clampKeepsToTheGivenRangeAndBuildColorUsesTheGivenColor() {
		assertEquals( 5f, VectorMath.clamp( 5f, 0f, 10f ), 0f );
		assertEquals( 10f, VectorMath.clamp( 12f, 0f, 10f ), 0f );
		// Alpha 0x80 lands in the top byte, followed by red 0x10, green 0x20 and blue 0x30.
		assertEquals( 0x80102030, VectorMath.buildColor( 0x10, 0x20, 0x30, 0x80 ) );
	}
}
