// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    float weight = 1.0f;
    float speed = 1.0f;
    int activeStart;
    int activeEnd;
    int refWorldTime;
    float refSequenceTime;

    public AnimationController() {
    }

    /** Active always when start == end, else for start <= t < end. */
    boolean isActive(int worldTime) {
        return activeStart == activeEnd || (worldTime >= activeStart && worldTime < activeEnd);
    }

    float sequenceTime(int worldTime) {
        return refSequenceTime + speed * (worldTime - refWorldTime);
    }
}
