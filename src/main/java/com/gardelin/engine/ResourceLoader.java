package com.gardelin.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;

import com.gardelin.scene.Level;
import com.gardelin.scene.m3g.AnimationSetLoader;
import com.gardelin.scene2.Entity;

/**
 * A model prototype shared by every node that binds it. Layout (no header): UTF path of the M3G
 * file whose root objects become nodes; int color; int setCount; setCount animation-set records
 * (AnimationSetLoader.readData). The first root object is the model attached to each owner.
 */
public final class ResourceLoader {
    public String resourceName;
    public Object[] nodes;
    public Vector owners;
    public Vector entities;
    public int color;

    /**
     * The first owner is the one load attaches the model to and binds.
     */
    public ResourceLoader(final SceneNode owner) {
        owners = new Vector();
        entities = new Vector();
        owners.addElement(owner);
    }

    /** Returns false when the record or the M3G file cannot be read. */
    public boolean load(final DataInputStream in) {
        try {
            nodes = Loader.load(in.readUTF());
            color = in.readInt();
            // A zero or negative count reads no sets.
            for (int n = in.readInt(); n > 0; --n) {
                final AnimationSetLoader set = new AnimationSetLoader();
                set.readData(in);
                entities.addElement(set);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // A level only holds the prototype; its nodes attach the model when they bind it.
        final SceneNode owner = (SceneNode) owners.elementAt(0);
        if (!(owner instanceof Level)) {
            if (nodes.length > 0) {
                owner.addChild((Node) nodes[0]);
            }
            // Sets are bound even when the M3G file held no root object.
            bind(owner);
        }
        return true;
    }

    private void bind(final SceneNode owner) {
        for (int i = 0; i < entities.size(); ++i) {
            ((Entity) entities.elementAt(i)).update(owner);
        }
    }

    /** Gives target a copy of the model already bound to cached, and binds the animation sets. */
    public static void link(final SceneNode target, final SceneNode cached) {
        final ResourceLoader prototype = cached.prototype;
        // The model is duplicated because an M3G node can have only one parent, so the cached
        // node's model cannot be added again.
        if (prototype.nodes != null && prototype.nodes.length > 0) {
            target.addChild((Node) ((Node) prototype.nodes[0]).duplicate());
        }
        // Binds the sets even when there is no model to copy.
        prototype.bind(target);
    }

    /** Drops the owner; the model and sets are freed with the last one. */
    public void release(final SceneNode owner) {
        // removeElement drops only the first match, so an owner added twice must release twice.
        owners.removeElement(owner);
        if (owners.isEmpty()) {
            // After this, link copies no model, since nodes is null.
            nodes = null;
            entities.removeAllElements();
        }
    }
}
