package com.gardelin.scene2;

import com.gardelin.engine.DataUtil;
import com.gardelin.engine.SceneNode;

import java.util.Vector;

public abstract class Entity extends DataUtil {

    public int layer;

    public Vector children;

    /**
     * Subclasses fill children in update(SceneNode); this constructor only guarantees it is never
     * null.
     */
    public Entity() {
        children = new Vector();
    }

    /**
     * Binds this entity's content to the given scene node.
     */
    public abstract void update(SceneNode node);
}
