/*
 * Tests the app start and the storage and class-lookup helpers, each running against an emulator
 * it starts with MainMidlet. They cover the main menu on top of the WindowStack, record streams
 * that fail on close, lookups that leave no store listener, and class-name resolution.
 */
package com.gardelin.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import com.gardelin.engine.ClassRegistry;
import com.gardelin.engine.Engine;
import com.gardelin.engine.Walker;
import com.gardelin.game.menu.MainMenuScreen;
import com.gardelin.layout.WindowStack;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;
import com.gardelin.scene.GameScreen;

import emu.Emulator;

public class MainMidletTest {

	@Test
	public void startBootsTheEngineWithTheMainMenuOnTheWindowStack() throws Exception {
		// The earlier screen is saved so the wait below needs a new GameScreen, not one left over
		// from an earlier test.
		final GameScreen before = GameScreen.instance;
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance != before && GameScreen.instance.phase >= 5, 10000 );
		assertTrue( Engine.instance == GameScreen.instance );
		assertTrue( WindowStack.peek() instanceof MainMenuScreen );
	}

	@Test
	public void verifySerializationRoundTripsThroughTheRecordStore() throws Exception {
		Emulator.start( MainMidlet.class );
		assertTrue( MainMidlet.verifySerialization() );
	}

	@Test
	public void aSaveThatCannotReachTheStoreFailsOnClose() throws Exception {
		Emulator.start( MainMidlet.class );
		RecordCache cache = new RecordCache( "lost" );
		// A stream whose record cannot be reached is expected to fail when closed, which is when
		// the test expects the write to reach the store.
		RecordOutputStream bad = new RecordOutputStream( new RecordRef( cache, "gone", 99 ) );
		assertThrows( IOException.class, bad::close );
		RecordOutputStream out = new RecordOutputStream( cache.getEntry( "kept" ) );
		out.writeInt( 1 );
		// Releasing the cache before close leaves the pending int with no store to go to, so close
		// has to throw here as well.
		cache.release();
		assertThrows( IOException.class, out::close );
	}

	@Test
	public void lookupsThatMissTheCacheLeaveNoListenerOnTheStore() throws Exception {
		Emulator.start( MainMidlet.class );
		RecordCache cache = new RecordCache( "listeners" );
		// The store's private listener vector is read by reflection, and either null or an empty
		// vector counts as no listener.
		Field f = cache.store.getClass().getDeclaredField( "recordListeners" );
		f.setAccessible( true );
		cache.getEntry( "a" );
		assertTrue( f.get( cache.store ) == null || ( (Vector)f.get( cache.store ) ).isEmpty() );
		cache.contains( "b" );
		assertTrue( f.get( cache.store ) == null || ( (Vector)f.get( cache.store ) ).isEmpty() );
		cache.release();
	}

	@Test
	public void classNamesWithoutAClassResolveToNoneAndTheRestToTheirClasses() {
		ClassRegistry classes = new ClassRegistry( "/none" );
		// "XMessage" must resolve to null, while a full class name must resolve to that class.
		classes.entries.put( "message", "XMessage" );
		classes.entries.put( "actor", "com.gardelin.engine.Walker" );
		classes.resolveClasses();
		assertNull( classes.getRegisteredClass( "message" ) );
		assertSame( Walker.class, classes.getRegisteredClass( "actor" ) );
	}
}
