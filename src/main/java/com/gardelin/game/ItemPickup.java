/*
 * Implements a collectible that, once hit, credits the player's WeaponTable and plays a short show
 * of its model before despawning. onUpdate loads six models into a static array shared by every
 * pickup, and applyLevelStats reads that array, taking the item slot from the spawner's nodeName
 * and the amount from the spawner's level. resolveHit marks the pickup taken, and onPrepare then
 * steps phase 0 → 1 → 4 → 2 → 3: credit and reveal, rise, linger, hide, then burst and deactivate.
 * Only pickState is saved, and activate skips re-initialisation when a restored pickState is 1.
 */
package com.gardelin.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transformable;

import com.gardelin.engine.Component;
import com.gardelin.engine.SceneNode;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.Level;
import com.gardelin.scene2.Renderer;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.game.menu.MenuState;

public final class ItemPickup extends Creature {
    private static final int STATE_WAITING = 0;
    private static final int STATE_RISING = 1;
    private static final int STATE_DESPAWN = 2;
    private static final int STATE_LINGERING = 4;
    /**
     * Written by onSave and set to 1 by resolveHit; activate treats 1 as already collected.
     */
    private byte pickState = 0;
    /**
     * Current step of the onPrepare sequence, matched against the STATE_ constants; the value 3
     * set after the burst matches no case.
     */
    private byte phase = 0;
    /**
     * Set to 1 by resolveHit on the first hit only; onPrepare reads it to leave the waiting step.
     */
    private byte triggered;
    /**
     * Ticks spent rising, also used directly as the model's height; applyLevelStats resets it.
     */
    private int timer;
    /**
     * One slot per itemNames entry. applyLevelStats sets at most one slot nonzero, from the spawner
     * flags.
     */
    public int[] itemCounts = new int[8];
    /**
     * A spawner's nodeName is compared with these entries, and the matching index is the
     * itemCounts slot that gets filled.
     */
    private static String[] itemNames = new String[]{"xiaoxue", "xiaofa", "gold", "moyan", "shelizi", "suirifu", "leitingchui", "longshenfu"};
    /**
     * Slots 0 to 2 show the first model, and slot n of 3 or more shows entry n − 2, so slot 7
     * (longshenfu) shows the last path.
     */
    private static String[] modelPaths = new String[]{"/entities/zuanshi.sia", "/entities/molongzhiyan.sia", "/entities/tianshizhipo.sia", "/entities/axe_suiri.sia", "/entities/axe_leitingchui.sia", "/entities/axe_dragon.sia"};
    /**
     * Shared by all pickups; each onUpdate call replaces the whole array, and applyLevelStats
     * indexes it, so onUpdate must run before applyLevelStats.
     */
    private static Component[] models;
    private Component activeModel;

    public ItemPickup() {
        super.state = 1;
        super.homePos = new float[3];
    }   

    public final void onUpdate(GameScreen screen) {
        // Clears bit 28 (268435456). resolveHit sets it again once the pickup has been taken.
        super.flagBits &= -268435457L;
        super.flagBits |= 0x20000100002020L;
        models = new Component[6];

        for(int index = 0; index < 6; ++index) {
            models[index] = (Component)SceneNode.loadNode(GameScreen.instance, modelPaths[index]);
            // A path that fails to load leaves a null entry, which is skipped here; render and
            // onPrepare skip their model work while activeModel is null.
            if (models[index] != null) {
                PolygonMode mode;
                Mesh mesh;
                // Entries 3 to 5 must be a Group whose first child is a Mesh, or these casts throw
                // ClassCastException.
                if (index >= 3) {
                    // axe models: disable culling and turn them upright
                    mesh = (Mesh)((Group) models[index]).getChild(0);
                    mode = new PolygonMode();
                    mode.setCulling(162);
                    mesh.getAppearance(0).setPolygonMode(mode);
                    ((Transformable) models[index]).postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                    ((Transformable) models[index]).postRotate(90.0F, 0.0F, 1.0F, 0.0F);
                } else if (index == 1 || index == 2) {
                    ((Transformable) models[index]).setScale(0.6F, 0.6F, 0.6F);
                }

                ((Node) models[index]).setAlignment(Player2.instance.viewport, Node.Z_AXIS, null, Node.NONE);
                ((Node) models[index]).setRenderingEnable(false);
            }
        }


    }

    /**
     * Selects and applies behavior 0 before running it, then clears triggered so a reloaded pickup
     * waits for a new hit.
     */
    public final void postLoad() {
        ((SceneNode) this).pendingBehaviorIndex = 0;
        ((SceneNode) this).applyPendingBehavior();
        ((Creature) this).runBehavior(0);
        triggered = 0;
    }

    /**
     * Draws the pickup itself first, then the chosen model using that model's own transform.
     */
    public final void render(Renderer renderer) {
        renderer.renderScene(this, ((SceneNode) this).transform);
        if (activeModel != null) {
            renderer.renderScene(activeModel, ((SceneNode) activeModel).transform);
        }


    }

    /**
     * Only pickState is persisted, as one byte; onRestore must stay in step with this format.
     */
    public final void onSave(RecordOutputStream out) {
        try {
            out.writeByte(pickState);
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns; the throw keyword only lets the compiler see that
            // this branch ends.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reads back the one byte onSave wrote; activate consults the result.
     */
    public final void onRestore(RecordInputStream in) {
        // Reads through the static RecordInputStream.readByte rather than the passed stream.
        pickState = RecordInputStream.readByte();
    }

    public final void onPrepare() {
        // Runs the pickup sequence: reveal the model, credit the items, let it rise, then despawn.

        ++super.frameCounter;
        GameScreen screen = GameScreen.instance;
        int tickRate = screen.tickRate;
        // With no chosen model, only frameCounter advances.
        if (activeModel != null) {
            switch(phase) {
                case STATE_WAITING:
                    if (triggered == 1) {
                        phase = 1;
                        ((Node) activeModel).setRenderingEnable(true);
                        ((Transformable) activeModel).setTranslation(((SceneNode) this).position[0], 0.0F, ((SceneNode) this).position[2]);
                        WeaponTable table = Player2.instance.weapons;
                        // The three weapon slots take priority and skip the counted credits.
                        // Example: a spawner named leitingchui sets itemCounts[6], so
                        // items[13].owned becomes 1 and models[4] is shown.
                        if (itemCounts[5] != 0) {
                            table.items[12].owned = 1;
                        } else if (itemCounts[6] != 0) {
                            table.items[13].owned = 1;
                        } else if (itemCounts[7] != 0) {
                            table.items[14].owned = 1;
                        } else {
                            // Otherwise slots 0, 1, 3 and 4 add their counts to table entries 2,
                            // 7, 5 and 10, and slot 2 adds to the score; a spawner named gold with
                            // level 50 adds 50 score.
                            if (itemCounts[0] != 0) {
                                table.items[2].add(itemCounts[0]);
                            }

                            if (itemCounts[1] != 0) {
                                table.items[7].add(itemCounts[1]);
                            }

                            if (itemCounts[3] != 0) {
                                table.items[5].add(itemCounts[3]);
                            }

                            if (itemCounts[4] != 0) {
                                table.items[10].add(itemCounts[4]);
                            }

                            if (itemCounts[2] != 0) {
                                table.owner.stats.addScore(itemCounts[2]);
                            }
                        }

                        MenuState.show(this);
                    }
                    break;
                case STATE_RISING:
                    ++timer;
                    // The model climbs one unit per tick, from height 1 to 29; on the 30th tick
                    // the time is stamped to start the lingering wait.
                    if (timer < 30) {
                        ((Transformable) activeModel).setTranslation(((SceneNode) this).position[0], timer, ((SceneNode) this).position[2]);
                    } else {
                        super.lastActionTime = screen.playTime;
                        phase = 4;
                    }
                    break;
                case STATE_DESPAWN:
                    // Bursts 10 units above the pickup, then sets phase 3, which no case matches,
                    // so the sequence ends here.
                    GameScreen.instance.sprites.renderer.burst(((SceneNode) this).position[0], ((SceneNode) this).position[1] + 10.0F, ((SceneNode) this).position[2]);
                    phase = 3;
                    super.deactivate();
                    break;
                case STATE_LINGERING:
                    // Once more than 1500 units of playTime have passed since the rise ended, the
                    // model is hidden, and the burst follows on the next tick.
                    if (screen.playTime - super.lastActionTime > 1500L) {
                        phase = 2;
                        ((Node) activeModel).setRenderingEnable(false);
                    }
            }

            ((SceneNode) activeModel).update(screen, tickRate);
        }

    }

    /**
     * Bit 268435456 is held set while the behavior is reset and rerun, then cleared again;
     * pickState returns to 0 so the pickup counts as uncollected.
     */
    public final void clearState() {
        super.clearState();
        super.flagBits |= 0x20000100002020L;
        triggered = 0;
        pickState = 0;
        super.flagBits |= 268435456L;
        super.flagBits |= 2L;
        triggered = 0;
        ((SceneNode) this).behavior.reset();
        this.runBehavior(0);
        super.flagBits &= -268435457L;
    }

    /**
     * Zeroing triggered, phase and timer restarts the onPrepare sequence from the waiting step.
     */
    public final void applyLevelStats() {
        triggered = 0;
        phase = 0;
        timer = 0;
        // The spawner's nodeName picks the slot, and its level value becomes the amount.
        String poseName = ((SceneNode) ((SceneNode) this).spawner).nodeName;
        int poseFlags = ((SceneNode) this).spawner.level;
        String name = poseName;

        for(int index = 0; index < this.itemCounts.length; ++index) {
            this.itemCounts[index] = 0;
        }

        for(int index = 0; index < itemNames.length; ++index) {
            // Only the first matching name is filled. An unmatched spawner name leaves every slot at
            // zero.
            if (name.equals(itemNames[index])) {
                this.itemCounts[index] = poseFlags;
                break;
            }
        }

        // Scanning downward, each nonzero slot overwrites activeModel, so the lowest nonzero slot
        // decides; activeModel is not cleared first, so with no match the earlier choice remains.
        for(int index = this.itemCounts.length - 1; index >= 0; --index) {
            if (this.itemCounts[index] != 0) {
                if (index >= 3) {
                    activeModel = models[index - 2];
                } else {
                    activeModel = models[0];
                }
            }
        }

        // Fallback when nothing was chosen: the first model, hidden and placed at the pickup's x
        // and z with height 0.
        if (activeModel == null) {
            activeModel = models[0];
            ((Node) activeModel).setRenderingEnable(false);
            ((Transformable) activeModel).setTranslation(((SceneNode) this).position[0], 0.0F, ((SceneNode) this).position[2]);
        }


    }

    public final void activate() {
        Level level = GameScreen.instance.currentLevel;
        // State is restored only when a record named after the level exists; an IOException is
        // printed and the current pickState is kept.
        if (RecordCache.exists(((SceneNode) level).nodeName)) {
            try {
                ((SceneNode) this).restoreState(level.openStore());
                level.closeStore();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A pickup restored with pickState 1 skips super.activate and all re-initialisation below.
        if (pickState != 1) {
            super.activate();
            super.visitStamp = 0;
            super.turnCounter = 1;
            this.resetDelay();
            super.stepCounter = 0;
            super.flagBits |= 8L;
            super.flagBits |= 2L;
            super.actionState = 0;
            this.applyLevelStats();
        }


    }

    public final void onRecoverTick() {
        super.deactivate();
    }

    /**
     * Only the first hit counts; later hits change nothing until postLoad, clearState or
     * applyLevelStats clears triggered. The bit set here is the one onUpdate clears.
     */
    public final void resolveHit(Player2 stage) {
        if (triggered == 0) {
            triggered = 1;
            pickState = 1;
            super.flagBits |= 268435456L;
        }

    }

    /**
     * After the superclass data, the stream holds an int count and then that many (int, UTF
     * string, int) entries, all discarded; a count of 0 or less reads nothing more. itemCounts
     * stays zero until applyLevelStats refills it.
     */
    public final void readExtra(DataInputStream stream) {
        try {
            super.readExtra(stream);
            for(int index = 0; index < this.itemCounts.length; ++index) {
                this.itemCounts[index] = 0;
            }

            int entryCount = stream.readInt();

            // entries are read and discarded
            for(int index = 0; index < entryCount; ++index) {
                stream.readInt();
                stream.readUTF();
                stream.readInt();
            }

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the unchecked cast passes and the
        // original throwable propagates unchanged.
        throw (T) thrown;
    }
}
