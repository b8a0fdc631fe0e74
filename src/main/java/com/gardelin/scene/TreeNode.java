/*
 * Level tile holding a name, a state byte, texture and material names and keyed children, with its
 * owner Level supplying the record store. save writes the game's state for this tile: the level
 * map's record under the tile's name, then the sprite world's state into the same store, which is
 * closed even when a write fails.
 */
package com.gardelin.scene;

import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;

import java.io.IOException;

public final class TreeNode {

    public String name;
    public byte type;
    public byte level;
    public byte index;
    public byte state;
    public String textureName;
    public String materialName;
    public TreeNode[] children;
    public byte[] childKeys;
    public Level owner;

    public TreeNode(Level owner) {
        this.owner = owner;
    }

    /**
     * children and childKeys are parallel arrays, and the first key equal to id selects the child.
     * Returns null when there are no children or no match.
     */
    public final TreeNode findChild(byte id) {
        if (children == null) {
            return null;
        }
        for (int i = 0, l = childKeys.length; i < l; i++) {
            if (childKeys[i] == id) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * The store is created on first use or reopened, and the game's saveState runs before the
     * level map record is written.
     */
    public final void save() throws IOException {
        if (owner.store == null) {
            owner.store = new RecordCache(owner.nodeName);
        } else {
            RecordCache.openStore(owner.store);
        }
        try {
            RecordRef mela0 = owner.store.getEntry(this.name);
            RecordOutputStream mela = new RecordOutputStream(mela0);
            GameScreen game = GameScreen.instance;
            game.saveState();
            game.levelMap.writeState(mela);
            mela.close();

            game.sprites.saveState(owner.store);
        } finally {
            RecordCache.closeStore(owner.store);
        }
    }
}
