package com.gardelin.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.rms.RecordCache;

import emu.Emulator;

public class CheckpointTest {
	@Test
	public void touchingTheDirectorSavesTheArchive() throws Exception {
		Player2 p = Play.newGame();
		Play.hold( Play.UP, 7000 );
		Emulator.waitFor( () -> RecordCache.exists( "archive_one" ), 5000 );
		assertTrue( RecordCache.exists( "archive_mgame" ) );
		Emulator.waitFor( () -> p.state2 == 2, 3000 );
	}
}
