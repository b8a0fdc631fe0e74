/*
 * Checks that the last SpawnPoint among the actors has a particle group. While the hero walks for
 * a second, it must keep action state 2 and stay on its home position.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.gardelin.scene.GameScreen;

public class SpawnPointTest {
	@Test
	public void staysInertWhereItWasPlaced() throws Exception {
		Play.newGame();
		SpawnPoint s = null;
		for( Object o : GameScreen.instance.sprites.actors ) {
			if( o instanceof SpawnPoint ) s = (SpawnPoint) o;
		}
		assertNotNull( s.particleGroup );
		Play.hold( Play.RIGHT, 1000 );
		assertEquals( 2, s.actionState );
		assertEquals( s.homePos[0], s.position[0], 0.01 );
		assertEquals( s.homePos[2], s.position[2], 0.01 );
	}
}
