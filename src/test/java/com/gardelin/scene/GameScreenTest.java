package com.gardelin.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Component;
import com.gardelin.game.Player2;
import com.gardelin.layout.Scene;
import com.gardelin.layout.WindowStack;

import emu.Emulator;

public class GameScreenTest {

	private static GameScreen startTitle() throws Exception {
		final GameScreen before = GameScreen.instance2;
		Emulator.start( MainMidlet.class );
		Emulator.waitFor( () -> GameScreen.instance2 != before && GameScreen.instance2.phase == 7, 15000 );
		return GameScreen.instance2;
	}

	@Test
	public void continueReturnsTheHeroToTheTileAndStatsSavedOnTheTileSwitch() throws Exception {
		GameScreen game = startTitle();
		Scene title = (Scene) WindowStack.peek();
		game.phase = 18;
		Emulator.waitFor( () -> game.phase == 7 && "one".equals( game.currentLevel.nodeName ), 15000 );
		for( int i = 0; i < game.levelMap.sprites.size(); i++ ) {
			ObjectNode portal = (ObjectNode) game.levelMap.sprites.elementAt( i );
			if( portal.node != null && "s1".equals( portal.node.name ) ) {
				game.loader = portal;
			}
		}
		Player2.instance.pathing2.score = 777;
		game.phase = 2;
		Emulator.waitFor( () -> game.phase == 7 && "s1".equals( game.currentLevel.startTile.name ), 15000 );
		Player2.instance.pathing2.score = 1;

		WindowStack.push( title );
		game.phase = 18;
		Thread.sleep( 200 );
		Emulator.waitFor( () -> game.phase == 7, 15000 );
		assertEquals( "s1", game.currentLevel.startTile.name );
		assertEquals( 777, Player2.instance.pathing2.score );
	}

	@Test
	public void theSavedLevelIsTheOneLoadStateContinuesWith() throws Exception {
		GameScreen game = startTitle();
		game.phase = 8;
		Level cave = new Level( "cave", null, true, null );
		game.levels.addElement( cave );
		game.loadState( "/config/mgame.ini" );
		game.currentLevel = cave;
		game.saveState();
		game.loadState( "/config/mgame.ini" );
		assertSame( cave, game.currentLevel );
	}

	static class Bound extends Component {
		Bound( String prototype ) throws IOException {
			bindPrototype( prototype );
		}
	}

	@Test
	public void aSecondNodeBindingTheSamePrototypeSharesTheFirstLoad() throws Exception {
		GameScreen game = startTitle();
		game.phase = 8;
		Bound first = new Bound( "/models/prop.sia" ), second = new Bound( "/models/prop.sia" );
		assertSame( first.prototype, second.prototype );
		assertEquals( 1, second.getChildCount() );
	}
}
