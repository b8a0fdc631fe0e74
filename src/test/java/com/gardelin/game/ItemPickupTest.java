/*
 * Walks the hero up to the item in tile s0 and strikes it. It then checks that weapon slot 2 gains
 * charges equal to the spawner's level and that the item hides.
 */
package com.gardelin.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class ItemPickupTest {
	@Test
	public void hittingTheItemCreditsTheWeaponTableAndItGoes() throws Exception {
		Player2 p = Play.newGame();
		ItemPickup item = null;
		for( Object o : GameScreen.instance.sprites.actors ) {
			if( o instanceof ItemPickup ) item = (ItemPickup) o;
		}
		ItemPickup it = item;
		int before = WeaponTable.instance.items[2].charges;
		// the turret places the item in front of the hero: walk up to it and swing
		for( long end = System.currentTimeMillis() + 15000; WeaponTable.instance.items[2].charges == before
				&& System.currentTimeMillis() < end; Thread.sleep( 100 ) ) {
			float dx = it.position[0] - p.position[0], dz = it.position[2] - p.position[2];
			// A squared distance over 400 means more than 20 units away, so the hero steps along
			// the larger axis: dx 30 and dz -10 give RIGHT. When he is closer, he swings at the
			// item.
			if( dx * dx + dz * dz > 400 ) {
				Play.hold( Math.abs( dx ) > Math.abs( dz ) ? (dx > 0 ? Play.RIGHT : Play.LEFT) : (dz > 0 ? Play.DOWN : Play.UP), 80 );
			} else {
				Play.strikeAt( it );
			}
		}
		assertTrue( WeaponTable.instance.items[2].charges == before + it.spawner.level );
		Emulator.waitFor( () -> !it.visible, 5000 );
	}
}
