/*
 * A scene-graph node built on the M3G Group, holding its own position, a world transform, a list
 * of logical children, a behavior state, script listeners and save/restore hooks. update first
 * steps the pending or current behavior, then rebuilds the world transform from the parent's, then
 * recurses into the children. render draws the node and, when its flags allow, the children that
 * are flagged for it. readNode reads a node record and may bind a script, and bindPrototype
 * attaches shared geometry. The static scratch objects must be created by initScratch before
 * transforms or rotations are used, and all nodes share them.
 */
package com.gardelin.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

import com.gardelin.script.action.PlayAnimAction;
import com.gardelin.app.MainMidlet;
import com.gardelin.math.VectorMath;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.Level;
import com.gardelin.scene.SceneLoader;
import com.gardelin.scene.SceneNodeLoader;
import com.gardelin.scene.TreeNode;
import com.gardelin.scene.Turret;
import com.gardelin.scene2.AnimationPlayer;
import com.gardelin.scene2.Entity;
import com.gardelin.scene2.Renderer;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;

import script.runtime.core.api.ScriptContext;
import script.runtime.core.api.Interpreter;
import script.runtime.core.api.ScriptFunction;
import script.runtime.core.api.ScriptObject;
import script.runtime.core.api.ScriptTask;

public class SceneNode
        extends Group
        implements ScriptObject, ScriptTask {
    public int typeCode;
    public int version;
    public String nodeName;
    public byte mode;
    public byte priority;
    /**
     * Bits that control recursion in update and render, depth test and depth write, the behavior
     * step and whether the parent's transform is inherited.
     */
    public long flagBits;
    /**
     * The flags as read by readNode; they choose which optional fields follow in the record.
     */
    protected long loadFlags;
    public boolean removed;
    public float[] position;
    public Transform transform;
    /**
     * Logical children, kept apart from the M3G children that addChild manages; only attachNode
     * fills this list and sets the child's parent.
     */
    private Vector children;
    private SceneNode parent;
    /**
     * The action waiting for the behavior to finish. runBehavior sets its status to 1 and clears
     * it.
     */
    public PlayAnimAction request;
    private Entity behaviorSet;
    public AnimationPlayer behavior;
    public int behaviorResult;
    /**
     * -1 means no change is pending. applyPendingBehavior consumes both fields at the next
     * stepBehavior.
     */
    public int pendingBehaviorId;
    public int pendingBehaviorIndex;
    public NeighborSensor sensor;
    public String label;
    public String scriptName;
    public ResourceLoader prototype;
    /**
     * Shared by every node, so the methods that use them cannot run at the same time for two
     * nodes.
     */
    private static Group scratchGroup;
    private static KeyframeSequence scratchKeyframes;
    private static AnimationController scratchController;
    private static AnimationTrack scratchTrack;
    private static float[] scratchOrientation;
    private static Transform scratchTransform;
    public static Transform compositeScratch;
    private ScriptFunction listener;
    private ScriptFunction secondaryListener;
    public boolean visible;
    public Turret spawner;
    public int lodLevel;
    public int groupId;
    /**
     * Stored squared; reset sets it to -1.
     */
    public float radiusSq;

    public SceneNode() {
        removed = false;
        behaviorResult = 0;
        pendingBehaviorId = -1;
        pendingBehaviorIndex = -1;
        sensor = new NeighborSensor(this);
        position = new float[4];
        transform = new Transform();
        children = new Vector();
        visible = true;
        groupId = -1;
    }

    /**
     * A child is drawn only when its flags include both 0x1 and 0x8. A skipped child's own
     * children are skipped too, since only render recurses.
     */
    public void render(final Renderer renderer) {
        renderer.renderScene(this, transform);
        if ((flagBits & 0x1000000L) != 0x0L) {
            for (int size = children.size(), i = 0; i < size; ++i) {
                final SceneNode sceneNode = (SceneNode) children.elementAt(i);
                if ((sceneNode.flagBits & 0x9L) != 0x9L) {
                    continue;
                }
                sceneNode.render(renderer);
            }
        }
    }

    /**
     * The transform is rebuilt after the behavior step and before the children, because each
     * child's updateTransform reads this node's transform.
     */
    public void update(final GameScreen screen, final int tile) {
        stepBehavior(screen, tile);
        updateTransform();
        if ((flagBits & 0x800000L) != 0x0L) {
            for (int size = children.size(), i = 0; i < size; ++i) {
                ((SceneNode) children.elementAt(i)).update(screen, tile);
            }
        }
    }

    /**
     * World transform = parent.transform × local composite. Bit 0x2000000 makes the node ignore
     * its parent and use only its local transform.
     */
    public void updateTransform() {
        if (parent != null && (flagBits & 0x2000000L) == 0x0L) {
            transform.set(parent.transform);
            getCompositeTransform(compositeScratch);
            transform.postMultiply(compositeScratch);
        } else {
            getCompositeTransform(transform);
        }
    }

    /**
     * Result = this.transform × (transform from node to this).
     */
    public final void computeTransformTo(final Node node, final Transform transform) {
        transform.set(this.transform);
        node.getTransformTo(this, SceneNode.scratchTransform);
        transform.postMultiply(SceneNode.scratchTransform);
    }

    /**
     * Sets the array to the point (0,0,0,1) and transforms it, leaving the transform's translation
     * in array[0..2]. The array needs four slots.
     */
    public static void transformOrigin(final Transform transform, final float[] array) {
        array[2] = (array[1] = (array[0] = 0.0f));
        array[3] = 1.0f;
        transform.transform(array);
    }

    /**
     * A step that applies a pending change does not advance the behavior in the same frame.
     */
    public void stepBehavior(final GameScreen screen, final int n) {
        if (pendingBehaviorIndex == -1) {
            if (behavior != null) {
                runBehavior(n);
            }
        } else {
            applyPendingBehavior();
        }
    }

    /**
     * Runs only with flag 0x10000000. Clearing request after a nonzero result signals the action
     * once only.
     */
    public void runBehavior(final int n) {
        if (behavior != null && (flagBits & 0x10000000L) != 0x0L) {
            behaviorResult = behavior.advance(this, n);
            if (behaviorResult != 0 && request != null) {
                request.status = 1;
                request = null;
            }
        }
    }

    /**
     * Indexes the children of behaviorSet, so behaviorSet must already be chosen by
     * applyPendingBehavior. The old behavior is stopped before the new one starts.
     */
    public final void selectBehavior(final int n) {
        if (behavior != null) {
            behavior.stop();
        }
        (behavior = (AnimationPlayer) behaviorSet.children.elementAt(n)).start();
    }

    /**
     * The id is handled before the index, so the index refers to the newly chosen set. Example: id
     * 2 and index 0 pick the prototype entity whose layer is 2, then start its child 0. When no
     * layer matches, the previous set stays.
     */
    public final void applyPendingBehavior() {
        if (pendingBehaviorId != -1) {
            if (prototype != null) {
                for (int id = pendingBehaviorId, size = prototype.entities.size(), i = 0; i < size; ++i) {
                    final Entity behaviorSet;
                    if ((behaviorSet = (Entity) prototype.entities.elementAt(i)).layer == id) {
                        this.behaviorSet = behaviorSet;
                        break;
                    }
                }
            }
            pendingBehaviorId = -1;
            behaviorResult = 0;
        }
        if (pendingBehaviorIndex != -1) {
            selectBehavior(pendingBehaviorIndex);
            pendingBehaviorIndex = -1;
            behaviorResult = 0;
        }
    }

    /**
     * Only the logical list and parent are updated; the M3G group is untouched, and the child
     * stays in any earlier parent's list.
     */
    public final void attachNode(final SceneNode child) {
        children.addElement(child);
        child.parent = this;
    }

    public void onUpdate(final GameScreen screen) {
    }

    /**
     * Skips the header, reads a class name, creates the instance, then calls readExtra and
     * postLoad. While Engine.paused is set, the loading bar gets a target in two stages: from
     * paramValues 1 to 2, then from 2 to 3. Gives null for a missing resource or an unknown class.
     * After an IOException the node created so far is still returned.
     */
    public static SceneNode loadNode(final GameScreen screen, final String s) {
        SceneNode sceneNode = null;
        final InputStream resourceAsStream;
        if ((resourceAsStream = screen.getClass().getResourceAsStream(s)) != null) {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            try {
                DataUtil.skipHeader(dataInputStream);
                final String className = dataInputStream.readUTF();
                if (Engine.paused) {
                    GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[1], GameScreen.instance.paramValues[2]);
                }
                if ((sceneNode = GameScreen.createInstance(className)) != null) {
                    if (Engine.paused) {
                        GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[2], GameScreen.instance.paramValues[3]);
                    }
                    sceneNode.readExtra(dataInputStream);
                    sceneNode.postLoad();
                }
                dataInputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sceneNode;
    }

    /**
     * position and the M3G translation are set together so they stay equal; moveBy keeps them
     * equal for relative moves.
     */
    public final void setPosition(final float x, final float y, final float z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
        setTranslation(x, y, z);
    }

    public final void setPosition(final float[] array) {
        position[0] = array[0];
        position[1] = array[1];
        position[2] = array[2];
        setTranslation(array[0], array[1], array[2]);
    }

    public final void moveBy(final float dx, final float dy, final float dz) {
        position[0] += dx;
        position[1] += dy;
        position[2] += dz;
        translate(dx, dy, dz);
    }

    /**
     * Builds a Group driven by a one-keyframe orientation track, which extractOrientation uses to
     * turn a quaternion into an angle and axis.
     */
    public static void initScratch() {
        compositeScratch = new Transform();
        SceneNode.scratchTransform = new Transform();
        new Transform();
        SceneNode.scratchGroup = new Group();
        SceneNode.scratchOrientation = new float[4];
        SceneNode.scratchKeyframes = new KeyframeSequence(1, 4, 180);
        SceneNode.scratchController = new AnimationController();
        SceneNode.scratchTrack = new AnimationTrack(SceneNode.scratchKeyframes, 268);
        SceneNode.scratchGroup.addAnimationTrack(SceneNode.scratchTrack);
        SceneNode.scratchTrack.setController(SceneNode.scratchController);
        SceneNode.scratchKeyframes.setDuration(40);
    }

    /**
     * Only qy and qw are used, with x and z set to zero, so the rotation applied is a turn about
     * the Y axis. It is converted to angle-axis form because postRotate takes that form.
     */
    public final void rotate(final float qx, final float qy, final float qz, final float qw) {
        SceneNode.scratchOrientation[0] = 0.0f;
        SceneNode.scratchOrientation[1] = qy;
        SceneNode.scratchOrientation[2] = 0.0f;
        SceneNode.scratchOrientation[3] = qw;
        extractOrientation(SceneNode.scratchOrientation);
        postRotate(SceneNode.scratchOrientation[0], SceneNode.scratchOrientation[1], SceneNode.scratchOrientation[2], SceneNode.scratchOrientation[3]);
    }

    /**
     * Builds the half-angle quaternion about Y from the dot product, taking the sign from the XZ
     * cross product, and reads back M3G's [angle, ax, ay, az] in degrees. The result's sign
     * follows the axis Y component. The inputs are treated as unit vectors. Example: perpendicular
     * directions give a dot of 0, sin and cos halves of 0.7071, and a magnitude of 90.
     * Near-parallel directions give 0.
     */
    public static float angleBetween(final float[] dirA, final float[] dirB) {
        final float clamp = VectorMath.clamp(dirA[0] * dirB[0] + dirA[2] * dirB[2], -1.0f, 1.0f);
        if (VectorMath.isNearZeroAbs(1.0f - clamp)) {
            return 0.0f;
        }
        final float crossXZ = VectorMath.crossXZ(dirA, dirB);
        float sinHalf = (float) Math.sqrt((1.0f - clamp) * 0.5);
        final float cosHalf = (float) Math.sqrt((clamp + 1.0f) * 0.5);
        if (crossXZ < 0.0f) {
            sinHalf = -sinHalf;
        }
        SceneNode.scratchOrientation[0] = 0.0f;
        SceneNode.scratchOrientation[1] = sinHalf;
        SceneNode.scratchOrientation[2] = 0.0f;
        SceneNode.scratchOrientation[3] = cosHalf;
        extractOrientation(SceneNode.scratchOrientation);
        if (SceneNode.scratchOrientation[2] > 0.0f) {
            return SceneNode.scratchOrientation[0];
        }
        return -SceneNode.scratchOrientation[0];
    }

    // Runs the quaternion through an animation track to read it back as angle and axis.
    private static void extractOrientation(final float[] array) {
        SceneNode.scratchKeyframes.setKeyframe(0, 0, array);
        SceneNode.scratchGroup.animate(40);
        SceneNode.scratchGroup.getOrientation(array);
    }

    /**
     * Skips 6 bytes, then a length byte and that many bytes. A length byte of 0x80 or more reads
     * as negative and skips nothing more.
     */
    public static void skipHeader(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.skip(6L);
        final byte length;
        if ((length = dataInputStream.readByte()) > 0) {
            dataInputStream.skip(length);
        }
    }

    public void postLoad() {
    }

    public void readExtra(final DataInputStream dataInputStream) {
    }

    /**
     * Fields must be read in this order: int typeCode, int version, UTF name, byte mode, long
     * flags, script name, optional position (0x8000), scale (0x10000), rotation (0x20000), cull
     * byte, then lod (0x20000000), radius (0x40000000) and group id (0x10000000000). During layer
     * loading the script name is a byte index into the current layer's names; an index of 0 or
     * below means none.
     */
    public void readNode(final DataInputStream dataInputStream) throws IOException {
        spawner = null;
        typeCode = dataInputStream.readInt();
        version = dataInputStream.readInt();
        nodeName = dataInputStream.readUTF();
        scriptName = null;
        mode = dataInputStream.readByte();
        flagBits = (this.loadFlags = dataInputStream.readLong());
        if (SceneNodeLoader.loading) {
            byte nameIndex;
            SceneNodeLoader currentLayer;
            if ((nameIndex = dataInputStream.readByte()) > 0 && (currentLayer = SceneLoader.currentLayer) != null) {
                scriptName = currentLayer.nameAt(nameIndex);
            }
        } else {
            scriptName = dataInputStream.readUTF();
        }
        if ((this.loadFlags & 0x8000L) != 0x0L) {
            setPosition(dataInputStream.readFloat(), dataInputStream.readFloat(), dataInputStream.readFloat());
        } else {
            setPosition(0.0f, 0.0f, 0.0f);
        }
        if ((this.loadFlags & 0x10000L) != 0x0L) {
            setScale(dataInputStream.readFloat(), dataInputStream.readFloat(), dataInputStream.readFloat());
        } else {
            setScale(1.0f, 1.0f, 1.0f);
        }
        setOrientation(0.0f, 0.0f, 0.0f, 1.0f);
        if ((this.loadFlags & 0x20000L) != 0x0L) {
            float rotX;
            float rotY;
            // With 0x400000 set, only the Z angle is stored.
            if ((this.loadFlags & 0x400000L) != 0x0L) {
                rotX = 0.0f;
                rotY = 0.0f;
            } else {
                rotX = dataInputStream.readFloat();
                rotY = dataInputStream.readFloat();
            }
            final float rotZ;
            setOrientation(rotX, 1.0f, 0.0f, 0.0f);
            postRotate(rotY, 0.0f, 1.0f, 0.0f);
            postRotate(rotZ = dataInputStream.readFloat(), 0.0f, 0.0f, 1.0f);
            onTransformed(rotX, rotY, rotZ);
        }
        // 0x38000 covers the position, scale and rotation bits, so the transform is rebuilt when
        // any of them was read.
        if ((this.loadFlags & 0x38000L) != 0x0L) {
            getCompositeTransform(transform);
        }
        final byte cullMode = dataInputStream.readByte();
        if ((this.loadFlags & 0x20000000L) != 0x0L) {
            lodLevel = dataInputStream.readInt();
        }
        if ((this.loadFlags & 0x40000000L) != 0x0L) {
            radiusSq = dataInputStream.readFloat();
            // A stored radius of 5 becomes 25.
            radiusSq *= radiusSq;
        }
        if ((flagBits & 0x10000000000L) != 0x0L) {
            groupId = dataInputStream.readInt();
        }
        // Binding happens after every field is read.
        if (scriptName != null) {
            Interpreter.bind(this, scriptName);
        }
        // Culling applies only to M3G children that are already attached, which needs a bound
        // prototype.
        if (prototype != null) {
            for (int childCount = getChildCount(), i = 0; i < childCount; ++i) {
                applyCulling(getChild(i), cullMode);
            }
        }
    }

    /**
     * Recurses through groups. Each mesh gets one new PolygonMode and one new CompositingMode,
     * shared by all of its submesh appearances and replacing their earlier modes. Depth test
     * follows bit 0x400 and depth write follows bit 0x200.
     */
    private void applyCulling(final Node node, final byte cullMode) {
        if (node instanceof Group) {
            final Group group = (Group) node;
            for (int childCount = group.getChildCount(), i = 0; i < childCount; ++i) {
                applyCulling(group.getChild(i), cullMode);
            }
            return;
        }
        if (node instanceof Mesh) {
            final Mesh mesh = (Mesh) node;
            final int submeshCount = mesh.getSubmeshCount();
            final PolygonMode polygonMode = new PolygonMode();
            polygonMode.setPerspectiveCorrectionEnable(true);
            final CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(CompositingMode.REPLACE);
            compositingMode.setDepthTestEnable((this.flagBits & 0x400L) != 0x0L);
            compositingMode.setDepthWriteEnable((this.flagBits & 0x200L) != 0x0L);
            // 0 culls back faces, 1 culls front faces, anything else culls none
            if (cullMode == 0) {
                polygonMode.setCulling(PolygonMode.CULL_BACK);
            } else if (cullMode == 1) {
                polygonMode.setCulling(PolygonMode.CULL_FRONT);
            } else {
                polygonMode.setCulling(PolygonMode.CULL_NONE);
            }
            for (int i = 0; i < submeshCount; ++i) {
                final Appearance appearance;
                if ((appearance = mesh.getAppearance(i)) != null) {
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                }
            }
        }
    }

    public void onTransformed(final float rotX, final float rotY, final float rotZ) {
    }

    /**
     * Looks in three places in turn: the level's loaders matched by resourceName, a cached node
     * under the same key that is linked and whose prototype is shared, and finally a fresh load
     * from the resource. With no current level, the previous prototype is kept; a level without a
     * match clears it first. Only the loader's first node is added as an M3G child.
     */
    protected final void bindPrototype(final String s) throws IOException {
        final Level currentLevel;
        if ((currentLevel = GameScreen.instance.currentLevel) != null) {
            ResourceLoader found = null;
            if (s != null && currentLevel.loaders != null) {
                for (int i = 0; i < currentLevel.loaders.size(); ++i) {
                    final ResourceLoader pathing;
                    if ((pathing = (ResourceLoader) currentLevel.loaders.elementAt(i)) != null && s.equals(pathing.resourceName)) {
                        found = pathing;
                        break;
                    }
                }
            }
            this.prototype = found;
        }
        if (this.prototype != null && this.prototype.nodes != null && 0 < this.prototype.nodes.length) {
            this.addChild((Node) this.prototype.nodes[0]);
            this.prototype.owners.addElement(this);
        } else {
            final SharedCache instance = SharedCache.getInstance();
            final SceneNode sceneNode;
            if ((sceneNode = (SceneNode) SharedCache.cache.get(s)) != null) {
                ResourceLoader.link(this, sceneNode);
                (this.prototype = sceneNode.prototype).owners.addElement(this);
            } else {
                final InputStream resourceAsStream;
                if ((resourceAsStream = this.getClass().getResourceAsStream(s)) != null) {
                    final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                    this.prototype = new ResourceLoader(this);
                    final boolean loaded = this.prototype.load(dataInputStream);
                    dataInputStream.close();
                    // Only a successful load is cached under this key. A later bind with the same
                    // key then links to this node instead of loading again.
                    if (loaded) {
                        instance.putIfAbsent(s, this);
                    }
                }
            }
        }
    }

    public void notifyListener() {
        if (listener != null) {
            MainMidlet.console.call(listener, this);
        }
    }

    public void run() {
    }

    /**
     * The M3G children are detached first, then the logical children are disposed recursively.
     * After this, position and transform are null, so the node must not be updated or rendered
     * again. The prototype gets the node back through release.
     */
    public void dispose() {
        final int childCount = this.getChildCount();
        // each removal shifts the remaining children down to index 0
        for (int i = 0; i < childCount; ++i) {
            this.removeChild(this.getChild(0));
        }
        for (int size = children.size(), i = 0; i < size; ++i) {
            ((SceneNode) children.elementAt(i)).dispose();
        }
        children.removeAllElements();
        children = null;
        position = null;
        transform = null;
        sensor = null;
        label = null;
        scriptName = null;
        if (prototype != null) {
            prototype.release(this);
            prototype = null;
        }
    }

    public boolean isVisibleTo(final Walker walker) {
        return true;
    }

    /**
     * Leaves the transform and children as they are; only the flags and links are cleared.
     */
    public void reset() {
        listener = null;
        visible = false;
        spawner = null;
        lodLevel = -1;
        radiusSq = -1.0f;
        removed = true;
    }

    public final int queryState(final ScriptContext context, final int n) {
        return 0;
    }

    /**
     * Slot 0 sets the listener that notifyListener calls, slot 1 sets the secondary one, and other
     * slots are ignored. null clears a slot. A value that is not a ScriptFunction throws
     * ClassCastException.
     */
    public void setListener(final int n, final Object o) {
        switch (n) {
            case 0: {
                listener = (ScriptFunction) o;
                break;
            }
            case 1: {
                secondaryListener = (ScriptFunction) o;
                break;
            }
        }
    }

    public final Object getListener(final int n) {
        return null;
    }

    public void onRestore(final RecordInputStream recordInputStream) {
    }

    /**
     * The key is the start tile name followed by the node name, e.g. "t1" and "door" give
     * "t1door", the same key that saveState writes. A missing key leaves the state unchanged. This
     * needs a current level.
     */
    public void restoreState(final RecordCache recordCache) throws IOException {
        final TreeNode startTile = GameScreen.instance.currentLevel.startTile;
        final String key = new StringBuffer().append(startTile.name).append(nodeName).toString();
        if (!recordCache.contains(key)) {
            return;
        }
        final RecordInputStream recordInputStream = new RecordInputStream(recordCache.getEntry(key));
        this.onRestore(recordInputStream);
        recordInputStream.close();
    }

    public void onSave(final RecordOutputStream recordOutputStream) {
    }

    /**
     * Uses the same tile-plus-name key as restoreState, so a saved node is found again on restore.
     */
    public void saveState(final RecordCache recordCache) throws IOException {
        final TreeNode startTile = GameScreen.instance.currentLevel.startTile;
        final RecordOutputStream recordOutputStream = new RecordOutputStream(recordCache.getEntry(new StringBuffer().append(startTile.name).append(nodeName).toString()));
        this.onSave(recordOutputStream);
        recordOutputStream.close();
    }
}
