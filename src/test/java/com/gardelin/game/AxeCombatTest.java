/*
 * Checks a whole fight. After a new game and the walk to s1, the test strikes at the current enemy
 * every 100 ms for up to 45 s, until an actor reaches zero health. That enemy must then become
 * hidden, the score must rise, and ParticleSystem's default color must match the enemy prototype's
 * color.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.config.ParticleSystem;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class AxeCombatTest {
	static Creature dead() {
		for( Object o : GameScreen.instance.sprites.actors ) {
			// Any actor other than the hero whose health is exactly zero counts as killed. The
			// cast expects every actor to be a Creature.
			if( o != Player2.instance && ((Creature) o).stats.health == 0 ) {
				return (Creature) o;
			}
		}
		return null;
	}

	@Test
	public void axeHitsKillAnEnemyForItsRewardAndBurst() throws Exception {
		Player2 p = Play.newGame();
		Play.walkToS1();
		Emulator.waitFor( () -> Play.enemy() != null, 5000 );
		int score = p.stats.score;
		for( long end = System.currentTimeMillis() + 45000; dead() == null && System.currentTimeMillis() < end; Thread.sleep( 100 ) ) {
			Creature e = Play.enemy();
			// A round without an enemy in reach only waits for the next 100 ms.
			if( e != null ) Play.strikeAt( e );
		}
		Creature enemy = dead();
		assertNotNull( enemy );
		Emulator.waitFor( () -> !enemy.visible, 5000 );
		assertTrue( p.stats.score > score );
		assertEquals( enemy.prototype.color, ParticleSystem.defaultColor );
	}
}
