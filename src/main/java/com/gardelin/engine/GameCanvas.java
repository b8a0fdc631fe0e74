package com.gardelin.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.gardelin.app.MainMidlet;
import com.gardelin.scene.GameScreen;

public final class GameCanvas extends Canvas implements Tickable {

	public int keyBits;
	public int releasedBits;
	private static long lastTickMillis;
	private static int frameKeys;
	private static ScreenPainter painter;
	
	private static MainMidlet midlet;
	private static Engine engine;
	public static GameCanvas instance;
	
	// == Hardware Keys ==
	private static int leftSoftKey = 0x00;
	private static int rightSoftKey = 0x00;
	public static int gameKeyA = 0x00;
	public static int gameKeyB = 0x00;
	public static int gameKeyC = 0x00;
	
	private int leftTouchX = 50;
	private int rightTouchX = 190;
	private int bottomTouchY = 260;

	private int keyOffset;
	private int[] keyMap;

	public boolean loadRequested;
	public String pendingResource;

	// Overlay state flags
	private static final byte STATE_FADING = 1;
	private static final byte STATE_FADED  = 2;
	private static final byte STATE_CLEAR  = 4;

	// Internal overlay state
	private byte stateFlags = 0;
 	
	// 32x32 RGB buffer reused for overlay drawing
	private int[] pixelBuffer;


	// Fade animation state
	public int fadeColor;
	private int fadeProgress;
	private byte fadeStep;
	public byte fadeState;

	// Built-in key map: count, highest code, lowest code, then (code, bit) pairs
	private static final int[] 	keyTable	= 
		{	20,	57,	-11,	-6,	0,	-7,	1,	-3,	5,	-4,	6,	-1,	3,	-2,	4,	-5,	7,	-11,	2,	42,	17,	35,
			19,	48,	18,	49,	8,	50,	9,	51,	10,	52,	11,	53,	12,	54,	13,	55,	14,	56,	15,	57,	16
		};

	/**
	 * Creates the canvas and stores the midlet.
	 * 
	 * @param midlet the entry midlet
	 */
	public GameCanvas(MainMidlet midlet) {
		GameCanvas.midlet = midlet;
		loadRequested = false;
		instance = this;
		new TickTimer(this);
		loadKeyTable("/system/key.sia");
		// Full-screen mode is set before painting so later width and height queries reflect the
		// whole display.
		setFullScreenMode(true);
		getWidth();
		getHeight();
		painter = new ScreenPainter();
		// One 32 by 32 tile of ARGB pixels; overlays are tiled from it, not drawn full screen.
		pixelBuffer = new int[1024]; // 32 * 32
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		display.flashBacklight(36000000);
	}

	private void fillPixelBuffer(int alpha, int color) {
		int c = color & 0x00FFFFFF | ((alpha & 0xFF) << 24);
		// A fully transparent black while fading back is drawn as a dark translucent tile, so the
		// frame is not left unshaded.
		if(c == 0x00000000 && ((stateFlags & STATE_FADED) != 0)) c = 0xe0000000;
		for(int i = 0; i < 1024; i++){
			pixelBuffer[i] = c;
		}
	}
	
	
	private void drawPixelBuffer(Graphics graphics, int x, int y, int width, int height) {
		int		i, j;
		int		w = 32, h= 32;
		// Tiles are clipped to the rectangle size when it is smaller than 32, and edge tiles at
		// the right and bottom to the rectangle's edges.
		int cellWidth = width < w? width: w;
		int cellHeight = height < h? height: h;
		int by = y;
		for (i=x, width+=i, height+=y; i<width; i+=w) { 
			for (j=by; j<height; j+=h) {
				graphics.drawRGB(pixelBuffer, 0, w, i, j, width - i < cellWidth? width - i: cellWidth, height - j < cellHeight? height - j: cellHeight, true);
			}
		}
	}

	private Display display;
	
	/**
	 * Requests loading another resource file and clears the old engine.
	 * 
	 * @param fileName path to the resource file inside the JAR
	 */
	public final void loadResource(String fileName) {
		pendingResource = fileName;
		loadRequested = true;
		processPendingLoad();
	}
	
	private void processPendingLoad() {
		String resource = pendingResource;
		// Cleared before loading so that a paint arriving during the load does not start a second
		// one.
		pendingResource = null;
		if (resource == null) {
			return;
		}
		// The old engine's timer stops before it is disposed, so no tick runs on a half-cleared
		// engine, and it is taken off the canvas first, so no paint draws it either.
		if (engine != null) {
			Engine old = engine;
			engine = null;
			old.stopTimer();
			old.dispose();
			try {
				Thread.sleep(100);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
		ClassRegistry cfg = new ClassRegistry(resource);
		String className = cfg.getString("eclass");
		Class engineClass = defaultEngineClass == null ? (defaultEngineClass = loadClass("com.gardelin.engine.Engine")) : defaultEngineClass;
		if (className != null) {
			// A class named in the config overrides the default. If it cannot be found, the
			// fallback below picks the default again.
			engineClass = MainMidlet.findClass(className);
		}
		if (engineClass == null) {
			engineClass = defaultEngineClass == null ? (defaultEngineClass = loadClass("com.gardelin.engine.Engine")) : defaultEngineClass;
		}
		try {
			// If creation fails, only a stack trace is printed and engine stays null, so paint and
			// tick do nothing.
			engine = (Engine) engineClass.newInstance();
			engine.start(this, cfg);
		} catch (InstantiationException exception) {
			exception.printStackTrace();
		} catch (IllegalAccessException exception) {
			exception.printStackTrace();
		}
	}
	
	/** Starts fading the screen out to black. */
	public final void startFadeOut() {
		fadeStep = 0x40;
		fadeColor = 0x0;
		fadeProgress = 0;
		stateFlags = STATE_FADING;
		fadeState = 0;
	}

	/**
	 * Starts fading back from black to the scene.
	 * 
	 * @param speed step size of the animation
	 */
	public final void startFadeIn(int arg, int speed) {
		// A negative step makes progress fall from 256 towards 0, lowering the overlay alpha each
		// frame.
		fadeStep = (byte) -speed;
		fadeColor = 0;
		fadeProgress = 256;
		stateFlags = STATE_FADED;
		fadeState = 0;
	}

	/**
	 * Draws a translucent overlay of the given colour, tiled in 32x32 cells.
	 */
	public final void drawFadedTiles(Graphics g, int rgb, int extra, int x, int y, int w, int h) {
		fillPixelBuffer(60, rgb);
		drawPixelBuffer(g, x, y, w, h);
 	}
	
	/**
	 * Steps the active fade overlay and draws it over the given rectangle.
	 * 
	 * @param g graphics to draw on
	 * @param x left edge of the viewport
	 * @param y top edge of the viewport
	 * @param w width of the viewport
	 * @param h height of the viewport
	 */
	public final void stepFade(Graphics g, int x, int y, int w, int h) {
		if ((stateFlags & STATE_FADING) != 0) {
			// fade out
			fillPixelBuffer(fadeProgress, fadeColor);
			drawPixelBuffer(g, x, y, w, h);
			// Alpha climbs by 64 per frame from 0, so it reaches 256 after four frames and the
			// state becomes clear.
			fadeProgress += fadeStep;
			if (fadeProgress >= 256) {
				stateFlags = STATE_CLEAR;
				fadeState = 2;
			}
		} else if ((stateFlags & STATE_FADED) != 0) {
			// fade in
			fillPixelBuffer(fadeProgress, fadeColor);
			drawPixelBuffer(g, x, y, w, h);
			fadeProgress += fadeStep;
			if (fadeProgress <= 0) {
				stateFlags = 0; // IDLE
				fadeState = 1;
			}
		}
	}

	/**
	 * Paints one frame, drives the engine renderer, and draws overlay effects.
	 * 
	 * @param g the graphics context provided by the LCDUI
	 */
	protected final void paint(Graphics g) {
		if (pendingResource != null) {
			processPendingLoad();
		} else if (engine != null) {
			
			painter.graphics = g;
			engine.render(painter);
		}

		if (GameScreen.getInstance() != null && GameScreen.getInstance().loadingBar.visible) {
			GameScreen.getInstance().loadingBar.paint(g);
		}

		if (GameScreen.getInstance() != null) {
			g.setColor(0xff0000);
		}
	}

	protected final void showNotify() {
	}

	protected final void hideNotify() {
	}

	/**
	 * Drains the accumulated key bitmask since the last read.
	 * 
	 * @return the current key bitmask
	 */
	public final int takeKeyBits() {
		// Keys released since the last read still show once, so a press and release within one
		// tick is not lost.
		int i = keyBits|releasedBits;
		releasedBits = 0;
		return i;
	}

	/**
	 * Maps a raw key code to an internal game key bit.
	 * 
	 * @param keyCode the LCDUI key code
	 * @return the internal game key bit flag, or zero if unmapped
	 */
	public final int mapKey(int keyCode) {
		// Shifts the code by keyOffset so the lowest mapped code lands at index 0. Codes outside
		// the table map to 0.
		if ((keyCode += keyOffset)<0 || keyCode>=keyMap.length)
			return 0;

		return keyMap[keyCode];
	}

	/**
	 * Handles a key-press event.
	 * 
	 * @param keyCode the key code of the pressed key
	 */
	protected final void keyPressed(int keyCode) {
		keyBits |= mapKey(keyCode);
	}

	/**
	 * Handles a key-release event.
	 * 
	 * @param keyCode the key code of the released key
	 */
	protected final void keyReleased(int keyCode) {
		int		i;
		i = mapKey(keyCode);
		// Only bits that were actually down are recorded as released.
		releasedBits |= (keyBits&i);
		keyBits &= ~i;
	}

	/**
	 * Handles a pointer-press event located on the bottom soft buttons.
	 * 
	 * @param x the pointer x coordinate
	 * @param y the pointer y coordinate
	 */
	protected final void pointerPressed(int x, int y) {
		// Touches below bottomTouchY at the left or right edge act as the left and right soft
		// keys.
		if (y > bottomTouchY) {
			if (x < leftTouchX) {
				keyBits |= mapKey(leftSoftKey);
			} else if (x > rightTouchX) {
				keyBits |= mapKey(rightSoftKey);
			}
		}
		if (engine != null) {
			engine.onPointerPressed(x, y);
		}
	}

	/**
	 * Handles a pointer-release event located on the bottom soft buttons.
	 * 
	 * @param x the pointer x coordinate
	 * @param y the pointer y coordinate
	 */
	protected final void pointerReleased(int x, int y) {
		int i;
		if(y > bottomTouchY) {
			if(x < leftTouchX) {
				i = mapKey(leftSoftKey);
				releasedBits |= (keyBits & i);
				keyBits &= ~i;
			} else if(x > rightTouchX) {
				i = mapKey(rightSoftKey);
				releasedBits |= (keyBits & i);
				keyBits &= ~i;
			}
		}
		if (engine != null) {
			engine.onPointerReleased(x, y);
		}
	}

	/** Builds the key map from the given resource, or from the built-in table when it is missing. */
	private void loadKeyTable(String fileName) {
		InputStream		in;
		DataInputStream		dis;
		int		i, code, count, keyMin, keyMax;
		
		if((in = getClass().getResourceAsStream(fileName)) == null) {
			int pos = 0;
			count = keyTable[pos++];
			keyMax = keyTable[pos++];
			keyMin = keyTable[pos++];
			// With the built-in table the lowest code is -11, so the offset is 11. The map spans
			// 57 - (-11) + 1 = 69 entries.
			keyOffset = -keyMin;
			keyMap = new int[keyMax - keyMin + 1];
			for(i = 0; i < count; i++) {
				code = keyTable[pos++];
				// Each entry stores 1 shifted by its bit number. Bit 0 marks the left soft key and
				// bit 1 the right one.
				keyMap[code + keyOffset] = 0x01 << keyTable[pos++];
				if(keyMap[code + keyOffset] == 0x01){
					leftSoftKey = code;
				}else if(keyMap[code + keyOffset] == 0x02){
					rightSoftKey = code;
				}
			}
			return;
		}

		dis = new DataInputStream(in);
		try	{	
			DataUtil.skipHeader(dis);
			count = dis.readInt();
			keyMax = dis.readInt();
			keyMin = dis.readInt();
			keyOffset = -keyMin;
			keyMap = new int[keyMax - keyMin + 1];
			for(i = 0; i < count; i++) {
				code = dis.readInt();
				keyMap[code + keyOffset] = 0x01 << dis.readInt();
				if(keyMap[code + keyOffset] == 0x01){
					leftSoftKey = code;
				}else if(keyMap[code + keyOffset] == 0x02){
					rightSoftKey = code;
				}else if(keyMap[code + keyOffset] == 0x020000){
					gameKeyA = code;
				}else if(keyMap[code + keyOffset] == 0x040000){
					gameKeyB = code;
				}else if(keyMap[code + keyOffset] == 0x080000){
					gameKeyC = code;
				}
			}
			dis.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public final void onTick() {
		long	t0;
		
		// Draining here also clears releasedBits, which takes release information away from any
		// other reader.
		frameKeys = takeKeyBits();

		t0 = System.currentTimeMillis();
		lastTickMillis = t0;

		if(engine != null) {
			engine.updateState();
		}
	}

    private static Class loadClass(final String className) { 
            try {
                    String driverName = className;
                    Class<?> driver = null;
                    if (!driverName.equals("XMessage")
                                    && !driverName.equals("XConnection")) {
                            driver = Class.forName(driverName);
                    } 
                    return (driver);
            } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
            }
    }

	private static Class defaultEngineClass;
	
}
