/*
 * Checks in tile s1 that a turret's enemy turns to the hero, hurts him and starts a sound. It also
 * unit-tests EdgeCounter, which sets its low flag below the threshold and its high flag above it.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.math.VectorMath;
import com.gardelin.scene.GameScreen;

import emu.Emulator;
import soundcard.SilentMixerProvider;

public class EnemyTest {
	static Creature attacker;

	/**
	 * Saves the first visible non-hero actor in action state 4 into attacker, so the test can read
	 * it after waitFor returns.
	 */
	static boolean attacking() {
		for( Object o : GameScreen.instance.sprites.actors ) {
			Creature c = (Creature) o;
			if( c != Player2.instance && c.visible && c.actionState == 4 ) {
				attacker = c;
				return true;
			}
		}
		return false;
	}

	@Test
	public void turretEnemiesSpawnTurnToFaceTheHeroAndStrike() throws Exception {
		Player2 p = Play.newGame();
		Play.walkToS1();
		Emulator.waitFor( EnemyTest::attacking, 10000 );
		float[] toHero = new float[4];
		VectorMath.subtractXZ( attacker.position, p.position, toHero );
		VectorMath.normalizeXZ( toHero );
		// A dot product above 0.7 puts the attacker's heading within about 45 degrees of toHero,
		// as cos 45° is about 0.707.
		assertTrue( VectorMath.dotXZ( attacker.heading, toHero ) > 0.7f );
		int sounds = SilentMixerProvider.starts;
		Emulator.waitFor( () -> p.stats.health < 800, 10000 );
		Emulator.waitFor( () -> SilentMixerProvider.starts > sounds, 1000 );
	}

	@Test
	public void edgeCounterSplitsAtItsThreshold() {
		TimerBank bank = new TimerBank( null );
		EdgeCounter ch = new EdgeCounter( 0, 25f );
		ch.begin( bank, 10f, 0 );
		assertTrue( bank.hasFlag( ch.lowBit ) );
		ch.advance( bank, 30f, 40 );
		assertTrue( bank.hasFlag( ch.highBit ) );
		assertEquals( 40, ch.lowTotal );
	}
}
