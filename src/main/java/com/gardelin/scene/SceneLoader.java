/*
 * Builds a scene from a main layer file and an optional second one, then drives the turrets and
 * object nodes it collects in the groups and sprites vectors. loadScene tears down the old layers,
 * opens or reuses the main layer, and opens the second. It then reads main then second with the
 * static loading flags and currentLayer set for ObjectNode.readExtra, copies second-layer bindings
 * onto sprites, and resolves turret name references. It finishes by adding the world actor and
 * restoring saved state from the start tile's level store. The per-frame methods and the save pair
 * writeState and onRestore walk the same two vectors in list order.
 */
package com.gardelin.scene;

import com.gardelin.collision.ColliderLoader;
import com.gardelin.engine.Actor;
import com.gardelin.engine.SpriteWorld;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.SharedCache;
import com.gardelin.engine.Walker;
import com.gardelin.scene2.Renderer;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;

public final class SceneLoader extends SceneNode implements Runnable {

    private GameScreen game;
    /**
     * Set by loadScene from GameScreen.showingMap; quick loads take their progress ranges from
     * paramValues[4..6] instead of the fixed 0 to 100 steps.
     */
    public boolean quickLoad = true;
    private SceneNodeLoader mainLayer;
    public SceneNodeLoader secondLayer;
    /**
     * Turrets of the loaded scene, walked in order by update, run, notifyListener and the save
     * methods.
     */
    public Vector groups;
    /**
     * ObjectNode triggers of the loaded scene, tested by findCollision and drawn by render.
     */
    public Vector sprites;

    public SceneLoader(GameScreen game) {
        this.game = game;
        this.groups = new Vector();
        this.sprites = new Vector();
    }

    //means if loading owner is the main layer !
    public static boolean loading = false;
    public static int loadCount = 0;
    /**
     * Layer whose name table ObjectNode.readExtra resolves against; loadScene points it at
     * whichever layer is being opened or read.
     */
    public static SceneNodeLoader currentLayer;

    public final void startLoad(String string, String string0) {
        this.loadScene(string, string0);
    }

    /**
     * Returns the first object node that contains the walker and whose trigger conditions pass, or
     * null. Overlapping nodes that are refused get hitCount raised and the scan moves on, while
     * non-overlapping ones get hitCount reset to 0.
     */
    public final ObjectNode findCollision(Walker walker) {
        int sprites = this.sprites.size();
        for (int i = 0; i < sprites; i++) {
            ObjectNode sprite = (ObjectNode) this.sprites.elementAt(i);
            float dx = Math.abs(sprite.position[0] - walker.position[0]);
            float dz = Math.abs(sprite.position[2] - walker.position[2]);
            // Circle test in the XZ plane, with the per-axis check rejecting before the squared
            // distance is computed. For example, radius 1, dx 0.8 and dz 0.7 pass the axis check,
            // but 0.64 + 0.49 = 1.13 > 1, so it misses. Bit 0x80 must also be set, and loadScene
            // copies it from the binding's compressed value.
            if (!(dx > sprite.radius) && !(dz > sprite.radius)
                    && dx * dx + dz * dz <= sprite.radius * sprite.radius
                    && (sprite.flagBits & 0x80L) != 0L) {
                sprite.hitCount++;
                GameScreen screen = GameScreen.instance;
                Actor actor = screen.world;
                boolean accepted;
                check: {
                    if (sprite.binding != null) {
                        SpriteWorld renderer = screen.sprites;
                        boolean passed;
                        // A binding whose size is above -1 refuses while the actor needs no
                        // redraw, calling onResume. An uncached binding on a tile with state 1
                        // refuses while the sprite world is busy, calling onPause.
                        if (sprite.binding.size > -1 && !actor.needsRedraw()) {
                            actor.onResume();
                            passed = false;
                        } else if (!sprite.binding.cached && sprite.node != null && sprite.node.state == 1
                                && !renderer.isIdle()) {
                            actor.onPause();
                            passed = false;
                        } else {
                            passed = true;
                        }
                        if (!passed) {
                            accepted = false;
                            break check;
                        }
                        // A cached binding on a tile with state 1 accepts at once and skips the
                        // checks below.
                        if (sprite.binding.cached && sprite.node != null && sprite.node.state == 1) {
                            accepted = true;
                            break check;
                        }
                    }
                    // Flag bit 4 refuses while no redraw is needed, and an idle sprite world
                    // accepts. Otherwise the actor's onShow is called and the node is refused.
                    if ((sprite.flags & 4) != 0 && !actor.needsRedraw()) {
                        accepted = false;
                    } else if (screen.sprites.isIdle()) {
                        accepted = true;
                    } else {
                        actor.onShow();
                        accepted = false;
                    }
                }
                if (accepted) {
                    sprite.hitCount = 0;
                    return sprite;
                }
            } else {
                sprite.hitCount = 0;
            }
        }
        return null;
    }

    /**
     * Runs the whole load on the calling thread and ends with a 100 ms sleep. An IOException while
     * reading layers is printed and both loading flags are cleared, but the steps after the try
     * block still run.
     */
    public final void loadScene(String file1, String file2) {
        if (GameScreen.instance.showingMap) {
            quickLoad = true;
        } else {
            quickLoad = false;
        }

        GameScreen.instance.loadingBar.reset();
        if (!quickLoad) {
            GameScreen.instance.loadingBar.setRange(0, 10);
        }

        GameScreen.instance.sceneLoads++;
        if (GameScreen.instance.world != null) {
            GameScreen.instance.world.onStart();
        }
        if (!quickLoad) {
            GameScreen.instance.loadingBar.setRange(10, 15);
        }

        SpriteWorld frameDirector = GameScreen.getInstance().sprites;
        frameDirector.endFrame();
        // The main layer survives only when flag bit 0x20000000000 is set; the second layer is
        // always disposed.
        if (this.mainLayer != null && (this.mainLayer.flagBits & 0x20000000000L) == 0L) {
            this.mainLayer.dispose();
            this.mainLayer = null;
        }
        if (this.secondLayer != null) {
            this.secondLayer.dispose();
            this.secondLayer = null;
        }

        if (quickLoad) {
            GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[4], GameScreen.instance.paramValues[5]);
        } else {
            GameScreen.instance.loadingBar.setRange(15, 20);
        }

        // Emptied before reading; the reused-layer branch below refills them from the kept layer's
        // children.
        this.groups.removeAllElements();
        this.sprites.removeAllElements();

        try {
            if (!quickLoad) {
                GameScreen.instance.loadingBar.setRange(20, 25);
            }

            // The static loading flag makes ObjectNode.readExtra read the full record instead of
            // only its radius, and is true only while the main layer is opened and read.
            SceneNodeLoader.loading = true;
            loadCount = 0;
            loading = true;

            if (!quickLoad) {
                GameScreen.instance.loadingBar.setRange(25, 40);
            }

            DataInputStream mainStream = null;

            // reuse a layer already kept by the level, if there is one
            SceneNodeLoader keptLayer = null;
            // A SceneNodeLoader already in the level's sprites list whose nodeName equals file1 is
            // reused. In that case nothing is opened and mainStream stays null, so the main read
            // below is skipped and the layer's children are registered again instead.
            Level level = this.game.currentLevel;
            if (file1 != null && level.sprites != null) {
                for (int i = 0; i < level.sprites.size(); i++) {
                    SceneNodeLoader sceneNodeLoader = (SceneNodeLoader) level.sprites.elementAt(i);
                    if (file1.equals(sceneNodeLoader.nodeName)) {
                        keptLayer = sceneNodeLoader;
                        break;
                    }
                }
            }
            this.mainLayer = keptLayer;
            boolean reusedLayer = false;
            if (this.mainLayer == null) {
                this.mainLayer = new SceneNodeLoader(this.game, this);
                currentLayer = this.mainLayer;
                mainStream = this.mainLayer.open(file1);
            } else {
                reusedLayer = true;
            }

            DataInputStream secondStream = null;

            if (!quickLoad) {
                GameScreen.instance.loadingBar.setRange(40, 55);
            }
            // The second layer is opened only for a non-empty file2, with loading cleared and
            // currentLayer pointed at it. Both files are opened before either is read.
            if (file2 != null && file2.length() != 0) {
                this.secondLayer = new SceneNodeLoader(this.game, this);
                loading = false;
                currentLayer = this.secondLayer;
                secondStream = this.secondLayer.open(file2);
            }

            if (!quickLoad) {
                GameScreen.instance.loadingBar.setRange(55, 65);
            }

            this.game.sprites.releaseAll();

            loading = true;

            // loading is true around the main layer's read and false around the second's, matching
            // the layer that currentLayer names.
            if (mainStream != null) {
                currentLayer = this.mainLayer;
                this.mainLayer.readContent(mainStream);
                mainStream.close();
            }

            loading = false;
            if (!quickLoad) {
                GameScreen.instance.loadingBar.setRange(65, 85);
            }

            if (this.secondLayer != null && secondStream != null) {
                currentLayer = this.secondLayer;
                this.secondLayer.readContent(secondStream);
                secondStream.close();
            }

            if (reusedLayer && this.mainLayer != null) {

                if (this.mainLayer.layerCount > 0) {
                    this.game.sprites.setLayerCount(this.mainLayer.layerCount);
                }

                // Each child goes to the first matching branch. Turrets go to groups, object nodes
                // to sprites, actors with neither bit of 0x1800 to the active list at the main
                // layer's priority, and everything else to the active list. Flag bit 1 first
                // copies mode into priority.
                if (this.mainLayer.childNodes != null) {
                    for (int i = 0; i < this.mainLayer.childNodes.size(); i++) {
                        SceneNode node = (SceneNode) this.mainLayer.childNodes.elementAt(i);
                        if ((node.flagBits & 1L) != 0L) {
                            node.priority = node.mode;
                        }
                        SceneLoader owner = this.mainLayer.context;
                        if (node instanceof Turret) {
                            owner.groups.addElement(node);
                        } else if (node instanceof ObjectNode) {
                            owner.sprites.addElement(node);
                        } else if (node instanceof Actor && (node.flagBits & 0x1800L) == 0L) {
                            node.priority = (byte) owner.mainLayer.layer;
                            owner.game.sprites.activeList.addElement(node);
                        } else {
                            owner.game.sprites.activeList.addElement(node);
                        }
                    }

                    // add the colliders stored for the current start tile
                    ColliderLoader colliders = this.mainLayer.extras;
                    // Colliders are stored per tile index; indexOf gives -1 when the start tile
                    // has none, and that list is skipped.
                    byte startIndex = GameScreen.instance.currentLevel.startTile.index;
                    int index = ColliderLoader.indexOf(colliders.staticIds, startIndex);
                    if (index != -1) {
                        ColliderLoader.appendAll(GameScreen.instance.sprites.regions, colliders.staticColliders[index]);
                    }
                    index = ColliderLoader.indexOf(colliders.colliderIds, startIndex);
                    if (index != -1) {
                        ColliderLoader.appendAll(GameScreen.instance.sprites.dirtyList, colliders.colliders[index]);
                    }
                }
            }

            SceneNodeLoader bindingLayer;
            // Each second-layer binding copies its compressed and readOnly values into bits 0x80 and
            // 8 of the sprite with the same name and binds its tile; names with no sprite are
            // skipped.
            if (this.secondLayer != null && (bindingLayer = this.secondLayer).bindings != null) {
                Level tileLevel = GameScreen.instance.currentLevel;
                for (int i = 0; i < bindingLayer.bindings.length; i++) {
                    Descriptor binding = bindingLayer.bindings[i];
                    ObjectNode sprite = bindingLayer.context.findSprite(binding.name);
                    if (sprite != null) {
                        if (!binding.compressed) {
                            sprite.flagBits &= ~0x80L;
                        } else {
                            sprite.flagBits |= 0x80L;
                        }
                        if (!binding.readOnly) {
                            sprite.flagBits &= ~8L;
                        } else {
                            sprite.flagBits |= 8L;
                        }
                        sprite.binding = binding;
                        // findTile may find no tile, which leaves node null, and ObjectNode.run
                        // then does nothing for this sprite.
                        sprite.node = tileLevel.findTile(binding.path);
                    }
                }
            }

            this.game.sprites.prepareFrame();

            SceneNodeLoader.loading = false;

        } catch (IOException e) {
            // With both flags cleared, later readExtra calls read only a radius.
            e.printStackTrace();
            SceneNodeLoader.loading = false;
            loading = false;
        }

        if (quickLoad) {
            GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[5], GameScreen.instance.paramValues[6]);
        } else {
            GameScreen.instance.loadingBar.setRange(85, 100);
        }

        /*
         * Correct path references to turret objects
         */
        if (this.groups != null) {
            // Turret items hold sprite names until this point. Each name is replaced by the walker
            // found in the sprite world or, failing that, in the level, and that walker's spawner
            // is set to the turret; unknown names are dropped.
            for (int i = 0; i < this.groups.size(); i++) {
                Turret turret = (Turret) this.groups.elementAt(i);
                SpriteWorld sprites = GameScreen.instance.sprites;
                int length = turret.items.size();
                Level tileLevel = GameScreen.instance.currentLevel;
                // The walk runs backward so that removeElementAt does not shift items not yet
                // visited. For example, with items [a, b, c] and b unknown, index 2 is replaced,
                // index 1 is removed, and a is still at index 0.
                for (int i0 = length - 1; i0 >= 0; i0--) {
                    String name = (String) turret.items.elementAt(i0);
                    sprites.findByName(name);
                    SceneNode walker;
                    if ((walker = (Walker) sprites.findByName(name)) == null) {
                        walker = (Walker) tileLevel.findSprite(name);
                    }
                    if (walker != null) {
                        walker.spawner = turret;
                        turret.items.setElementAt(walker, i0);
                    } else {
                        turret.items.removeElementAt(i0);
                    }
                }
                int slots = turret.slots.size();
                for (int i1 = 0; i1 < slots; i1++) {
                    Chaser chaser = (Chaser) turret.slots.elementAt(i1);
                    // A slot's owner holds a name String until it is resolved. If the sprite world
                    // lacks it, owner takes the level's lookup result, which may be null.
                    if (chaser != null && chaser.owner != null) {
                        SceneNode sprite = sprites.findByName((String) chaser.owner);
                        if (sprite == null) {
                            chaser.owner = tileLevel.findSprite((String) chaser.owner);
                        } else {
                            chaser.owner = sprite;
                        }
                    }
                }
            }
        }

        GameScreen screen = GameScreen.instance;
        Actor world = screen.world;
        // The world actor takes the main layer's layer as its priority, so mainLayer must be set
        // here.
        world.priority = (byte) this.mainLayer.layer;
        game.sprites.addObject(world);

        world.onEvent(screen.currentLevel);

        // Saved state comes back in two passes around postLoad. The first reads the record keyed
        // by the start tile's name through the level map's onRestore, creating the store if
        // missing. The second restores the sprite world only if RecordCache.exists reports the
        // store, then drops the store reference.
        if (screen.saveExists) {
            TreeNode startNode = screen.currentLevel.startTile;
            if (startNode != null) {
                try {
                    if (startNode.owner.store == null) {
                        startNode.owner.store = new RecordCache(((SceneNode) startNode.owner).nodeName);
                    } else {
                        RecordCache.openStore(startNode.owner.store);
                    }
                    if (startNode.owner.store.contains(startNode.name)) {
                        RecordRef ref = startNode.owner.store.getEntry(startNode.name);
                        RecordInputStream in = new RecordInputStream(ref);
                        GameScreen.instance.levelMap.onRestore(in);
                        in.close();
                    }
                    RecordCache.closeStore(startNode.owner.store);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        frameDirector.postLoad();
        if (screen.saveExists) {
            TreeNode startNode = screen.currentLevel.startTile;
            if (startNode != null) {
                boolean opened = true;
                if (startNode.owner.store == null) {
                    if (RecordCache.exists(((SceneNode) startNode.owner).nodeName)) {
                        startNode.owner.store = new RecordCache(((SceneNode) startNode.owner).nodeName);
                    } else {
                        // nothing saved for this level yet
                        opened = false;
                    }
                } else {
                    RecordCache.openStore(startNode.owner.store);
                }
                if (opened) {
                    try {
                        screen.sprites.restoreState(startNode.owner.store);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    RecordCache.closeStore(startNode.owner.store);
                    startNode.owner.store = null;
                }
            }
        }

        // The world is marked removed and the shared cache cleared once loading is done; the
        // loading bar is hidden before the final pause.
        world.removed = true;
        SharedCache.getInstance();
        SharedCache.cache.clear();

        GameScreen.instance.loadingBar.visible = false;

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public final void clearLists() {
        this.groups.removeAllElements();
        this.sprites.removeAllElements();
    }

    public final void dispose() {
        super.dispose();
        this.clearLists();
        this.game = null;
        this.groups = null;
        this.sprites = null;
    }

    /**
     * A hidden turret is revealed once playTime reaches its level, or at once when level is -1.
     * The reveal stamps lastCheck and timerStart with playTime, and the turret is first updated on
     * a later call. Visible turrets update only with flag bit 0x80, while object nodes update on
     * every call.
     */
    public final void update(GameScreen screen, int n) {
        for (int i = 0; i < this.groups.size(); i++) {
            Turret transform = (Turret) this.groups.elementAt(i);
            if (!transform.visible) {
                boolean bl;
                if (transform.level == -1) {
                    bl = true;
                } else {
                    bl = transform.level <= GameScreen.instance.playTime;
                }
                if (bl) {
                    transform.visible = true;
                    transform.lastCheck = GameScreen.instance.playTime;
                    transform.timerStart = transform.lastCheck;
                }
            } else if ((transform.flagBits & 0x80L) != 0L) {
                transform.update(screen, n);
            }
        }

        int sprites = this.sprites.size();
        for (int i = 0; i < sprites; i++) {
            ObjectNode sprite = (ObjectNode) this.sprites.elementAt(i);
            sprite.update(screen, n);
        }
    }

    /**
     * Adds the current playTime to every turret level except -1, so update reveals the turret that
     * much later. For example, level 300 at playTime 1000 becomes 1300. Calling it twice adds
     * playTime twice.
     */
    public final void advanceTimers() {
        for (int i = 0; i < this.groups.size(); i++) {
            Turret turret = (Turret) this.groups.elementAt(i);
            if (turret.level != -1) {
                turret.level = (int) (turret.level + GameScreen.instance.playTime);
            }
        }
    }

    public final void run() {
        for (int i = 0; i < this.groups.size(); i++) {
            Turret transform = (Turret) this.groups.elementAt(i);
            transform.run();
        }
    }

    /**
     * Only object nodes with flag bit 0x80 are drawn, the same bit findCollision requires.
     */
    public final void render(Renderer renderer) {
        int sprites = this.sprites.size();
        for (int i = 0; i < sprites; i++) {
            SceneNode sprite = (ObjectNode) this.sprites.elementAt(i);
            if ((sprite.flagBits & 0x80L) != 0L) {
                sprite.render(renderer);
            }
        }
    }

    /**
     * Notifies this node first, then the second layer if there is one, then each turret.
     */
    public final void notifyListener() {
        super.notifyListener();
        if (this.secondLayer != null) {
            this.secondLayer.notifyListener();
        }
        for (int i = 0; i < this.groups.size(); i++) {
            Turret transform = (Turret) this.groups.elementAt(i);
            transform.notifyListener();
        }
    }

    public final void restartQueuedWalkers() {
        int groups = this.groups.size();
        for (int i = 0; i < groups; i++) {
            Turret turret = (Turret) this.groups.elementAt(i);
            int queued = turret.queue.size();
            for (int i0 = 0; i0 < queued; i0++) {
                Walker walker = (Walker) turret.queue.elementAt(i0);
                walker.restart();
            }
        }
    }

    /**
     * Linear search by nodeName; the first match wins, and path must not be null.
     */
    public final Turret findGroup(String path) {
        int groups = this.groups.size();
        for (int i = 0; i < groups; i++) {
            Turret transform = (Turret) this.groups.elementAt(i);
            if (path.equals(((SceneNode) transform).nodeName)) {
                return transform;
            }
        }
        return null;
    }

    /**
     * Linear search by nodeName; path must not be null. Each hit also sets the node's first child
     * to translation (0, 0, -20), and the cast requires every sprite to be a Group.
     */
    public final ObjectNode findSprite(String path) {
        int sprites = this.sprites.size();
        for (int i = 0; i < sprites; i++) {
            ObjectNode pooledObject = (ObjectNode) this.sprites.elementAt(i);
            if (path.equals(((SceneNode) pooledObject).nodeName)) {
                if (((Group) pooledObject).getChildCount() > 0) {
                    ((Transformable) ((Group) pooledObject).getChild(0)).setTranslation(0.0F, 0.0F, -20.0F);
                }
                return pooledObject;
            }
        }
        return null;
    }

    /**
     * Turrets read their state in list order, the same order writeState writes it, so the groups
     * list must match between save and restore.
     */
    public final void onRestore(RecordInputStream recordInputStream) {
        for (int i = 0; i < this.groups.size(); i++) {
            Turret transform = (Turret) this.groups.elementAt(i);
            transform.onRestore(recordInputStream);
        }
    }

    public final void writeState(RecordOutputStream recordOutputStream) {
        for (int i = 0; i < this.groups.size(); i++) {
            Turret transform = (Turret) this.groups.elementAt(i);
            transform.onSave(recordOutputStream);
        }
    }
}
