/*
 * Runs the game screen as a phase-driven state machine. updateState moves the byte phase through
 * bootstrap loading (0, then 4), one first frame (5), a wait for the fade-in (6) and play (7),
 * with pause (8), resume (9), reset (13) and level-disposal (14) branches; render draws what
 * matches the current phase. The last-built instance is kept statically, so other classes such as
 * PauseCanvas read and set phase directly. The level to play and the save data come from an
 * ini-style ClassRegistry and RecordCache stores, which loadState, saveState and the archive
 * methods move between. dispose tears everything down and times itself into Engine.elapsedMs.
 */
package com.gardelin.scene;

import com.gardelin.app.MainMidlet;
import com.gardelin.asset.AssetLoader;
import com.gardelin.cache.ResourceHashTable;
import com.gardelin.engine.Actor;
import com.gardelin.engine.ClassRegistry;
import com.gardelin.engine.Engine;
import com.gardelin.engine.GameCanvas;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.ScreenPainter;
import com.gardelin.engine.SpriteWorld;
import com.gardelin.engine.TickTimer;
import com.gardelin.engine.Viewport;
import com.gardelin.layout.WindowStack;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;
import com.gardelin.scene.m3g.Graphics3DRenderer;
import com.gardelin.scene2.Renderer;
import com.gardelin.script.action.ScriptManager;
import com.gardelin.ui.SpriteTimer;

import script.runtime.core.api.Interpreter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameScreen extends Engine {
    /**
     * Built in phase 0 only when the launch config names an archive, so every use checks it for
     * null.
     */
    public SceneLoader levelMap;
    public SpriteWorld sprites;
    /**
     * Set by each constructor call, so it refers to the most recently created screen.
     */
    public static GameScreen instance;
    /**
     * Filled from MainMidlet.classConfig once per class load, guarded by initialized, and used for
     * name-to-class lookups.
     */
    private static ClassRegistry settings;
    private Renderer renderer;
    public Actor world;
    /**
     * Fixed 40 from the constructor and passed as the step to every world, sprite, map and
     * viewport update.
     */
    public int tickRate;
    private static boolean initialized;
    private SpriteTimer fontSheet;
    public Vector levels;
    public String levelName;
    public Level currentLevel;
    public boolean active;
    /**
     * Current state-machine step read by both updateState and render; 0 starts the bootstrap, 7 is
     * normal play and 8 is paused.
     */
    public byte phase;
    /**
     * Phase to return to after a pause; -1 means none has been saved yet.
     */
    public byte previousPhase;
    /**
     * Accumulates play time across levels because nothing here resets it, unlike playTime, which
     * restarts at 0 when phase 6 hands over to play.
     */
    private long elapsedTime;
    public long playTime;
    private long lastTick;
    private boolean timing;
    /**
     * Numeric value of the ini "alive" key, or -1 when the key is absent.
     */
    public int aliveMark;
    public boolean saveExists;
    private String saveName;
    private String recordName;
    public boolean loaded;
    private String mapName;
    public ObjectNode loader;
    /**
     * Chooses the fade rectangle in phase 3: the camera viewport when true, the full canvas when
     * false.
     */
    public boolean showingMap;
    public int sceneLoads;
    private RecordCache recordStore;
    public static long startStepTime;
    public static long readExtraTime;
    public static long readNodeTime;
    public static long postLoadTime;
    /**
     * Time of the last loading-bar step, so phases 3 and 4 advance the bar at most once every 500
     * ms.
     */
    private long lastRepaintTime;
    /**
     * True only while writeArchive runs saveState and the start tile's save.
     */
    public boolean saving;
    public boolean stopped;
    public boolean ready;
    private String safeConfigPath;
    private String smsConfigPath;

    public static GameScreen getInstance() {
        return GameScreen.instance;
    }

    /**
     * The phase starts at 0 so the first updateState call runs the bootstrap.
     */
    public GameScreen() {
        this.phase = 0;
        this.previousPhase = -1;
        this.saveExists = false;
        this.loaded = false;
        this.showingMap = false;
        this.sceneLoads = 0;
        this.lastRepaintTime = 0L;
        this.saving = false;
        this.stopped = false;
        this.safeConfigPath = "/res_sms_charge/safeConfig.sia";
        this.smsConfigPath = "/res_sms_charge/sms_config.sia";
        this.tickRate = 40;
        // A missing font image is only printed, which leaves fontSheet null.
        if (this.fontSheet == null) {
            try {
                final Image fontImage = Image.createImage("/config/8500.png");
                this.fontSheet = new SpriteTimer(fontImage, 8, 12);
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        GameScreen.instance = this;
        // The static class registry and the SceneNode scratch space are set up once, even when
        // several screens are constructed.
        if (!GameScreen.initialized) {
            GameScreen.initialized = true;
            GameScreen.settings = MainMidlet.classConfig;
            SceneNode.initScratch();
        }
        final String kind = MainMidlet.systemConfig.getString("renderer");
        final boolean modern = kind != null && kind.equals("mascot");
        // A "renderer" setting of "mascot" leaves renderer null; any other value, or none, selects
        // the Graphics3D renderer.
        this.renderer = (modern ? null : new Graphics3DRenderer());
        this.levels = new Vector();
        this.timing = true;
        this.aliveMark = -1;
        this.active = true;
        // Engine-owned helpers are created only when the superclass has none, so an existing
        // handler and loader are kept.
        if (super.inputHandler == null) {
            super.inputHandler = new ResourceHashTable(this.safeConfigPath);
        }
        if (super.assetLoader == null) {
            super.assetLoader = new AssetLoader(this.smsConfigPath);
        }
    }

    public static Class loadClassByName(final String name) {
        return GameScreen.settings.getRegisteredClass(name);
    }

    /**
     * Linear search over levels; a null name matches a level whose nodeName is null, and null is
     * returned when nothing matches.
     */
    private Level findLevel(final String name) {
        for (int i = 0, n = this.levels.size(); i < n; ++i) {
            final Level lv = (Level) this.levels.elementAt(i);
            if (name == null ? lv.nodeName == null : name.equals (lv.nodeName)) {
                return lv;
            }
        }
        return null;
    }

    /**
     * Phase 3 during the teardown makes render show the fade and windows, and phase 5 afterwards
     * replays the first-frame setup for the reloaded level.
     */
    public void reset() {
        this.phase = 3;
        // The turrets' queued walkers restart before the pooled actors are released, as on a
        // portal switch.
        this.levelMap.restartQueuedWalkers();
        this.sprites.endFrame();
        this.sprites.releaseAll();
        this.levelMap.clearLists();
        // Clears the level's dirty marks before its start tile is loaded again.
        this.currentLevel.clearDirty();
        final TreeNode startTile;
        if ((startTile = this.currentLevel.startTile) != null) {
            this.levelMap.startLoad (startTile.textureName, startTile.materialName);
        }
        this.phase = 5;
    }

    public void onEnter() {
    }

    public void onPause() {
    }

    /**
     * Starts the loader on its own thread and also drives it from a TickTimer with a 100 ms delay
     * and period. The caller then sleeps 100 ms and stops the timer, so each call blocks the
     * update loop for about that long.
     */
    public void runLoader() {
        this.phase = 3;
        Engine.canvas.startFadeOut();
        final ObjectNode taskObj = this.loader;
        // Queued walkers restart and the world actor finishes its move before the loader thread
        // can change the scene.
        GameScreen.instance.levelMap.restartQueuedWalkers();
        GameScreen.instance.world.finishMove();
        final Thread taskThr = new Thread (taskObj);
        final TickTimer timer = new TickTimer (taskObj);
        timer.schedule (100L, 100L);
        taskThr.start();
        try {
            Thread.sleep (100L);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        timer.stop();
    }

    /**
     * MainMidlet.windows updates every tick, whatever the phase; phases 1, 3 and any unlisted
     * value do nothing more here.
     */
    protected void updateState() {
        MainMidlet.windows.update();
        switch (this.phase) {
            case 0: {
                // Switching to 4 first makes render paint the black screen and loading bar while
                // the blocking bootstrap below runs.
                this.phase = 4;
                this.active = false;
                GameScreen.instance.loadingBar.reset();
                this.loadingBar.start();
                this.showingMap = true;
                this.stopped = true;
                super.runBootstrap();
                GameScreen.instance.loadingBar.setRange (GameScreen.instance.paramValues[3],
                        GameScreen.instance.paramValues[4]);
                this.sprites = new SpriteWorld (this);
                // The world actor is loaded from its entity file only once and survives later
                // passes through phase 0.
                if (this.world == null) {
                    this.world = (Actor) SceneNode.loadNode (this, "/entities/mars.sia");
                }
                if (super.launchConfig != null) {
                    final String arcName = super.launchConfig.getString ("config");
                    if (arcName != null) {
                        // loadState may set currentLevel; the "map" key of the freshly loaded ini
                        // wins over that level's own map path.
                        this.loadState (arcName);
                        String lvlName;
                        if ((lvlName = super.appConfig.getString ("map")) == null) {
                            lvlName = this.currentLevel.mapPath;
                        }
                        this.levelMap = new SceneLoader (this);
                        this.mapName = lvlName;
                    }
                }
                if (this.currentLevel != null) {
                    this.currentLevel.load (this.currentLevel.mapPath);
                    final TreeNode startTile;
                    if ((startTile = this.currentLevel.startTile) != null) {
                        this.levelMap.startLoad (startTile.textureName, startTile.materialName);
                    }
                    // Each setRange here moves the loading bar to a fixed stage of progress once
                    // its step is done.
                    this.loadingBar.setRange (100, 100);
                }
                Engine.canvas.startFadeIn (0, 8);
                GameScreen.instance.loadingBar.setRange (GameScreen.instance.paramValues[6],
                        GameScreen.instance.paramValues[6]);
                this.loadingBar.stop();
                this.phase = 5;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                this.runLoader();
                break;
            }
            case 3: {
                break;
            }
            case 5: {
                if (this.levelMap != null) {
                    this.levelMap.notifyListener();
                }
                this.sprites.notifyListener();
                // The active flag is saved and restored around the updates, so changes made during
                // this single setup frame do not carry over.
                final boolean wasActive = this.active;
                this.world.update (this, this.tickRate);
                this.active = wasActive;
                this.sprites.update (this, this.tickRate);
                if (this.world.viewport.cameraMode == 1) {
                    this.world.viewport.update (this, this.tickRate);
                }
                this.active = wasActive;
                // After one frame the world actor is stopped (moving false, speed 0) so it stays
                // still while the screen fades in.
                this.phase = 6;
                this.world.moving = false;
                this.world.speed = 0.0f;
                break;
            }
            case 6: {
                // Play starts only once the canvas reports fadeState 1. The clocks, sprite timers
                // and map timers restart from the engine's current frame time, so the fade is not
                // counted as play.
                if (GameCanvas.instance.fadeState == 1) {
                    this.phase = 7;
                    this.playTime = 0L;
                    this.sprites.lastTime = 0L;
                    this.lastTick = Engine.startTimeMillis;
                    this.sprites.updateActors();
                    if (this.levelMap != null) {
                        this.levelMap.advanceTimers();
                    }
                    this.active = true;
                    this.world.onStart();
                }
                if (this.world.viewport.cameraMode == 1) {
                    this.world.viewport.update (this, this.tickRate);
                }
                this.world.moving = false;
                this.world.speed = 0.0f;
                break;
            }
            case 7: {
                if (ScriptManager.ready) {
                    this.scripts.runFrame();
                }
                if (this.timing) {
                    // Adds real milliseconds since the last frame; for example, lastTick 1000 and
                    // frame time 1040 add 40 to both elapsedTime and playTime.
                    final long delta = Engine.startTimeMillis - this.lastTick;
                    this.elapsedTime += delta;
                    this.playTime += delta;
                    this.lastTick = Engine.startTimeMillis;
                }
                // The world actor updates first, then the map and sprites, and the viewport
                // follows last only in camera mode 1.
                this.world.update (this, this.tickRate);
                if (this.levelMap != null) {
                    this.levelMap.update (this, this.tickRate);
                }
                this.sprites.update (this, this.tickRate);
                if (this.world.viewport.cameraMode == 1) {
                    this.world.viewport.update (this, this.tickRate);
                }
                break;
            }
            case 8: {
                // Paused time is not play time: the clock restarts from here on resume.
                this.lastTick = Engine.startTimeMillis;
                break;
            }
            case 9: {
                // Resuming goes straight back to play without the fade-in steps.
                this.phase = 7;
                break;
            }
            case 10: {
                this.onPause();
                break;
            }
            case 13: {
                this.reset();
                break;
            }
            case 14: {
                // Finds the first level with a null nodeName; when one exists and a level is
                // current, the current level is disposed. The phase stays 14.
                Level found = null;
                for (int i = 0; i < this.levels.size(); ++i) {
                    final Level lv = (Level) this.levels.elementAt (i);
                    if (lv.nodeName == null) {
                        found = lv;
                        break;
                    }
                }
                if (found != null && this.currentLevel != null) {
                    this.currentLevel.dispose();
                }
                break;
            }
        }
    }

    /**
     * Phases 0, 5 and 10 draw only a black screen, while phases 6 to 9 draw the scene through
     * renderHud and then the window stack.
     */
    public void render(final ScreenPainter g) {
        switch (this.phase) {
            case 0: {
                g.graphics.setColor (0);
                g.graphics.fillRect (0, 0, Engine.canvas.getWidth(),
                        Engine.canvas.getHeight());
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                final long now = System.currentTimeMillis();
                // With lastRepaintTime at 0 the first frame always steps the bar; after that, a
                // frame at 1600 ms following one at 1000 ms steps it again.
                if (now - this.lastRepaintTime > 500L) {
                    super.loadingBar.increment();
                    this.lastRepaintTime = System.currentTimeMillis();
                }
                if (this.showingMap) {
                    Engine.canvas.stepFade (g.graphics, this.world.viewport.originX,
                            this.world.viewport.originY, this.world.viewport.width, this.world.viewport.height);
                } else {
                    Engine.canvas.stepFade (g.graphics, 0, 0, Engine.canvas.getWidth(),
                            Engine.canvas.getHeight());
                }
                WindowStack.drawAll (g);
                break;
            }
            case 4: {
                final long now = System.currentTimeMillis();
                if (now - this.lastRepaintTime > 500L) {
                    super.loadingBar.increment();
                    this.lastRepaintTime = System.currentTimeMillis();
                }
                g.graphics.setColor (0);
                g.graphics.fillRect (0, 0, Engine.canvas.getWidth(),
                        Engine.canvas.getHeight());
                super.loadingBar.paint (g.graphics);
                break;
            }
            case 5: {
                g.graphics.setColor (0);
                g.graphics.fillRect (0, 0, Engine.canvas.getWidth(),
                        Engine.canvas.getHeight());
                break;
            }
            case 6: {
                this.renderHud (g);
                final Viewport cam = this.world.viewport;
                // The scene is drawn before the fade so the fade covers it, except that the first
                // load draws the windows before fading.
                if (this.sceneLoads == 1) {
                    WindowStack.drawAll (g);
                    // The first scene load fades a fixed 240x320 area instead of the camera rect.
                    Engine.canvas.stepFade (g.graphics, 0, 0, 240, 320);
                    break;
                }
                Engine.canvas.stepFade (g.graphics, cam.originX, cam.originY, cam.width, cam.height);
                WindowStack.drawAll (g);
                break;
            }
            case 7: {
                this.renderHud (g);
                WindowStack.stack.size();
                WindowStack.drawAll (g);
                break;
            }
            case 8: {
                this.renderHud (g);
                WindowStack.drawAll (g);
                break;
            }
            case 9: {
                this.renderHud (g);
                WindowStack.drawAll (g);
                break;
            }
            case 15: {
                // The render pass moves phase 15 to 14, so the level lookup in updateState runs on
                // the next update.
                this.phase = 14;
                break;
            }
            case 10: {
                g.graphics.setColor (0);
                g.graphics.fillRect (0, 0, Engine.canvas.getWidth(),
                        Engine.canvas.getHeight());
                break;
            }
        }
    }

    /**
     * begin and end bracket every draw call with the world actor as camera. A renderTask script,
     * when set, replaces the built-in sprite and map drawing.
     */
    private void renderHud(final ScreenPainter g) {
        this.renderer.begin (g.graphics);
        this.renderer.setCamera (this.world);
        if (super.renderTask != null) {
            ((Interpreter) MainMidlet.console).call (super.renderTask, g);
        } else {
            this.sprites.drawAll (this.renderer);
            if (this.levelMap != null) {
                this.levelMap.render (this.renderer);
            }
        }
        this.renderer.end();
    }

    /**
     * Returns null when the name is not registered or the class cannot be instantiated with its
     * public no-argument constructor.
     */
    public static SceneNode createInstance(final String name) {
        final Class cls;
        if ((cls = GameScreen.settings.getRegisteredClass (name)) != null) {
            try {
                return (SceneNode) cls.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    public final void dispose() {
        // Engine.elapsedMs holds the start time here and the duration of the whole teardown after
        // the last line.
        Engine.elapsedMs = System.currentTimeMillis();
        this.levelName = null;
        this.recordName = null;
        this.saveName = null;
        this.mapName = null;
        if (this.levelMap != null) {
            this.levelMap.dispose();
            this.levelMap = null;
        }
        if (this.sprites != null) {
            this.sprites.dispose();
            this.sprites = null;
        }
        if (this.world != null) {
            this.world.dispose();
            this.world = null;
        }
        if (this.levels != null) {
            this.levels.removeAllElements();
            this.levels = null;
        }
        if (this.currentLevel != null) {
            this.currentLevel.dispose();
            this.currentLevel = null;
        }
        if (this.renderer != null) {
            this.renderer.dispose();
        }
        if (this.loader != null) {
            this.loader.dispose();
        }
        // The save store held at teardown is deleted, not just released.
        if (this.recordStore != null) {
            RecordCache.deleteStore (this.recordStore);
            this.recordStore = null;
        }
        // Clears the loader's static current layer so it no longer refers to this screen's scene.
        SceneLoader.currentLayer = null;
        super.dispose();
        Engine.elapsedMs = System.currentTimeMillis() - Engine.elapsedMs;
    }

    /**
     * Reads the header keys "save", "game", "alive" and "name" from appConfig; a non-numeric
     * "alive" value makes Integer.valueOf throw NumberFormatException.
     */
    public final void readHeader() {
        this.saveExists = super.appConfig.getBoolean ("save");
        this.recordName = super.appConfig.getString ("game");
        final String markVal;
        if ((markVal = (String) super.appConfig.entries.get ("alive")) == null) {
            this.aliveMark = -1;
        } else {
            this.aliveMark = Integer.valueOf (markVal).intValue();
        }
        this.saveName = super.appConfig.getString ("name");
    }

    /**
     * Replaces appConfig with the archive's ini, then overlays a saved record on it when saving is
     * enabled and the save store exists. The "level" key, which saveState writes, then picks the
     * level to start.
     */
    public final void loadState(final String arcName) {
        super.appConfig = new ClassRegistry (arcName);
        this.readHeader();
        String startLevel = this.levelName;
        if (this.saveExists) {
            if (RecordCache.exists (this.saveName)) {
                if (this.saveName != null) {
                    this.recordStore = new RecordCache (this.saveName);
                }
                if (this.recordStore == null) {
                    // Falls back to the shared save store when no save name was given.
                    this.recordStore = MainMidlet.getSaveStore();
                }
                if (this.recordName == null) {
                    this.recordName = "game";
                }
                if (this.recordStore.contains (this.recordName)) {
                    final RecordRef rec = this.recordStore.getEntry (this.recordName);
                    final RecordInputStream in = new RecordInputStream (rec);
                    try {
                        // The saved record is parsed into the same registry, so its keys override
                        // those read from the archive.
                        super.appConfig.load (new DataInputStream (in), false);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        in.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                this.recordStore.release();
                this.recordStore = null;
            }
            try {
                // Called whenever saving is enabled, even when no save store was found.
                this.world.onStop();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        final String newLevel;
        if ((newLevel = super.appConfig.getString ("level")) != null) {
            startLevel = newLevel;
        }
        // The app ini names the one level and its map; it is built on first use.
        if ((this.currentLevel = this.findLevel (startLevel)) == null && startLevel != null) {
            this.levels.addElement (this.currentLevel = new Level (startLevel, super.appConfig.getString ("map"), true, null));
        }
    }

    /**
     * Does nothing unless the header enabled saving; it opens the store the same way loadState
     * does and falls back to the record name "game".
     */
    public final void saveState() {
        if (this.saveExists) {
            if (this.saveName != null) {
                this.recordStore = new RecordCache (this.saveName);
            }
            if (this.recordStore == null) {
                this.recordStore = MainMidlet.getSaveStore();
            }
            if (this.recordName == null) {
                this.recordName = "game";
            }
            final RecordRef rec = this.recordStore.getEntry (this.recordName);
            final RecordOutputStream out = new RecordOutputStream (rec);
            try {
                // Raw ini bytes, since loadState reads the record back with the ini parser.
                out.write (("level=" + this.currentLevel.nodeName).getBytes());
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            this.recordStore.release();
            this.recordStore = null;
        }
    }

    /**
     * Copies the stores prefixed "archive_" back into the save store and the current level's
     * store; any store held beforehand is released first so it is not leaked.
     */
    public final void restoreArchive() {
        if (this.recordStore != null) {
            this.recordStore.release();
            this.recordStore = null;
        }
        // Opens the archive copy of the save store and copies it over the live one; the current
        // level's store is restored the same way below.
        this.recordStore = new RecordCache (("archive_" + this.saveName));
        this.recordStore.copyTo (this.saveName);
        this.recordStore.release();
        this.recordStore = null;
        if (GameScreen.instance.currentLevel.store != null) {
            GameScreen.instance.currentLevel.store.release();
            GameScreen.instance.currentLevel.store = null;
        }
        GameScreen.instance.currentLevel.store = new RecordCache (("archive_" + GameScreen.instance.currentLevel.nodeName));
        GameScreen.instance.currentLevel.store.copyTo (GameScreen.instance.currentLevel.nodeName);
        GameScreen.instance.currentLevel.store.release();
        GameScreen.instance.currentLevel.store = null;
    }

    /**
     * Reverse of restoreArchive: saves first, then copies the save store and the current level's
     * store into stores prefixed "archive_". The saving flag is set only around the save calls.
     */
    public final void writeArchive() {
        // saveState and the start tile's save run first, so the copies below contain the newest
        // data.
        this.saving = true;
        this.saveState();
        try {
            GameScreen.instance.currentLevel.startTile.save();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.saving = false;
        this.recordStore = new RecordCache (this.saveName);
        this.recordStore.copyTo (("archive_" + super.appConfig.getString ("name")));
        this.recordStore.release();
        this.recordStore = null;
        GameScreen.instance.currentLevel.store = new RecordCache (GameScreen.instance.currentLevel.nodeName);
        GameScreen.instance.currentLevel.store.copyTo ("archive_" + GameScreen.instance.currentLevel.nodeName);
        GameScreen.instance.currentLevel.store.release();
        GameScreen.instance.currentLevel.store = null;
    }

    /**
     * Deletes the known save and archive stores, each only if it exists. showingMap is set, so a
     * phase 3 fade then uses the camera rectangle.
     */
    public final void clearRecords() {
        this.showingMap = true;
        if (RecordCache.exists ("mgame")) {
            RecordCache.deleteStore ("mgame");
        }
        if (RecordCache.exists (MainMidlet.gameName())) {
            RecordCache.deleteStore (MainMidlet.gameName());
        }
        if (RecordCache.exists ("one")) {
            RecordCache.deleteStore ("one");
        }
        if (RecordCache.exists ("archive_one")) {
            RecordCache.deleteStore ("archive_one");
        }
    }

    static {
        GameScreen.initialized = false;
    }
}
