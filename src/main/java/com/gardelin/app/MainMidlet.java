/*
 * Entry point of the MIDlet. The constructor builds the shared static state: logger, canvas,
 * window stack and two registries. It maps nine script-visible names to engine classes and
 * remembers the start scene. startApp asks the canvas to load that scene. shutdown releases the
 * save store, lets destroyApp stop the engine timer and then notifies the platform. Other code
 * reaches this state through the public static fields and instance.
 */
package com.gardelin.app;

import script.runtime.core.api.Interpreter;
import com.gardelin.dispatch.PrintStreamLogger;
import com.gardelin.engine.ClassRegistry;
import com.gardelin.engine.Engine;
import com.gardelin.engine.GameCanvas;
import com.gardelin.layout.WindowStack;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    /**
     * Created in the constructor with this MIDlet, and used by startApp to load the start scene.
     */
    public static GameCanvas   canvas;

    public static WindowStack          windows;
    /** Raw system config */
    public static ClassRegistry             systemConfig;
    /**
     * Maps names to Class objects; findClass reads it, and the constructor registers the built-in
     * names after reading class.def.
     */
    public static ClassRegistry             classConfig;
    public static PrintStreamLogger         console;
    /**
     * Set in the constructor so static code can reach the running MIDlet.
     */
    public static MainMidlet  instance;
    /**
     * Opened lazily by getSaveStore and cleared by releaseSaveStore.
     */
    public static RecordCache     saveStore;
    /**
     * These Class caches are static, so a second construction in the same VM reuses them instead
     * of calling Class.forName again.
     */
    private static Class engineClass;
    private static Class gameClass;
    private static Class genericClass;
    private static Class actorClass;
    private static Class playerClass;
    private static Class spawnerClass;
    private static Class locatorClass;
    private static Class portalClass;
    private static Class windowClass;

    public boolean started;
    /**
     * Read by requestUpgrade; when null, no platform request is made and the app just shuts down.
     */
    public String upgradeUrl;
    public boolean upgradeRequested;
    /** Scene file to load on startApp (from ini key "start") */
    private String startScene;

    /**
     * Order matters: the logger exists before the canvas and registries, and class.def is read and
     * resolved before any name is registered.
     */
    public MainMidlet() {
        this.upgradeRequested = false;

        instance = this;
        console  = new PrintStreamLogger(System.out);
        // Installed first so the interpreter has a logger before any other object is built.
        Interpreter.setLogger(console);

        canvas = new GameCanvas(this);

        windows = new WindowStack();
        
        systemConfig = new ClassRegistry("/config/system.ini");
        classConfig  = new ClassRegistry("/config/class.def");
        classConfig.resolveClasses();

        ClassRegistry registry = classConfig;

        // rRegistry and registry both refer to the static classConfig, so "engine" lands in the
        // same registry as the other names.
        ClassRegistry rRegistry = this.classConfig;

        String name;
        Class classLoaded;

        // Each block looks up a cached Class, loads it on first use, then registers it under a
        // name; for example "actor" maps to Walker and "player" to Actor.
        name = "engine";
        if ((classLoaded = engineClass) == null) {
            classLoaded = (engineClass = loadClass("com.gardelin.engine.Engine"));
        }
        rRegistry.register(name, classLoaded);

        name = "game";
        if ((classLoaded = gameClass) == null) {
            classLoaded = (gameClass = loadClass("com.gardelin.scene.GameScreen"));
        }
        registry.register(name, classLoaded);

        name = "generic";
        if ((classLoaded = genericClass) == null) {
            classLoaded = (genericClass = loadClass("com.gardelin.engine.Component"));
        }
        registry.register(name, classLoaded);

        name = "actor";
        if ((classLoaded = actorClass) == null) {
            classLoaded = (actorClass = loadClass("com.gardelin.engine.Walker"));
        }
        registry.register(name, classLoaded);

        name = "player";
        if ((classLoaded = playerClass) == null) {
            classLoaded = (playerClass = loadClass("com.gardelin.engine.Actor"));
        }
        registry.register(name, classLoaded);

        name = "spawner";
        if ((classLoaded = spawnerClass) == null) {
            classLoaded = (spawnerClass = loadClass("com.gardelin.scene.Turret"));
        }
        registry.register(name, classLoaded);

        name = "locator";
        if ((classLoaded = locatorClass) == null) {
            classLoaded = (locatorClass = loadClass("com.gardelin.scene.LevelNode"));
        }
        registry.register(name, classLoaded);

        name = "portal";
        if ((classLoaded = portalClass) == null) {
            classLoaded = (portalClass = loadClass("com.gardelin.scene.ObjectNode"));
        }
        registry.register(name, classLoaded);

        name = "window";
        if ((classLoaded = windowClass) == null) {
            classLoaded = (windowClass = loadClass("com.gardelin.layout.Scene"));
        }
        registry.register(name, classLoaded);

        // If this is null, startApp loads nothing.
        this.startScene = systemConfig.getString("start");
        this.started = true;

        systemConfig.getBoolean("debug");
    }

    /**
     * Also names the save store record store, so systemConfig must be loaded before getSaveStore
     * is called.
     */
    public static String gameName() {
        return systemConfig.getString("name");
    }

    /** Lookup dynamic class from config/class.def */
    public static Class findClass(String className) {
        // Returns null rather than throwing if called before the constructor has set classConfig.
        return classConfig == null ? null : classConfig.getRegisteredClass(className);
    }

    /** The engine's timer stops with the MIDlet. */
    protected void destroyApp(boolean w) {
        // No engine may exist yet when the MIDlet is destroyed, hence the null check.
        if (Engine.instance != null) {
            Engine.instance.stopTimer();
        }
    }

    protected void pauseApp() {
    }

    /**
     * startApp can run again after a pause; the canvas is only asked to load when its
     * loadRequested flag is false and a start scene is configured.
     */
    protected void startApp() {
        if (!canvas.loadRequested
                && this.startScene != null) {
            canvas.loadResource(this.startScene);
        }
    }

    /**
     * RMS serialization self-test. Returns true if all fields survive a write/read round-trip.
     */
    public static boolean verifySerialization() {
        // The values must be read back in the same order they were written. The long is compared
        // with 63577148, the float with 10.3F, the int with 1 and the string with "Example
        // Studio". An IOException while reading leaves passed false.
        long longX;
        float floatY;
        String strW;
        String test;
        RecordInputStream dis;
        RecordOutputStream dos;
        RecordCache rs1;
        RecordCache rs;
        RecordRef record;
        boolean passed;
        passed = false;
        longX = 63577148L;
        floatY = 10.3F;
        strW = "Example Studio";
        test = "TicTacToe";
        String fileContent_ = "TickTacToeContent";
        rs = new RecordCache(test);
        // Keeps the original store object so that exactly this object is closed below.
        rs1 = rs;
        record = rs.getEntry(fileContent_);
        dos = new RecordOutputStream(record);
        try {
            dos.writeBoolean(true);
            dos.writeInt(1);
            dos.writeShort(-30);
            dos.writeLong(longX);
            dos.writeFloat(floatY);
            dos.writeUTF(strW);
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The store is closed and reopened, so the read must come from persisted data, not an
        // in-memory copy.
        RecordCache.closeStore(rs1);
        rs1 = new RecordCache(test);
        // Holds the reopened store so the same object can be deleted at the end.
        RecordCache _rs1 = rs1;
        record = rs1.getEntry(fileContent_);
        String s = strW;
        long l = longX;
        float f = floatY;
        dis = new RecordInputStream(record);
        try {
            Boolean boolean1 = new Boolean(dis.readBoolean());
            Boolean boolean2 = new Boolean(true);
            boolean flag4 = false;
            int j = 0;
            float f1;
            String s1;

            j = dis.readInt();
            // Read only to move past the short, so that the long is read from the right position.
            dis.readShort();
            l = dis.readLong();
            f1 = dis.readFloat();
            s1 = dis.readString();

            // flag4 is true only when the boolean, int, long, float and string all match.
            if (!boolean1.equals(boolean2) || j != 1 || l != longX || f1 != f || !s1.equals(s)) {
                flag4 = false;
            } else {
                flag4 = true;
            }
            passed = flag4;

            dis.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The test store is deleted whether the check passed or failed.
        RecordCache.deleteStore(_rs1);
        return passed;
    }

    /**
     * Clean shutdown: release RMS, call destroyApp, notify AMS.
     */
    public final void shutdown() {
        // destroyApp exceptions are caught and printed, so notifyDestroyed is reached even if
        // stopping the engine fails.
        releaseSaveStore();
        try {
            destroyApp(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Shuts down once, whether or not the platform request succeeds.
     */
    public final void requestUpgrade() {
        // Each path calls shutdown once: on success it returns right after, and on
        // ConnectionNotFoundException it falls through to the final call.
        if (this.upgradeUrl != null) {
            try {
                platformRequest(this.upgradeUrl);
                shutdown();
                return;
            } catch (ConnectionNotFoundException connectionnotfoundexception) {
                connectionnotfoundexception.printStackTrace();
            }
        }
        shutdown();
    }

    /**
     * Each call after the first returns the same store until releaseSaveStore clears it.
     */
    public static final RecordCache getSaveStore() {
        if (saveStore == null) {
            saveStore = new RecordCache(gameName());
        }

        return saveStore;
    }

    /**
     * Nulling the field makes the next getSaveStore open a new store; a second release call does
     * nothing.
     */
    public static final void releaseSaveStore() {
        if (saveStore != null) {
            saveStore.release();
            saveStore = null;
        }
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so it propagates out of the
     * constructor; the two listed names return null without lookup.
     */
    private static Class loadClass(String string) {
        try {
            return string.equals("XMessage") || string.equals("XConnection") ? null : Class.forName(string);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
