/*
 * Covers the bosses and their projectiles. A paid run walks into s2 and waits for an active Cannon
 * and DragonEnemy, boss-bar mode 1 and damage to the hero. Copies of one AnimatedSprite must
 * animate apart from the source and from each other. A Cannon must take its maxHealth from
 * scoreTable at every spawner level.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Texture2D;

import org.junit.Test;

import com.gardelin.app.MainMidlet;
import com.gardelin.config.AnimatedSprite;
import com.gardelin.game.menu.MenuState;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.Turret;

import emu.Emulator;
import sms.billing.SmsBilling;

public class BossTest {
	static Creature active( Class<?> kind ) {
		for( Object o : GameScreen.instance.sprites.actors ) {
			// Both conditions must hold, so a visible creature whose actionState is 0 or 1 is
			// passed over.
			if( kind.isInstance( o ) && ((Creature) o).visible && ((Creature) o).actionState > 1 ) {
				return (Creature) o;
			}
		}
		return null;
	}

	@Test
	public void cannonAndDragonSpawnPastTheFreeTilesAndRaiseTheBossBar() throws Exception {
		// Billing is set to paid before the game starts so that entering the paid tile s2 does not
		// end the game.
		SmsBilling.setPaid( true );
		Player2 p = Play.newGame();
		// Right for 700 ms, up for 8.8 s and left for 700 ms is the walk from the start tile into
		// s2.
		Play.hold( Play.RIGHT, 700 );
		Play.hold( Play.UP, 8800 );
		Play.hold( Play.LEFT, 700 );
		Emulator.waitFor( () -> "s2".equals( GameScreen.instance.currentLevel.startTile.name ), 5000 );
		Emulator.waitFor( () -> active( Cannon.class ) != null && active( DragonEnemy.class ) != null, 10000 );
		assertEquals( 1, MenuState.instance.mode );
		// Health falling below 800 shows the bosses have hit the hero.
		Emulator.waitFor( () -> p.stats.health < 800, 20000 );
	}

	@Test
	public void projectileCopiesPlayWithoutChangingTheSourceOrEachOther() throws Exception {
		Emulator.start( MainMidlet.class );
		AnimatedSprite source = new AnimatedSprite( 2, new String[] { "/textures/1.png", "/textures/2.png" }, 162, 227, 65 );
		// Both copies come from one source and only a is advanced. So a must show a new texture
		// while source and b keep the first one, and a must have its own vertex buffer.
		AnimatedSprite a = new AnimatedSprite( source ), b = new AnimatedSprite( source );
		Texture2D first = source.mesh.getAppearance( 0 ).getTexture( 0 );
		a.play();
		a.advance();
		assertNotSame( first, a.mesh.getAppearance( 0 ).getTexture( 0 ) );
		assertSame( first, source.mesh.getAppearance( 0 ).getTexture( 0 ) );
		assertSame( first, b.mesh.getAppearance( 0 ).getTexture( 0 ) );
		assertNotSame( source.mesh.getVertexBuffer(), a.mesh.getVertexBuffer() );
	}

	@Test
	public void cannonTakesTheStatsOfEveryLevelItsTablesHold() throws Exception {
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != null && GameScreen.instance.phase == 7, 20000 );
		Cannon c = new Cannon();
		c.spawner = new Turret();
		// level goes over every index of rangeTable while scoreTable is read at the same index, so
		// scoreTable has to be at least as long.
		for( c.spawner.level = 0; c.spawner.level < Creature.rangeTable.length; c.spawner.level++ ) {
			c.applyLevelStats();
			assertEquals( Creature.scoreTable[c.spawner.level], c.stats.maxHealth );
		}
	}
}
