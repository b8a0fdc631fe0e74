/*
 * Reads a set of animation clips from a stream, loading each clip's M3G keyframe sequences through
 * a shared cache keyed by file name. update must run after readData. It turns each clip's
 * sequences into AnimationTracks on one controller, pairs each with its target node in the owner,
 * and stores the clips in children. Per clip the stream holds an int that is skipped, a trackId, a
 * loop byte and a UTF file name.
 */
package com.gardelin.scene.m3g;

import com.gardelin.engine.SceneNode;
import com.gardelin.engine.SharedCache;
import com.gardelin.scene2.Entity;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

public final class AnimationSetLoader extends Entity {

    /** Parsed KeyframeAnimation array (one per clip) */
    private KeyframeAnimation[] clips;

    /** M3G AnimationController shared across all tracks */
    private AnimationController controller;

    /**
     * Holds the same KeyframeAnimation objects as clips, in the same order; its size bounds the
     * loop in update.
     */
    private Vector clipList;

    public AnimationSetLoader() {
        clipList = new Vector();
        controller = new AnimationController();
    }

    public final void readData(DataInputStream in) {
        try {
            // The leading int is read and discarded; the layer value follows it.
            in.readInt();
            layer = in.readInt();

            int clipCount = in.readInt();
            // Sized up front so setElementAt(clips[i], i) has a valid slot.
            clipList.setSize(clipCount);
            clips = new KeyframeAnimation[clipCount];
            for (int i = 0; i < clipCount; i++) {
                clips[i] = new KeyframeAnimation();
                // A per-clip int that is skipped.
                in.readInt();

                clips[i].trackId = in.readInt();

                // loop flag: 1 = loops, 0 = one-shot
                clips[i].loop = (in.readByte() == 1);

                // M3G file with keyframe data per node
                String resourceFile = in.readUTF();

                // Load M3G animation file (cached) — one KeyframeSequence per animated node
                Object nodesMap;
                SharedCache cache = SharedCache.getInstance();

                // On a cache miss the file is loaded and stored, so a file shared by several clips
                // is loaded once.
                if((nodesMap = SharedCache.cache.get(resourceFile)) == null)
                {
                    nodesMap = Loader.load(resourceFile);                    
                    cache.putIfAbsent(resourceFile, (Object3D[]) nodesMap);                  
                }
                
                // The casts below require every loaded object to be a KeyframeSequence; any other
                // type raises ClassCastException, which the catch rethrows.
                Object3D nodes[] = (Object3D[])nodesMap;
                
                int len = nodes.length;

                // An empty file leaves sequences empty and duration at -1 from the constructor.
                if (len > 0) {
                    clips[i].sequences.setSize(len);

                    // The clip duration is taken from the first sequence only.
                    clips[i].duration = ((KeyframeSequence) nodes[0]).getDuration();

                    for (int j = 0; j < len; j++) {
                        Object3D node = nodes[j];

                        KeyframeSequence track = (KeyframeSequence) node;

                        clips[i].sequences.setElementAt(track, j);
                    }
                }

                clipList.setElementAt(clips[i], i);
            }
        }
        catch(Throwable throwable)
        {
            // Every Throwable, IOException included, propagates unwrapped even though readData
            // declares no checked exception.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * For each clip, creates AnimationTracks for its keyframe sequences on the shared controller
     * and pairs them with their target nodes found in the owner by user ID.
     */
    public final void update(SceneNode owner) {
        // Relies on readData having filled clips for every index below n.
        int n = clipList.size();

        children.setSize(n);

        for (int i = 0; i < n; i++) {
            KeyframeAnimation player  = clips[i];
            int              trackCount = 0;
            int              ti;

            trackCount = player.sequences.size();

            // Two slots per sequence, target node then track, matching the step of 2 used by start
            // and stop.
            player.tracks = new Vector(trackCount << 1);
            player.tracks.setSize(trackCount << 1);

            ti = 0;
            for (int j = 0; j < trackCount; j++) {
                KeyframeSequence seq = (KeyframeSequence) player.sequences.elementAt(j);
                int ni;

                // High bits of the user ID select the target node, low 9 bits the animated property
                ni = seq.getUserID() & ~511;
                // Example: user ID 1029 gives target 1029 & ~511 = 1024 and property 1029 & 511 =
                // 5.
                AnimationTrack at = new AnimationTrack(seq, seq.getUserID() & 511);
                at.setUserID(seq.getUserID() & ~511);

                at.setController(controller);

                Object3D targetNode = owner.find(ni);

                player.tracks.setElementAt(targetNode, ti++);
                player.tracks.setElementAt(at, ti++);
            }

            // children ends up holding one KeyframeAnimation per clip index.
            children.setElementAt(player, i);
        }
    }

    /**
     * The cast to T is unchecked, so any Throwable is thrown without being declared; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
