/*
 * Scene component used as a trigger area. SceneLoader keeps these nodes in its sprites list, tests
 * walkers against their radius and flags in findCollision, and attaches a Descriptor and a level
 * tile to them from the second layer. readExtra reads only the radius unless
 * SceneNodeLoader.loading is set, and it resolves names through the static
 * SceneLoader.currentLayer, so both must be set before the call. run moves the level's start tile
 * to the bound tile, writes the level's tile record, and reloads the scene from that tile's names.
 */
package com.gardelin.scene;

import com.gardelin.collision.Collider;
import com.gardelin.engine.Component;
import com.gardelin.engine.GameCanvas;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Tickable;
import com.gardelin.engine.Walker;
import com.gardelin.game.Player2;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;

import java.io.DataInputStream;
import java.io.IOException;

public class ObjectNode extends Component implements Tickable, Collider, Runnable {

    /**
     * Bits read in readExtra: 4 means a tag id follows, 8 means an int follows that is skipped,
     * and 64 means a name index follows; findCollision also tests bit 4.
     */
    public byte flags;
    /**
     * Radius of the trigger circle in the XZ plane, used by SceneLoader.findCollision.
     */
    public float radius = 1F;
    private float[] direction = new float[3];
    private int tagId;
    /**
     * Level tile found through the binding's path; run does nothing while it is null.
     */
    public TreeNode node;
    /**
     * Set by SceneLoader.loadScene from the second layer; when null, findCollision skips its
     * binding checks.
     */
    public Descriptor binding;

    public final void onAttach(GameScreen screen) {
    }

    public final void dispose() {
    }

    public final void readExtra(DataInputStream data) {
        try {
            if (!SceneNodeLoader.loading) {
                this.radius = data.readFloat();
                return;
            }
            SceneNodeLoader sym = SceneLoader.currentLayer;
            byte index = data.readByte();
            // A positive index names a prototype in the current layer's name table; zero or a
            // negative byte means none.
            if (index > 0) {
                bindPrototype(sym.nameAt(index));
            }
            this.radius = data.readFloat();
            this.flags = data.readByte();
            if ((this.flags & 4) != 0) {
                this.tagId = data.readInt();
            }
            // The int is read only to move the stream past it.
            if ((this.flags & 8) != 0) {
                data.readInt();
            }
            // The name is looked up but not kept.
            if ((this.flags & 64) != 0) {
                sym.nameAt(data.readByte());
            }
        } catch (Throwable thrown) {
            // read errors pass on unchecked, the method declares none
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Counts consecutive findCollision passes in which a walker overlaps this node but the trigger
     * is refused. It is reset to 0 on acceptance or when nothing overlaps, and as a byte it wraps
     * after 127.
     */
    public byte hitCount = 0;

    /**
     * Order matters: the old start tile is saved first and becomes selectedTile, then this tile
     * becomes startTile, so the record written below stores the new start with the old one as the
     * selection.
     */
    public void run() {
        GameScreen main = GameScreen.instance;
        if (node != null) {
            Level var_level = main.currentLevel;
            if (var_level.startTile != null) {
                try {
                    var_level.startTile.save();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            var_level.selectedTile = var_level.startTile;
            var_level.startTile = this.node;
            // The paid-content gate refuses the new start tile before it is saved.
            if (Player2.instance.checkAssets()) {
                return;
            }
            // State 1 is set before packing so that the new start tile's bit is on in the record.
            if (var_level.startTile != null) {
                var_level.startTile.state = 1;
                try {
                    Level var_map = var_level;

                    // A level with no tiles writes nothing. The store is created on first use or
                    // reopened, and the finally block closes it either way.
                    if (var_map.tiles != null && var_map.tiles.size() > 0) {
                        if (var_map.store == null) {
                            var_map.store = new RecordCache(((SceneNode) var_map).nodeName);
                        } else {
                            RecordCache.openStore(var_map.store);
                        }

                        TreeNode var_startNode = var_map.startTile;
                        int var_index = var_map.tiles.indexOf(var_startNode);
                        RecordRef var_mela = var_map.store.getEntry(((SceneNode) var_map).nodeName);

                        RecordOutputStream var_melaout = new RecordOutputStream(var_mela);
                        // Record layout: start tile index as a short, the packed state ints, then
                        // the index of the selected tile as an int (-1 for none).
                        var_melaout.writeShort(var_index);
                        // tile states are packed one bit per tile, 32 tiles per int
                        int var_amount = var_map.tiles.size() / 32;
                        // Tile n lands in bit n mod 32. For example, 70 tiles give 2 full ints for
                        // tiles 0 to 63 plus a third int holding 6 bits; exactly 64 tiles write no
                        // third int.
                        int var_remaining = var_map.tiles.size() % 32;
                        int terind = 0, val = 0;
                        for (int i = 0; i < var_amount; i++) {
                            int off = 0;
                            val = 0;
                            for (int j = 0; j < 32; j++) {
                                val |= ((TreeNode) var_map.tiles.elementAt(terind++)).state << off++;
                            }

                            var_melaout.writeInt(val);
                        }
                        val = 0;
                        for (int i = 0; i < var_remaining; i++) {
                            val |= ((TreeNode) var_map.tiles.elementAt(terind++)).state << i;
                        }

                        if (var_remaining > 0)
                            var_melaout.writeInt(val);

                        // The first tile whose texture and material names equal the selection's is
                        // chosen, and a null name on the selection matches any tile. The value
                        // stays -1 with no selection or no match; a selection with both names null
                        // gives 0.
                        int mapselect = -1;
                        TreeNode selscan = var_map.selectedTile;
                        if (selscan != null && var_map.tiles != null) {
                            for (int i = 0; i < var_map.tiles.size(); i++) {
                                TreeNode var_check = (TreeNode) var_map.tiles.elementAt(i);
                                boolean keepGoing = false;
                                if (selscan.textureName == null || selscan.textureName.equals(var_check.textureName)) {
                                    if (selscan.materialName == null || selscan.materialName.equals(var_check.materialName)) {
                                        keepGoing = true;
                                    }
                                }
                                if (keepGoing) {
                                    mapselect = (short) i;
                                    break;
                                }
                            }
                        }

                        var_melaout.writeInt(mapselect);

                        var_melaout.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    var_level.closeStore();
                }
            }

            main.sprites.refreshAll();
            main.levelMap.restartQueuedWalkers();
            main.currentLevel.clearDirty();
            // The tile's textureName and materialName are passed as the two file names of the new
            // load.
            main.levelMap.loadScene(this.node.textureName, this.node.materialName);

            ((SceneNode) main.world).update(main, 0);
            ((SceneNode) main.world).visible = true;

            // Phase 5 starts with a fade-in and playTime reset to 0, then a GC request and a 100
            // ms pause come before the repaint.
            GameCanvas.instance.startFadeIn(0, 32);
            main.phase = 5;
            main.world.onHide();
            main.playTime = 0L;

            System.gc();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            GameCanvas.instance.repaint();
        }
    }

    /**
     * Listener type 0 is dropped; every other type goes to the superclass.
     */
    public final void setListener(int type, Object target) {
        switch (type) {
            case 0:
                return;
            default:
                super.setListener(type, target);
                return;
        }
    }

    /**
     * The Collider methods are inert: constrain does nothing, getId returns 0 and contains never
     * reports a hit.
     */
    public final void constrain(Walker pose, float delta0, float delta1) {
    }

    public final int getId() {
        return 0;
    }

    public final boolean contains(float x, float y) {
        return false;
    }

    /**
     * Only y is used, as an angle in degrees; x and z are ignored and the vertical part is fixed
     * at 1. For example, y = 90 gives (1, 1, about 0).
     */
    public final void setDirection(float x, float y, float z) {
        direction[0] = (float) Math.sin(Math.toRadians(y));
        direction[2] = (float) Math.cos(Math.toRadians(y));
        direction[1] = 1.0F;
    }

    public final void onTick() {
        GameCanvas.instance.repaint();
    }

    /**
     * The cast to T erases to Throwable, so any throwable, checked or not, leaves without a throws
     * clause. The RuntimeException return type only lets callers write throw sneakyThrow(...) so
     * the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
