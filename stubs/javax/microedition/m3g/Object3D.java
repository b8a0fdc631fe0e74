// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    int userID;
    Vector tracks = new Vector();

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void addAnimationTrack(AnimationTrack track) {
        // Adds null and repeated tracks; M3G throws on either.
        tracks.addElement(track);
    }

    public void removeAnimationTrack(AnimationTrack track) {
        tracks.removeElement(track);
    }

    /** The objects this one refers to (children, tracks, sequences, ...). */
    void references(Vector out) {
        for (int i = 0; i < tracks.size(); i++) {
            out.addElement(tracks.elementAt(i));
        }
    }

    /** This object or the first one with the user ID among those it refers to, depth first. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.tracks = (Vector) tracks.clone();
            copy.duplicated(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Fixes up a shallow copy made by duplicate. */
    void duplicated(Object3D original) {
    }

    /** Applies the animation tracks of this object and of the objects it refers to at worldTime. */
    public final int animate(int worldTime) {
        applyTracks(worldTime);
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            ((Object3D) refs.elementAt(i)).animate(worldTime);
        }
        // Always 0; M3G returns how long the animated values stay valid.
        return 0;
    }

    /** Sums the weighted values of the active tracks of each property and applies the sum. */
    void applyTracks(int worldTime) {
        float[] value = new float[4];
        float[] sum = new float[4];
        for (int i = 0; i < tracks.size(); i++) {
            int property = ((AnimationTrack) tracks.elementAt(i)).property;
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                seen |= ((AnimationTrack) tracks.elementAt(j)).property == property;
            }
            float total = 0.0f;
            sum[0] = sum[1] = sum[2] = sum[3] = 0.0f;
            for (int j = i; j < tracks.size() && !seen; j++) {
                AnimationTrack track = (AnimationTrack) tracks.elementAt(j);
                AnimationController controller = track.controller;
                if (track.property == property && controller != null && controller.isActive(worldTime)) {
                    track.sequence.sample(controller.sequenceTime(worldTime), value);
                    for (int k = 0; k < track.sequence.components; k++) {
                        sum[k] += controller.weight * value[k];
                    }
                    total += controller.weight;
                }
            }
            if (total > 0.0f) {
                applyProperty(property, sum, ((AnimationTrack) tracks.elementAt(i)).sequence.components);
            }
        }
    }

    /** Sets an animated property (AnimationTrack property ID) from its value. */
    void applyProperty(int property, float[] value, int components) {
    }
}
