/*
 * Runs the game loop: a TickTimer calls onTick every tickInterval ms, which turns the canvas key
 * bits into pressed, released and held masks and then advances updateState. Render work goes
 * through render, which calls the script renderTask when set and drawFrame otherwise. start must
 * come before the first tick that bootstraps, since runBootstrap reads launchConfig and the
 * paramValues filled by loadParams. Script callbacks are kept in three slots, set and read through
 * setTask and getTask.
 */
package com.gardelin.engine;

import javax.microedition.lcdui.Graphics;

import com.gardelin.app.MainMidlet;
import com.gardelin.asset.AssetLoader;
import com.gardelin.cache.ResourceHashTable;
import com.gardelin.script.action.ScriptManager;
import com.gardelin.layout.WindowStack;

import script.runtime.core.api.Interpreter;
import script.runtime.core.api.ScriptFunction;
import script.vm.core.api.ScriptObject;

/**
 * The core game loop engine. Owns the tick timer, key state and
 * per-frame update / render dispatch. Concrete games subclass this to run
 * their own state machine.
 */
public class Engine extends ScriptObject implements Tickable {
	
	/**
	 * Static so Actor.readKeyState can copy them each tick without an engine reference.
	 */
	public static int pressedKeys, releasedKeys, heldKeys; 
	/**
	 * Key bits from the previous tick, used as the baseline for edge detection.
	 */
	private static int previousKeys;	
	public static GameCanvas canvas;
 	private TickTimer ticker;
 	private  long lastFrame; 
 	private Runtime runtime;
 	private long tickInterval;
	/**
	 * Ten integers read from config keys "p0" to "p9"; the first two give the loading bar ranges
	 * during bootstrap.
	 */
	public int[] paramValues ;
	public static long startTimeMillis ;
 	/**
 	 * 0 = not booted, 4 = bootstrapping, 7 = running.
 	 */
 	private byte state;
 	private ScriptFunction startupTask, shutdownTask;
 	public ScriptFunction renderTask;

 	private boolean renderEnabled;
	private boolean stateEnabled , tickEnabled = true;
	public static boolean paused = false;
	private static Class screenClass;
	public static long elapsedMs  = 0L;
	public ClassRegistry appConfig;
	public LoadingBar loadingBar;
    public static Engine instance;
	public ScriptManager scripts;
	public ClassRegistry launchConfig;
	public AssetLoader assetLoader;
	public ResourceHashTable inputHandler; 
	
	public Engine() {
		paramValues = new int[10];

		state = 0;
		canvas = MainMidlet.canvas;
		ticker = new TickTimer(this);
		runtime = Runtime.getRuntime();
		lastFrame = 0;
 		tickInterval = 40;
		renderEnabled = true;
		stateEnabled = true;
		instance = this;
		scripts = new ScriptManager(); 
		loadingBar = new LoadingBar();
	}

	/**
	 * Starts the engine on the given canvas with the boot configuration.
	 * 
	 * @param canvas the owning canvas
	 * @param bootConfig the boot {@link ClassRegistry}
	 */
	public final void start(GameCanvas canvas, ClassRegistry bootConfig) {
		Engine.canvas = canvas;
		launchConfig = bootConfig;
		startTimeMillis = System.currentTimeMillis();
		// The timer starts before loadParams runs, so paramValues is filled right after
		// scheduling.
		ticker.schedule(0, tickInterval);
		loadParams();
 		
	}
	
	public final void loadParams() {
		for (int i = 0, j = paramValues.length; i < j; ++i) {
			paramValues[i] = launchConfig.getInt("p" + i);
		}
	}

	public final void runBootstrap() {
		 
		// The bar first spans 0 to p0, then p0 to p1 once the config is present.
		loadingBar.setRange(0, paramValues[0]);
		
		if (launchConfig != null) {
			String windowClass = launchConfig.getString("wclass");
			if (screenClass == null) {
				screenClass = loadClassByName("com.gardelin.layout.Scene");
			}
			if (windowClass != null) {
				MainMidlet.findClass(windowClass);
			}
			
			loadingBar.setRange(paramValues[0], paramValues[1]);
			MainMidlet.windows.loadFrom(launchConfig);
			String boot = launchConfig.getString("boot");
			if (boot != null) {
				Interpreter.load(boot);
			}
		}
		if (startupTask != null) {
			MainMidlet.console.call(startupTask, this);
		}
		
 
	}

 	
 	
	public final void stopTimer() {
		ticker.stop();	
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
 	}
	
	/**
	 * Renders one frame for the given painter: runs the render task when one
	 * is set, otherwise draws the default frame, then draws the window stack.
	 * 
	 * @param draw the {@link ScreenPainter} used to paint the display
	 */
	public void render(ScreenPainter draw) {
		// The window stack is drawn even when renderEnabled is false.
		if (renderEnabled) {
			if (renderTask != null) {
				
 				MainMidlet.console.call(renderTask, draw);
  			}
			else {

			  
				drawFrame(draw.graphics);
			}
		}
		WindowStack.drawAll(draw);
	}
	
 /////////////////////////////
 // - default frame painter //
 /////////////////////////////

	/** Paints the default frame (no-op in base). */
	protected void drawFrame(Graphics draw) {
  	}
 
 //////////////////////
 // - engine update  // 
 ////////////////////// 

	protected void updateState() {
		switch (state) {
		
 
 			case 0:
				state = 4;
				runBootstrap();
				state = 7;
				return;


			case 4:
				return;
			case 7:
				MainMidlet.windows.update(); 
				if (ScriptManager.ready) {
 					scripts.runFrame();
				}
				// Once in state 7, the shutdown task runs on every tick.
				if (shutdownTask != null) {
					MainMidlet.console.call(shutdownTask, this);
				}
		}
	}
	
	
	public final void onTick() {
		if (!tickEnabled) {
			return;
		}
		int lastFrameKeys; 
		lastFrameKeys = previousKeys;
		previousKeys = canvas.takeKeyBits();
		// Example: previous 0x10, now 0x18 gives pressed 0x08, released 0 and held 0x10. A key
		// counts as held only from its second tick, so on its first tick it is only in
		// pressedKeys.
		pressedKeys = (previousKeys ^ lastFrameKeys ) & ~ lastFrameKeys;
		releasedKeys = (previousKeys ^ lastFrameKeys) & lastFrameKeys;
		heldKeys = previousKeys & lastFrameKeys;
		
		startTimeMillis = System.currentTimeMillis();
		if (stateEnabled) {
			updateState();
		}		
		canvas.repaint();
		
		
 	}

 
 	
 	public void dispose() {
 		scripts.clear();
 		scripts = null;
 		if(runtime != null) runtime = null;
		SharedCache.getInstance().cache.clear();
		System.gc();
		try {
			Thread.sleep (100);
		} catch (InterruptedException e) { e.printStackTrace(); }
 	}
 	
 	/**
 	 * Slot 0 is the startup task, 1 the render task and 2 the shutdown task; any other slot is
 	 * ignored.
 	 */
 	public final void setTask(int slot, Object task) {
  			 switch (slot) {
 			case 0:
 				startupTask = (ScriptFunction)task;
 				break;
 			case 1:
 				renderTask = (ScriptFunction) task;
 	 			break;
 			
 			case 2:
 				shutdownTask = (ScriptFunction)task;
 	 			break;	
  		}
 	}
 	
 	
	/**
	 * Returns null for a slot other than 0, 1 or 2, or for an empty slot.
	 */
	public final Object getTask(int slot) {
 		Object task = null;
  		switch (slot) {
  		case 0:
  			task = startupTask ;
 			break;
 		case 1:
 			task = renderTask ;
 	 		break;
 		case 2:
 			task = shutdownTask ;
 	 		break;
 		}
 		return task;
 	}
 	
   /**
    * Returns null for the two excluded names; a missing class becomes a NoClassDefFoundError.
    */
   private static Class loadClassByName(final String className) { 
            try {
                    String driverName = className;
                    Class<?> driver = null;
                    if (!driverName.equals("XMessage")
                                    && !driverName.equals("XConnection") ) {
                            driver = Class.forName(driverName);
                    }
                    return (driver);
            } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
            }
    }

}
