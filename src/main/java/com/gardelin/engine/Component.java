package com.gardelin.engine;

import java.io.DataInputStream;
import java.io.IOException;

import com.gardelin.scene.SceneLoader;
import com.gardelin.scene.SceneNodeLoader;

/**
 * The plain concrete scene node: built directly as an empty group and extended by the walkers
 * and map objects. onPrepare is the per-tick hook that Walker.prepareUpdate calls before moving.
 */
public class Component extends SceneNode {

    /**
     * Empty by default; walkers and map objects override it.
     */
    public void onPrepare() {
    }

    /**
     * Binds the model prototype the record names (a layer name index while a layer loads, 0 =
     * none; else a resource path, empty = none), then reads the animation set id to select.
     */
    public void readExtra(final DataInputStream in) {
        try {
            String name = null;
            // The id byte is signed, so ids above 127 read as negative and, like 0, bind nothing.
            if (SceneNodeLoader.loading) {
                final byte id = in.readByte();
                if (id > 0) {
                    name = SceneLoader.currentLayer.nameAt(id);
                }
            } else {
                name = in.readUTF();
            }
            if (name != null && name.length() > 0) {
                bindPrototype(name);
            }
            // Read whether or not a prototype was bound, so every record has the same layout after
            // the name.
            pendingBehaviorId = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
