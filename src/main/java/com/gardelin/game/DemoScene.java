/*
 * Switches the running game between the full level and a demo level through a phase machine shared
 * with GameScreen. render handles phases 18 and 19 by painting the loading bar once and moving to
 * 16 or 17, and keeps stepping the canvas fade while the phase is 16 or 17; updateState does the
 * actual switch in those phases and leaves the phase at 13. Phase 16 reloads game.ini, the level
 * map the first time, the saved start tile and the player. Phase 17 loads demo.ini, puts the demo
 * tile back and starts from it. The pointer handlers turn taps in a strip at the bottom of the
 * screen into three game keys on the shared canvas key bits.
 */
package com.gardelin.game;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.ClassRegistry;
import com.gardelin.engine.Engine;
import com.gardelin.engine.GameCanvas;
import com.gardelin.engine.ScreenPainter;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.TreeNode;
import com.gardelin.rms.RecordCache;
import com.gardelin.layout.WindowStack;

// 试玩场景：在正式关卡与试玩关卡之间切换
public final class DemoScene extends GameScreen {
    // 关卡中名为"demo"的入口节点
    private TreeNode demoEntry;
    // 按类名加载的菜单类缓存
    private static Class menuClass;
    /**
     * Both class fields start null and are filled on the first phase 16 or phase 17 switch, so
     * later switches reuse the cached Class objects.
     */
    private static Class demoClass;
    
    /**
     * ready stays false until phase 16 loads level1 for the first time; every later switch to the
     * full game skips that load.
     */
    public DemoScene() {
    	// 关卡地图尚未加载
        this.ready = false;
    }
    
    /**
     * After the parent loader runs, the shared world is started as a Creature; a null world is
     * skipped.
     */
    public final void runLoader() {
    	// 父类：执行加载
        super.runLoader();
        
        if (GameScreen.instance.world != null) {
            ((Creature)GameScreen.instance.world).onStart();
        }
    }
    
    /**
     * After the parent pause, the world creature's scene is restored, the same call each switch in
     * updateState makes.
     */
    public final void onPause() {
    	// 父类：执行暂停
        super.onPause();
        
        if (GameScreen.instance.world != null) {
            ((Creature)GameScreen.instance.world).restoreScene();
        }
    }
    
    // 切换到阶段8，并让试玩菜单选中第7项
    public final void onEnter() {
        // Does nothing while no menu state exists; otherwise the current phase is kept in
        // previousPhase before the jump to phase 8, so the earlier phase can be returned to.
        if (com.gardelin.game.menu.MenuState.instance != null) {
            GameScreen.instance.previousPhase = GameScreen.instance.phase;
            GameScreen.instance.phase = 8;
            com.gardelin.game.menu.MenuState.instance.selectedIndex = 7;
        }
    }
    
	/**
	 * After the parent reset, a saved record named after the current level node is read into the
	 * player. The loading bar is then stopped if it is still active, and window stack drawing is
	 * enabled again.
	 */
	public final void reset() {
        super.reset();
        // 存档存在时：读取存档
        if (RecordCache.exists(this.currentLevel.nodeName)) {
            final RecordCache store = this.currentLevel.openStore();
            try {
                // Marks the level map loading only while the player record loads; a load that
                // throws clears it in the catch.
                GameScreen.instance.levelMap.loading = true;
                Player2.instance.restoreState(store);
                GameScreen.instance.levelMap.loading = false;
            }
            catch (IOException ex) {
                GameScreen.instance.levelMap.loading = false;
                ex.printStackTrace();
            }
            // The store is closed whether the load succeeded or threw, because closeStore sits
            // after the try.
            this.currentLevel.closeStore();
        }
        // 有待处理的状态时：释放并重新启用窗口栈
        if (this.loadingBar.active) {
        	this.loadingBar.stop();
        }        
        // Window stack drawing is turned back on here; updateState turns it off during a level
        // switch.
        WindowStack.enabled = true;
    }
	
    // 阶段16~19自行绘制，其余交给父类
    public final void render(final ScreenPainter screenPainter) {
        // Phases 18 and 19 each last one frame: the screen is cleared, the loading bar is painted
        // once and the phase moves to 16 or 17. Those two phases keep stepping the fade until
        // updateState sets phase 13.
        switch (this.phase) {
        case 16: {
            // The fade covers the whole canvas, from 0,0 to its current width and height.
            Engine.canvas.stepFade(screenPainter.graphics, 0, 0, ((Displayable)Engine.canvas).getWidth(), ((Displayable)Engine.canvas).getHeight());
            break;
        }
        case 17: {
            Engine.canvas.stepFade(screenPainter.graphics, 0, 0, ((Displayable)Engine.canvas).getWidth(), ((Displayable)Engine.canvas).getHeight());
            break;
        }
        // 画出当前状态后：进入阶段16（切换到正式关卡）
        case 18: {
            screenPainter.clearScreen();
            this.loadingBar.paint(screenPainter.graphics);
            this.phase = 16;
            break;
        }
        // 画出当前状态后：进入阶段17（切换到试玩关卡）
        case 19: {
            screenPainter.clearScreen();
            this.loadingBar.paint(screenPainter.graphics);
            this.phase = 17;
            break;
        }
        // 否则：默认调用
        default: {
            super.render(screenPainter);
            break;
        }
        }
    }
    
    // 执行场景切换
    protected final void updateState() {
        
    	// Phases 16 and 17 each run once. Both set phase 3 at the start and 13 at the end, so the
    	// next call falls through to the parent's handling.
    	switch (this.phase) {
        // 切换到正式关卡
        case 16: {
        	this.phase = 3;
        	
        	// Window stack drawing stays off from here until reset turns it back on.
        	WindowStack.enabled = false;
            this.loadingBar.reset();
            
            ((Creature)GameScreen.instance.world).restoreScene();
            
            this.showingMap = true;
            GameScreen.instance.saveExists = true;
            
            this.stopped = false;
			// The main menu screen is popped from the stack by class, and whatever remains is
			// cleared before it is shown.
			final com.gardelin.game.menu.MainMenuScreen mainMenuScreen = (com.gardelin.game.menu.MainMenuScreen)WindowStack.pop(menuClass = ((menuClass != null) ? menuClass : com.gardelin.game.menu.MainMenuScreen.class));
			WindowStack.clear();
			mainMenuScreen.show();
        	
            // 读取正式关卡配置
        	this.launchConfig = new ClassRegistry("/config/game.ini"); {
                // The config key of game.ini names the state to load; the same string is loaded
                // again below, after the demo tile has been removed.
                final String string = this.launchConfig.getString("config");
                this.loadState(string);           
                this.loadParams();
                MainMidlet.windows.loadFrom(this.launchConfig);
                
            	// 首次进入时加载关卡地图
                if (!this.ready) { 
                    // On the first switch the map is loaded and the level node is named "one";
                    // ready then prevents a second load.
                    this.currentLevel.load("/map/level1.sia");
                    this.currentLevel.nodeName = (this.levelName = "one");
                    this.ready = true;
                }
                
                // 移除试玩入口 (after the first load, so the demo tile is found then too)
                this.demoEntry = this.currentLevel.findTile("demo");
                // The same demoEntry object is added back by phase 17, so it must be kept in the
                // field rather than discarded.
                if (this.currentLevel.tiles != null) {
                    this.currentLevel.tiles.removeElement(this.demoEntry);
                }
                
                // 重新读取状态与存档，确定起点
                this.loadState(string);
                MainMidlet.windows.loadFrom(this.launchConfig);
                // startTile is cleared first so that, if loadStore sets no start tile or throws,
                // it stays null and the current tile is used below.
                this.currentLevel.startTile = null;
                try {
                    this.currentLevel.loadStore();
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                // Without a saved start tile a new game begins there, and so does the hero.
                if (this.currentLevel.startTile == null) {
                    this.currentLevel.startTile = this.currentLevel.currentTile;
                    Player2.instance.newGame();
                }
                // The player is reset only when a world exists, because Player2 state is tied to
                // it.
                if (this.world != null) {
                    Player2.instance.resetState();
                    ((Creature)Player2.instance).restoreScene();
                }
                
                this.phase = 13;
        	}
	          
	         // These run after the config block: the sounds released by phase 17 are loaded again,
	         // the mini-game flag is cleared and the camera is reset.
	         Player2.instance.loadSounds();
	         Player2.instance.isMiniGame = false;
	         Player2.instance.resetCamera();
	         this.active = true;
	         return;
        }
    
        // 切换到试玩关卡
        case 17: {
            this.phase = 3;
            // The hit sounds are released for the demo; phase 16 loads them again.
            Player2.instance.releaseSounds();
            
        	WindowStack.enabled = false;
            this.loadingBar.reset();
            
            ((Creature)GameScreen.instance.world).restoreScene();
            
            // Unlike phase 16, the map view and the save flag are turned off and the scene is
            // marked stopped; active is cleared at the end.
            this.showingMap = false;
            GameScreen.instance.saveExists = false;
            
            this.stopped = true;
            // The menu state screen is popped by class, and MenuState.class is cached in
            // demoClass.
            final com.gardelin.game.menu.MenuState gameMenuScreen = (com.gardelin.game.menu.MenuState)WindowStack.pop(demoClass = ((demoClass != null) ? demoClass : com.gardelin.game.menu.MenuState.class));
            // As in phase 16 the stack is cleared first, so this screen is the only one kept.
            WindowStack.clear();
            gameMenuScreen.show();
            
            // 恢复试玩入口，读取试玩配置
            this.currentLevel.tiles.addElement(this.demoEntry);
            // demo.ini names a second config file, which becomes appConfig before readHeader runs.
            this.launchConfig = new ClassRegistry("/config/demo.ini"); {
                this.appConfig = new ClassRegistry(this.launchConfig.getString("config"));
                this.readHeader();
            }
            
            MainMidlet.windows.loadFrom(this.launchConfig);
            this.loadParams();
            
            // 以试玩入口作为起点
            final TreeNode treeNode = this.currentLevel.findTile("demo");
            // If the level has no demo tile, startTile keeps the value it already had.
            if (treeNode != null) {
                this.currentLevel.startTile = treeNode;
            }
            this.phase = 13;
            
            // isMiniGame stays true for the demo until phase 16 clears it.
            Player2.instance.isMiniGame = true;
            this.active = false;
            break;
        }
        
    	// 否则：默认调用
        default: {
            super.updateState();
            break;
        }
        }
    }
    
    // 触屏按下：底部三个区域映射为按键
    public final void onPointerPressed(final int x, final int y) {
        // Only touches below y 270 count. The three buttons span x 82..111, 127..158 and 170..203,
        // and a tap in a gap does nothing. For example, a tap at (100, 300) sets the bit that
        // mapKey returns for game key A.
        if (y > 270) {
            if (81 < x && x < 112) {
                final int mapKey = Engine.canvas.mapKey(GameCanvas.gameKeyA);
                final GameCanvas canvas = Engine.canvas;
                canvas.keyBits |= mapKey;
                return;
            }
            if (126 < x && x < 159) {
                final int mapKey2 = Engine.canvas.mapKey(GameCanvas.gameKeyB);
                final GameCanvas canvas2 = Engine.canvas;
                canvas2.keyBits |= mapKey2;
                return;
            }
            if (169 < x && x < 204) {
                final int mapKey3 = Engine.canvas.mapKey(GameCanvas.gameKeyC);
                final GameCanvas canvas3 = Engine.canvas;
                canvas3.keyBits |= mapKey3;
            }
        }
    }
    
    // 触屏松开：记录松开的按键并清除按下状态
    public final void onPointerReleased(final int x, final int y) {
        // Uses the same regions. A key is added to releasedBits only if it was down in keyBits, so
        // a release with no earlier press records nothing; its down bit is then cleared.
        if (y > 270) {
            if (81 < x && x < 112) {
                final int mapKey = Engine.canvas.mapKey(GameCanvas.gameKeyA);
                final GameCanvas canvas = Engine.canvas;
                canvas.releasedBits |= (mapKey & Engine.canvas.keyBits);
                final GameCanvas canvas2 = Engine.canvas;
                canvas2.keyBits &= ~mapKey;
                return;
            }
            if (126 < x && x < 159) {
                final int mapKey2 = Engine.canvas.mapKey(GameCanvas.gameKeyB);
                final GameCanvas canvas3 = Engine.canvas;
                canvas3.releasedBits |= (mapKey2 & Engine.canvas.keyBits);
                final GameCanvas canvas4 = Engine.canvas;
                canvas4.keyBits &= ~mapKey2;
                return;
            }
            if (169 < x && x < 204) {
                final int mapKey3 = Engine.canvas.mapKey(GameCanvas.gameKeyC);
                final GameCanvas canvas5 = Engine.canvas;
                canvas5.releasedBits |= (mapKey3 & Engine.canvas.keyBits);
                final GameCanvas canvas6 = Engine.canvas;
                canvas6.keyBits &= ~mapKey3;
            }
        }
    }

	// 按类名加载类
	private static Class loadClass(String className) {
		// The two listed names give null without a lookup; for any other name a missing class is
		// rethrown as NoClassDefFoundError.
		Class<?> clazz = null;
		try {
			// XMessage、XConnection 不加载，返回null
			clazz = (className.equals("XMessage") || className.equals("XConnection")) ? null : Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
		return clazz;
	}
}
