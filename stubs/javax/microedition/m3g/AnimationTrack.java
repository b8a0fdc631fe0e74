// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class AnimationTrack extends Object3D {
    KeyframeSequence sequence;
    int property;
    AnimationController controller;

    /**
     * Accepts a null sequence, which M3G rejects.
     */
    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    void references(Vector out) {
        super.references(out);
        out.addElement(sequence);
        if (controller != null) {
            out.addElement(controller);
        }
    }
}
