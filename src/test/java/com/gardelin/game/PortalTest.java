/*
 * Walks into tile s1 and checks that the hero enters at x -220, z 0. It also checks that level
 * one's save record holds the entries s0 and mars.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.rms.RecordCache;

public class PortalTest {
	@Test
	public void switchesTheTileSavesItAndPlacesTheHeroOnTheEntryEdge() throws Exception {
		Player2 p = Play.newGame();
		Play.walkToS1();
		assertEquals( -220, p.position[0], 1 );
		assertEquals( 0, p.position[2], 1 );
		RecordCache store = new RecordCache( "one" );
		assertTrue( store.contains( "s0" ) );
		assertTrue( store.contains( "mars" ) );
		store.release();
	}
}
