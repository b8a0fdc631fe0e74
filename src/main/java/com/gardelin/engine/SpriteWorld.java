/*
 * Keeps the scene nodes of a running level in three buckets and drives per-frame work over them.
 * The buckets are actors (any of flag bits 0x1800), static objects (bit 2) and activeList
 * (everything else). Nodes with bit 1 are also put in per-priority draw layers. prepareFrame sorts
 * newly added nodes out of activeList into the buckets and layers, and update, run,
 * notifyListener, drawAll and the save/restore pair then walk them. endFrame moves everything into
 * a pool that takePooled and takeFromPool search by exact class and that releaseAll disposes.
 * activeCount counts activated walkers against the cap held in maxActive, and rectangular regions
 * in regions bound where walkers may move.
 */
package com.gardelin.engine;

import com.gardelin.collision.Collider;
import com.gardelin.collision.RectCollider;
import com.gardelin.config.EffectController;
import com.gardelin.geom.BoundingBox;
import com.gardelin.geom.BoxCorners;
import com.gardelin.math.VectorMath;
import com.gardelin.rms.RecordCache;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.SceneLoader;
import com.gardelin.scene.SceneNodeLoader;
import com.gardelin.scene.Turret;
import com.gardelin.scene2.Renderer;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SpriteWorld extends SceneNode {
    private GameScreen game;
    /**
     * One Vector per draw priority; a node with bit 1 goes into the entry whose index equals its
     * priority.
     */
    private Vector layers;
    /**
     * Number of layer Vectors that setLayerCount compares its argument against; initLayers sets it
     * to 1.
     */
    private int layerCount;
    /**
     * Holds newly added nodes until prepareFrame sorts them; afterwards only nodes with neither
     * the actor bits nor bit 2 remain here.
     */
    public Vector activeList;
    /**
     * Pool of nodes from the previous pass, filled by endFrame, searched by takePooled and
     * takeFromPool, and emptied by releaseAll.
     */
    private Vector pendingList;
    private BoxCorners tracker;
    public EffectController renderer;
    /**
     * Four 4-element arrays; the constructor sets element 1 of each to 0 and element 3 to 1.
     */
    private float[][] coords;
    private Vector staticObjects;
    /**
     * Nodes with any of bits 0x1800; several loops cast every entry to Walker, so only Walkers
     * should be stored here.
     */
    public Vector actors;
    /**
     * Parallel to layers by index, so setLayerCount can clear and reinstall the same Vector
     * objects instead of allocating new ones.
     */
    private Vector layerViews;
    /**
     * Walkers counted as activated. It rises in activate and when a visible walker is added, falls
     * in removeObject, and postLoad resets it to 0.
     */
    public int activeCount;
    private Vector recycledList;
    /**
     * Cap compared with activeCount by hasCapacity; taken from aliveMark or from the second-layer
     * loader's loadIndex.
     */
    private int maxActive;
    public Vector removedList;
    public Vector dirtyList;
    /**
     * Colliders that bound where walkers may move, searched in list order on the x and z
     * coordinates.
     */
    public Vector regions;
    public Collider currentRegion;
    public BoundingBox grid;
    /**
     * playTime of the game at the most recent successful activation.
     */
    public long lastTime;
    private int layerTotal;

    /**
     * initLayers runs before maxActive is set, so the world always starts with exactly one draw
     * layer.
     */
    public SpriteWorld(GameScreen gs) {
        this.coords = new float[4][];
        this.grid = new BoundingBox();
        this.recycledList = new Vector();
        this.dirtyList = new Vector();
        this.removedList = new Vector();
        this.regions = new Vector();
        this.tracker = new BoxCorners();
        this.staticObjects = new Vector();
        this.actors = new Vector();
        // Fills each of the four coordinate arrays with 0 at index 1 and 1 at index 3; the other
        // elements stay 0.
        int i = 0;
        while (i < 4) {
            float[] fArr = new float[4];
            this.coords[i] = fArr;
            fArr[1] = 0.0f;
            fArr[3] = 1.0f;
            i++;
        }
        this.game = gs;
        initLayers(1);
        this.maxActive = gs.aliveMark;
    }

    /**
     * A walker with groupId above 0 is limited to groupId activations counted by useCount; with
     * groupId 2 and useCount 2 it is skipped. This method does not check hasCapacity and does not
     * raise useCount, so callers check capacity first.
     */
    private void activate(Walker walker) {
        if (walker.groupId <= 0 || walker.useCount < walker.groupId) {
            // A walker with bit 0x10000000000000 set, or one that already has a spawner, is never
            // activated here.
            if ((walker.flagBits & 0x10000000000000L) == 0 && walker.spawner == null) {
                if (walker.isReady()) {
                    walker.activate();
                    walker.fireArrive();
                    // Counts the walker toward the cap only after isReady allowed it and it was
                    // activated.
                    this.activeCount++;
                    this.lastTime = this.game.playTime;
                }
            }
        }
    }

    /**
     * Tries to activate each hidden actor in list order and stops at the first point where
     * capacity runs out. With maxActive 3 and activeCount 2, the first ready hidden walker brings
     * the count to 3, and the next pass of the loop returns.
     */
    public final void updateActors() {
        int i = 0;
        while (i < this.actors.size()) {
            if (hasCapacity()) {
                Walker walker = (Walker) this.actors.elementAt(i);
                if (!walker.visible) {
                    activate(walker);
                }
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Resizes the draw layers while reusing the existing Vectors. With an equal count every layer
     * is just cleared. With a smaller count, layers shrinks and the first i cleared views are
     * reinstalled, while the surplus views are cleared but stay in layerViews. With a larger
     * count, such as 1 to 3, index 0 keeps its cleared Vector, indexes 1 and 2 get new ones, and
     * layerViews is rebuilt to point at the same three.
     */
    public final void setLayerCount(int i) {
        int i2;
        Vector vector;
        if (i == this.layerCount) {
            for (i2 = 0; i2 < this.layerCount; i2++) {
                vector = (Vector) this.layerViews.elementAt(i2);
                vector.removeAllElements();
            }
            return;
        }
        this.layers.setSize(i);
        if (i < this.layerCount) {
            for (i2 = 0; i2 < i; i2++) {
                vector = (Vector) this.layerViews.elementAt(i2);
                vector.removeAllElements();
                this.layers.setElementAt(vector, i2);
            }
            while (i2 < this.layerCount) {
                vector = (Vector) this.layerViews.elementAt(i2);
                vector.removeAllElements();
                i2++;
            }
            return;
        }
        for (i2 = 0; i2 < this.layerCount; i2++) {
            vector = (Vector) this.layerViews.elementAt(i2);
            vector.removeAllElements();
            this.layers.setElementAt(vector, i2);
        }
        for (int i3 = i2; i3 < i; i3++) {
            vector = new Vector();
            this.layers.setElementAt(vector, i3);
        }
        this.layerViews.removeAllElements();
        this.layerViews.setSize(i);
        for (int i4 = 0; i4 < i; i4++) {
            this.layerViews.setElementAt(this.layers.elementAt(i4), i4);
        }
    }

    /**
     * Builds a single layer Vector shared by layers and layerViews at index 0, plus empty active
     * and pending lists.
     */
    private void initLayers(int i) {
        this.layerCount = 1;
        this.layers = new Vector(1);
        this.layers.setSize(1);
        this.layerViews = new Vector(1);
        this.layerViews.setSize(1);
        for (int i2 = 0; i2 < 1; i2++) {
            Vector vector = new Vector();
            this.layers.setElementAt(vector, 0);
            this.layerViews.setElementAt(vector, 0);
        }
        this.activeList = new Vector();
        this.pendingList = new Vector();
    }

    /**
     * Returns the first pooled node whose class is exactly the one named by str (a subclass does
     * not match) and whose label equals str2. The node is removed from the pool and reset. A node
     * with a null label never matches, and null is returned if the class cannot be loaded or
     * nothing matches.
     */
    public final SceneNode takePooled(String str, String str2) {
        Class loadClassByName = GameScreen.loadClassByName(str);
        if (loadClassByName == null) {
            return null;
        }
        int size = this.pendingList.size();
        int i = 0;
        while (i < size) {
            SceneNode sceneNode = (SceneNode) this.pendingList.elementAt(i);
            // Removing at i is harmless to the loop because the method returns right after.
            if (loadClassByName != sceneNode.getClass() || sceneNode.label == null || !sceneNode.label.equals(str2)) {
                i++;
            } else {
                this.pendingList.removeElementAt(i);
                sceneNode.reset();
                return sceneNode;
            }
        }
        return null;
    }

    /**
     * Takes the first pooled node of exactly the named class, ignoring labels. Unlike takePooled,
     * it does not call reset, so the node keeps the state it had when pooled.
     */
    public final SceneNode takeFromPool(String str) {
        Class loadClassByName = GameScreen.loadClassByName(str);
        if (loadClassByName == null) {
            return null;
        }
        int size = this.pendingList.size();
        for (int i = 0; i < size; i++) {
            SceneNode sceneNode = (SceneNode) this.pendingList.elementAt(i);
            if (loadClassByName == sceneNode.getClass()) {
                this.pendingList.removeElementAt(i);
                return sceneNode;
            }
        }
        return null;
    }

    /**
     * Closes a pass and returns every node to the pool. Layers are emptied, the lists are swapped,
     * and actors and static objects are appended to the new pendingList. Afterwards activeList,
     * actors and staticObjects are empty, and pendingList holds the old active nodes plus all
     * actors and static objects.
     */
    public final void endFrame() {
        Vector vector;
        this.layerTotal = this.layers.size();
        for (int i = 0; i < this.layerTotal; i++) {
            vector = (Vector) this.layers.elementAt(i);
            vector.removeAllElements();
        }
        // swap the active and pending lists
        Vector vector2 = this.activeList;
        this.activeList = this.pendingList;
        this.pendingList = vector2;
        for (int i2 = 0; i2 < this.actors.size(); i2++) {
            Walker walker = (Walker) this.actors.elementAt(i2);
            // Clears per-pass walker state so a walker taken from the pool starts with no spawner,
            // hidden, with no activations used and no LOD level.
            walker.spawner = null;
            walker.visible = false;
            walker.useCount = 0;
            walker.lodLevel = -1;
            // Walkers are pooled after the static objects' predecessors in activeList, so
            // takeFromPool finds old plain nodes first.
            this.pendingList.addElement(walker);
        }
        this.actors.removeAllElements();
        for (int i3 = 0; i3 < this.staticObjects.size(); i3++) {
            SceneNode sceneNode = (SceneNode) this.staticObjects.elementAt(i3);
            sceneNode.visible = false;
            this.pendingList.addElement(sceneNode);
        }
        this.staticObjects.removeAllElements();
        // After the swap this is the previous pendingList, so nodes still pooled from the pass
        // before are dropped here rather than carried forward.
        this.activeList.removeAllElements();
    }

    /**
     * Updates nodes that have bit 0x100000 set and bit 0x2000000000 clear, in the order active
     * list, static objects, actors.
     */
    public final void update(GameScreen g, int frame) {
        int i;
        SceneNode sceneNode;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            if ((sceneNode.flagBits & 0x100000L) != 0 && (sceneNode.flagBits & 0x2000000000L) == 0) {
                sceneNode.update(g, frame);
            }
        }
        int size2 = this.staticObjects.size();
        for (i = 0; i < size2; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            if ((sceneNode.flagBits & 0x100000L) != 0 && (sceneNode.flagBits & 0x2000000000L) == 0) {
                sceneNode.update(g, frame);
            }
        }
        int size3 = this.actors.size();
        for (i = 0; i < size3; i++) {
            Walker walker = (Walker) this.actors.elementAt(i);
            // While capacity remains, a hidden actor gets an activation attempt instead of an
            // update, so a walker activated here is first updated on the next call. With no
            // capacity left it falls through and is updated if its bits allow.
            if (!walker.visible && hasCapacity()) {
                activate(walker);
            } else if ((walker.flagBits & 0x100000L) != 0 && (walker.flagBits & 0x2000000000L) == 0) {
                walker.update(g, frame);
            }
        }
    }

    /**
     * Files the node without duplicates: into its priority layer when bit 1 is set and the
     * priority is in range (otherwise the layer is skipped silently), then into exactly one
     * bucket. The actor bits win over bit 2, so a node with both goes only to actors.
     */
    public final void addObject(SceneNode sceneNode) {
        Vector vector;
        if ((sceneNode.flagBits & 1) != 0) {
            int i = sceneNode.priority;
            if (i >= 0) {
                if (i < this.layers.size()) {
                    vector = (Vector) this.layers.elementAt(i);
                    if (vector.indexOf(sceneNode) == -1) {
                        vector.addElement(sceneNode);
                    }
                }
            }
        }
        if ((sceneNode.flagBits & 0x1800L) != 0) {
            if (this.actors.indexOf(sceneNode) == -1) {
                this.actors.addElement(sceneNode);
            }
            if (sceneNode instanceof Walker) {
                Walker walker = (Walker) sceneNode;
                walker.active = true;
                // A walker that is already visible counts toward the cap as soon as it is added.
                if (walker.visible) {
                    this.activeCount++;
                    return;
                }
                return;
            }
            return;
        } else if ((sceneNode.flagBits & 2) != 0) {
            if (this.staticObjects.indexOf(sceneNode) == -1) {
                this.staticObjects.addElement(sceneNode);
            }
        } else if (this.activeList.indexOf(sceneNode) == -1) {
            this.activeList.addElement(sceneNode);
        }
    }

    /**
     * Same filing rules as addObject, but nothing is checked for duplicates, so inserting a node
     * twice lists it twice.
     */
    public final void insertObject(SceneNode sceneNode) {
        if ((sceneNode.flagBits & 1) != 0) {
            int priority = sceneNode.priority;
            if (priority >= 0 && priority < this.layers.size()) {
                ((Vector) this.layers.elementAt(priority)).addElement(sceneNode);
            }
            classifyObject(sceneNode);
        } else {
            classifyObject(sceneNode);
        }
    }

    /**
     * When bit 1 is set the priority must be a valid layer index, or elementAt throws. Only the
     * first bucket holding the node loses it, checked in the order actors, static objects, active
     * list.
     */
    public final void removeObject(SceneNode sceneNode) {
        if ((sceneNode.flagBits & 1) != 0) {
            ((Vector) this.layers.elementAt(sceneNode.priority)).removeElement(sceneNode);
        }
        if (this.actors.removeElement(sceneNode)) {
            // Any node found in actors is cast to Walker here, so actors must hold only Walkers.
            this.activeCount--;
            ((Walker) sceneNode).active = false;
        } else if (!this.staticObjects.removeElement(sceneNode)) {
            this.activeList.removeElement(sceneNode);
        }
    }

    /**
     * Appends to one bucket by the same precedence as addObject: actor bits, then bit 2, then the
     * active list.
     */
    private void classifyObject(SceneNode sceneNode) {
        if ((sceneNode.flagBits & 0x1800L) != 0) {
            this.actors.addElement(sceneNode);
            if (sceneNode instanceof Walker) {
                Walker walker = (Walker) sceneNode;
                walker.active = true;
                if (walker.visible) {
                    this.activeCount++;
                    return;
                }
                return;
            }
            return;
        } else if ((sceneNode.flagBits & 2) != 0) {
            this.staticObjects.addElement(sceneNode);
        } else {
            this.activeList.addElement(sceneNode);
        }
    }

    /**
     * Appends without a duplicate check or layer placement; the node is sorted into buckets and
     * layers on the next prepareFrame.
     */
    public final void addPending(SceneNode sceneNode) {
        this.activeList.addElement(sceneNode);
    }

    /**
     * Restarts every Walker with bit 0x80000000000 set, in each of the three buckets.
     */
    public final void refreshAll() {
        int i;
        SceneNode sceneNode;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            if ((sceneNode instanceof Walker) && (sceneNode.flagBits & 0x80000000000L) != 0) {
                ((Walker) sceneNode).restart();
            }
        }
        int size2 = this.staticObjects.size();
        for (i = 0; i < size2; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            if ((sceneNode instanceof Walker) && (sceneNode.flagBits & 0x80000000000L) != 0) {
                ((Walker) sceneNode).restart();
            }
        }
        int size3 = this.actors.size();
        for (i = 0; i < size3; i++) {
            sceneNode = (SceneNode) this.actors.elementAt(i);
            if ((sceneNode instanceof Walker) && (sceneNode.flagBits & 0x80000000000L) != 0) {
                ((Walker) sceneNode).restart();
            }
        }
    }

    /**
     * Empties the pool. Nodes without bit 0x20000000000 are disposed; Walkers with that bit are
     * only marked inactive and are then dropped from the pool with the rest. Regions, removed and
     * dirty lists are cleared first.
     */
    public final void releaseAll() {
        this.regions.removeAllElements();
        this.removedList.removeAllElements();
        this.dirtyList.removeAllElements();
        int size = this.pendingList.size();
        for (int i = 0; i < size; i++) {
            SceneNode sceneNode = (SceneNode) this.pendingList.elementAt(i);
            if ((sceneNode.flagBits & 0x20000000000L) == 0) {
                sceneNode.dispose();
            } else if (sceneNode instanceof Walker) {
                ((Walker) sceneNode).active = false;
            }
        }
        this.pendingList.removeAllElements();
        // Requests collection and pauses 100 ms; an interruption is printed and otherwise ignored,
        // so the method still returns normally.
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the activation cap, then moves sorted nodes out of activeList. The loader's
     * loadIndex is used unless the loader is absent or its index is -1, in which case aliveMark is
     * used.
     */
    public final void prepareFrame() {
        GameScreen g = GameScreen.instance;
        SceneNodeLoader sceneNodeLoader = g.levelMap.secondLayer;
        if (sceneNodeLoader == null || sceneNodeLoader.loadIndex == -1) {
            this.maxActive = g.aliveMark;
        } else {
            this.maxActive = sceneNodeLoader.loadIndex;
        }
        int size = this.activeList.size();
        // Layer and bucket appends here have no duplicate check; nodes already in a bucket must
        // not be left in activeList.
        for (int i = 0; i < size; i++) {
            SceneNode sceneNode = (SceneNode) this.activeList.elementAt(i);
            if ((sceneNode.flagBits & 1) != 0) {
                int priority = sceneNode.priority;
                if (priority >= 0 && priority < this.layers.size()) {
                    ((Vector) this.layers.elementAt(priority)).addElement(sceneNode);
                }
            }
            if ((sceneNode.flagBits & 0x1800L) != 0) {
                this.actors.addElement(sceneNode);
            } else if ((sceneNode.flagBits & 2) != 0) {
                this.staticObjects.addElement(sceneNode);
            }
        }
        // Removal is a separate pass because removing inside the loop above would shift the
        // indexes it walks. For activeList [A actor, B plain, C static], the result is actors [A],
        // static [C] and activeList [B].
        for (int i2 = 0; i2 < this.actors.size(); i2++) {
            this.activeList.removeElement(this.actors.elementAt(i2));
        }
        for (int i3 = 0; i3 < this.staticObjects.size(); i3++) {
            this.activeList.removeElement(this.staticObjects.elementAt(i3));
        }
    }

    /**
     * Draws layers from index 0 upward, so nodes in higher-index layers are drawn later. Within a
     * layer, nodes are drawn in insertion order.
     */
    public final void drawAll(Renderer renderer) {
        int i;
        SceneNode sceneNode;
        int size = this.layers.size();
        for (i = 0; i < size; i++) {
            Vector vector = (Vector) this.layers.elementAt(i);
            int size2 = vector.size();
            for (int i2 = 0; i2 < size2; i2++) {
                sceneNode = (SceneNode) vector.elementAt(i2);
                // Both bits 1 and 8 must be set; a node with any of bits 0x1e0000000 is drawn only
                // while visible.
                if ((sceneNode.flagBits & 9) == 9 && ((sceneNode.flagBits & 0x1e0000000L) == 0 || sceneNode.visible)) {
                    sceneNode.render(renderer);
                }
            }
        }
    }

    // a limit of -1 means any number of actors may be active
    public final boolean hasCapacity() {
        return this.maxActive == -1 || this.activeCount < this.maxActive;
    }

    public final void readExtra(DataInputStream dataInputStream) {
    }

    /**
     * Matches on the version field; actors are searched first, then static objects, then the
     * active list, and the first match wins.
     */
    public final SceneNode findByIndex(int i) {
        int i2;
        SceneNode sceneNode;
        int size = this.actors.size();
        for (i2 = 0; i2 < size; i2++) {
            sceneNode = (SceneNode) this.actors.elementAt(i2);
            if (sceneNode.version == i) {
                return sceneNode;
            }
        }
        size = this.staticObjects.size();
        for (i2 = 0; i2 < size; i2++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i2);
            if (sceneNode.version == i) {
                return sceneNode;
            }
        }
        size = this.activeList.size();
        for (i2 = 0; i2 < size; i2++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i2);
            if (sceneNode.version == i) {
                return sceneNode;
            }
        }
        return null;
    }

    /**
     * str must not be null because equals is called on it; nodes with a null nodeName never match.
     * Search order matches findByIndex.
     */
    public final SceneNode findByName(String str) {
        int i;
        SceneNode sceneNode;
        int size = this.actors.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.actors.elementAt(i);
            if (str.equals(sceneNode.nodeName)) {
                return sceneNode;
            }
        }
        size = this.staticObjects.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            if (str.equals(sceneNode.nodeName)) {
                return sceneNode;
            }
        }
        size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            if (str.equals(sceneNode.nodeName)) {
                return sceneNode;
            }
        }
        return null;
    }

    /**
     * Resets the activation count, then calls onUpdate on every node not flagged removed, marking
     * all actors active on the way. Afterwards it removes every sprite and group listed by the
     * level map from the world.
     */
    public final void postLoad() {
        int i;
        SceneNode sceneNode;
        this.activeCount = 0;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            if (!sceneNode.removed) {
                sceneNode.onUpdate(this.game);
            }
        }
        size = this.actors.size();
        for (i = 0; i < size; i++) {
            Walker walker = (Walker) this.actors.elementAt(i);
            walker.active = true;
            if (!walker.removed) {
                walker.onUpdate(this.game);
            }
        }
        // i now holds the static object count and size serves as the loop index.
        i = this.staticObjects.size();
        for (size = 0; size < i; size++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(size);
            if (!sceneNode.removed) {
                sceneNode.onUpdate(this.game);
            }
        }
        SceneLoader sceneLoader = GameScreen.instance.levelMap;
        for (size = 0; size < sceneLoader.sprites.size(); size++) {
            // removeObject lowers activeCount for each entry that was an actor, which happens
            // after the count was reset above.
            removeObject((SceneNode) sceneLoader.sprites.elementAt(size));
        }
        for (size = 0; size < sceneLoader.groups.size(); size++) {
            removeObject((SceneNode) sceneLoader.groups.elementAt(size));
        }
    }

    /**
     * Forwards to every node in the order active list, static objects, actors.
     */
    public final void notifyListener() {
        int i;
        SceneNode sceneNode;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            sceneNode.notifyListener();
        }
        size = this.staticObjects.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            sceneNode.notifyListener();
        }
        size = this.actors.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.actors.elementAt(i);
            sceneNode.notifyListener();
        }
    }

    /**
     * Runs every node in the same bucket order as notifyListener.
     */
    public final void run() {
        int i;
        SceneNode sceneNode;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            sceneNode.run();
        }
        size = this.staticObjects.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            sceneNode.run();
        }
        size = this.actors.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.actors.elementAt(i);
            sceneNode.run();
        }
    }

    /**
     * Appends to walker.blockers each node other than the walker that has bit 2, whose sensor
     * reports the walker as a neighbor and that isVisibleTo the walker. Actors must also be
     * visible. Existing blockers are not cleared. Returns true if any appended node has bit
     * 0x800000000.
     */
    public final boolean gatherCollisions(Walker walker) {
        boolean z = false;
        int i = 0;
        while (i < this.staticObjects.size()) {
            SceneNode sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            if ((sceneNode.flagBits & 2) != 0 && sceneNode != walker && sceneNode.sensor.isNeighbor(walker) && sceneNode.isVisibleTo(walker)) {
                if ((sceneNode.flagBits & 0x800000000L) != 0) {
                    z = true;
                }
                walker.blockers.addElement(sceneNode);
            }
            i++;
        }
        int i2 = 0;
        while (i2 < this.actors.size()) {
            SceneNode sceneNode2 = (Walker) this.actors.elementAt(i2);
            if (sceneNode2.visible && (sceneNode2.flagBits & 2) != 0 && sceneNode2 != walker && sceneNode2.sensor.isNeighbor(walker) && sceneNode2.isVisibleTo(walker)) {
                if ((sceneNode2.flagBits & 0x800000000L) != 0) {
                    z = true;
                }
                walker.blockers.addElement(sceneNode2);
            }
            i2++;
        }
        return z;
    }

    /**
     * Adjusts the walker's pending move so it stays in a region. If no collider is given, the
     * region under the current x and z is used, and with none the move is left unchanged.
     */
    public final void slideActor(Vector areas, Collider collider, Walker walker) {
        if (collider == null) {
            collider = regionContaining(areas, walker.position[0], walker.position[2]);
            if (collider == null) {
                return;
            }
        }
        // the move stays only if it ends inside this region or another one
        if (!collider.contains(walker.position[0] + walker.deltaX, walker.position[2] + walker.deltaZ)
                && regionContaining(areas, walker.position[0] + walker.deltaX, walker.position[2] + walker.deltaZ) == null) {
            // Sliding is tested only against collider, not other regions: the x-only move is kept
            // first, then the z-only one, else both are zeroed. With collider x 0..100, x 95,
            // deltaX 10, z 50 and deltaZ 2, x 105 is outside, but (95, 52) is inside, so deltaX
            // becomes 0.
            if (collider.contains(walker.position[0] + walker.deltaX, walker.position[2])) {
                walker.deltaZ = 0.0f;
            } else if (collider.contains(walker.position[0], walker.position[2] + walker.deltaZ)) {
                walker.deltaX = 0.0f;
            } else {
                walker.deltaX = 0.0f;
                walker.deltaZ = 0.0f;
            }
        }
    }

    /**
     * ORs the direction bits from walker.directionOf for every visible actor other than the
     * walker; 0 when there are none.
     */
    public final int collisionMaskActors(Walker walker) {
        int i = 0;
        for (int i2 = 0; i2 < this.actors.size(); i2++) {
            Walker walker2 = (Walker) this.actors.elementAt(i2);
            if (walker2 != walker) {
                if (walker2.visible) {
                    i |= walker.directionOf(walker2);
                }
            }
        }
        return i;
    }

    /**
     * Like collisionMaskActors but over static objects, with no visibility check.
     */
    public final int collisionMaskStatic(Walker walker) {
        int i = 0;
        for (int i2 = 0; i2 < this.staticObjects.size(); i2++) {
            SceneNode sceneNode = (SceneNode) this.staticObjects.elementAt(i2);
            if (sceneNode != walker) {
                i |= walker.directionOf(sceneNode);
            }
        }
        return i;
    }

    /**
     * Looks up by the node's x and z (position indexes 0 and 2); the first region in list order
     * that contains them wins.
     */
    public final Collider findRegion(SceneNode sceneNode) {
        Vector vector = this.regions;
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            Collider collider = (Collider) vector.elementAt(i);
            if (collider.contains(sceneNode.position[0], sceneNode.position[2])) {
                return collider;
            }
        }
        return null;
    }

    /**
     * f2 is not used; the lookup is on f and f3 only.
     */
    public final Collider findRegionAt(float f, float f2, float f3) {
        return regionContaining(this.regions, f, f3);
    }

    /**
     * Picks the rectangle furthest toward an edge: 1 is the greatest right, 4 the smallest top, 8
     * the greatest bottom and 2 the smallest left, with ties keeping the earlier one. One
     * coordinate lies on that edge, or 30 units inward when inset, and the other is the
     * rectangle's center. cols must be non-empty for these edges. Returns the shared
     * VectorMath.tmpVecC, which the next call overwrites.
     */
    public static float[] edgePosition(Vector cols, int edge, boolean inset) {
        float[] result = VectorMath.tmpVecC;
        result[1] = 0.0f;
        RectCollider subject = null;
        if (edge == 1) {
            float extreme = 0.0f;
            int sz = cols.size();
            int best = 0;
            int i = 0;
            while (i < sz) {
                RectCollider c = (RectCollider) cols.elementAt(i);
                if (i == 0) {
                    extreme = c.right;
                    best = 0;
                } else if (c.right > extreme) {
                    extreme = c.right;
                    best = i;
                }
                i++;
            }
            subject = (RectCollider) cols.elementAt(best);
            if (inset) {
                // For rights of 200 and 350 with inset, x is 320 and z is the middle of that
                // rectangle's top and bottom.
                result[0] = subject.right - 30.0f;
            } else {
                result[0] = subject.right;
            }
            result[2] = (subject.top + subject.bottom) / 2.0f;
        } else if (edge == 4) {
            float extreme = 0.0f;
            int sz = cols.size();
            int best = 0;
            int i = 0;
            while (i < sz) {
                RectCollider c = (RectCollider) cols.elementAt(i);
                if (i == 0) {
                    extreme = c.top;
                    best = 0;
                } else if (c.top < extreme) {
                    extreme = c.top;
                    best = i;
                }
                i++;
            }
            subject = (RectCollider) cols.elementAt(best);
            if (inset) {
                result[2] = subject.top + 30.0f;
            } else {
                result[2] = subject.top;
            }
            result[0] = (subject.left + subject.right) / 2.0f;
        } else if (edge == 8) {
            float extreme = 0.0f;
            int sz = cols.size();
            int best = 0;
            int i = 0;
            while (i < sz) {
                RectCollider c = (RectCollider) cols.elementAt(i);
                if (i == 0) {
                    extreme = c.bottom;
                    best = 0;
                } else if (c.bottom > extreme) {
                    extreme = c.bottom;
                    best = i;
                }
                i++;
            }
            subject = (RectCollider) cols.elementAt(best);
            result[0] = (subject.left + subject.right) / 2.0f;
            if (inset) {
                result[2] = subject.bottom - 30.0f;
            } else {
                result[2] = subject.bottom;
            }
        } else if (edge == 2) {
            float extreme = 0.0f;
            int sz = cols.size();
            int best = 0;
            int i = 0;
            while (i < sz) {
                RectCollider c = (RectCollider) cols.elementAt(i);
                if (i == 0) {
                    extreme = c.left;
                    best = 0;
                } else if (c.left < extreme) {
                    extreme = c.left;
                    best = i;
                }
                i++;
            }
            subject = (RectCollider) cols.elementAt(best);
            if (inset) {
                result[0] = subject.left + 30.0f;
            } else {
                result[0] = subject.left;
            }
            result[2] = (subject.top + subject.bottom) / 2.0f;
        }
        // Only an inset request tells the viewport which rectangle was chosen, by its id.
        if (edge != 0 && inset) {
            GameScreen g = GameScreen.instance;
            g.world.viewport.onModeChanged(subject.id);
        }
        return result;
    }

    /**
     * Returns the first region in list order containing (x, z), or null for an empty list or no
     * match.
     */
    private static Collider regionContaining(Vector regions, float x, float z) {
        int size = regions.size();
        for (int i = 0; i < size; i++) {
            Collider collider = (Collider) regions.elementAt(i);
            if (collider.contains(x, z)) {
                return collider;
            }
        }
        return null;
    }

    /**
     * Clears and nulls most lists, so later calls that walk layers, activeList, pendingList or
     * regions throw.
     */
    public final void dispose() {
        int size = this.layers.size();
        for (int i = 0; i < size; i++) {
            Vector vector = (Vector) this.layers.elementAt(i);
            vector.removeAllElements();
        }
        this.layers.removeAllElements();
        this.layers = null;
        this.activeList.removeAllElements();
        this.activeList = null;
        this.pendingList.removeAllElements();
        this.pendingList = null;
        this.recycledList.removeAllElements();
        this.recycledList = null;
        this.tracker = null;
        this.regions.removeAllElements();
        this.regions = null;
        this.dirtyList.removeAllElements();
        this.dirtyList = null;
        this.currentRegion = null;
    }

    /**
     * Restores nodes with bit 0x20, using the same bucket order (active list, static objects,
     * actors) and filter as saveState.
     */
    public final void restoreState(RecordCache recordStore) throws IOException {
        int i;
        SceneNode sceneNode;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            if ((sceneNode.flagBits & 0x20L) != 0) {
                sceneNode.restoreState(recordStore);
            }
        }
        int size2 = this.staticObjects.size();
        for (i = 0; i < size2; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            if ((sceneNode.flagBits & 0x20L) != 0) {
                sceneNode.restoreState(recordStore);
            }
        }
        size2 = this.actors.size();
        for (i = 0; i < size2; i++) {
            sceneNode = (SceneNode) this.actors.elementAt(i);
            if ((sceneNode.flagBits & 0x20L) != 0) {
                sceneNode.restoreState(recordStore);
            }
        }
    }

    /**
     * Saves nodes with bit 0x20 in the same order restoreState reads them back; the two loops need
     * to stay in step.
     */
    public final void saveState(RecordCache recordStore) throws IOException {
        int i;
        SceneNode sceneNode;
        int size = this.activeList.size();
        for (i = 0; i < size; i++) {
            sceneNode = (SceneNode) this.activeList.elementAt(i);
            if ((sceneNode.flagBits & 0x20L) != 0) {
                sceneNode.saveState(recordStore);
            }
        }
        int size2 = this.staticObjects.size();
        for (i = 0; i < size2; i++) {
            sceneNode = (SceneNode) this.staticObjects.elementAt(i);
            if ((sceneNode.flagBits & 0x20L) != 0) {
                sceneNode.saveState(recordStore);
            }
        }
        size2 = this.actors.size();
        for (i = 0; i < size2; i++) {
            sceneNode = (SceneNode) this.actors.elementAt(i);
            if ((sceneNode.flagBits & 0x20L) != 0) {
                sceneNode.saveState(recordStore);
            }
        }
    }

    /**
     * The world is idle only when no visible actor lacks bit 0x20000000000000 and, if a
     * second-layer loader exists, none of its groups can still spawn. Every group entry is cast to
     * Turret.
     */
    public final boolean isIdle() {
        int alive = 0;
        int size = this.actors.size();
        for (int i = 0; i < size; i++) {
            Walker walker = (Walker) this.actors.elementAt(i);
            if (walker.visible && (walker.flagBits & 0x20000000000000L) == 0) {
                alive = 1;
                break;
            }
        }
        if (alive != 0) {
            return false;
        }
        SceneNodeLoader sceneNodeLoader = this.game.levelMap.secondLayer;
        // Without a second-layer loader there is nothing left to spawn, so no visible actors is
        // enough.
        if (sceneNodeLoader == null) {
            return true;
        }
        int count = sceneNodeLoader.context.groups.size();
        int alive2 = 0;
        int i = 0;
        while (i < count) {
            if (((Turret) sceneNodeLoader.context.groups.elementAt(i)).canSpawn()) {
                alive2 = 1;
                break;
            }
            i++;
        }
        if (alive2 != 0) {
            return false;
        }
        return true;
    }
}
