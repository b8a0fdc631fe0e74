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
		for( Object o : GameScreen.instance2.sprites.actors ) {
			if( o instanceof ItemPickup ) item = (ItemPickup) o;
		}
		ItemPickup it = item;
		int before = WeaponTable.instance.items[2].charges;
		Play.hold( Play.UP, 200 );
		Play.hold( Play.DOWN, 40 );
		Thread.sleep( 200 );
		Play.hold( Play.FIRE, 80 );
		Emulator.waitFor( () -> WeaponTable.instance.items[2].charges > before, 3000 );
		assertTrue( WeaponTable.instance.items[2].charges == before + it.pose.level );
		Emulator.waitFor( () -> !it.visible, 5000 );
	}
}
