// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean depthTest = true;
    boolean depthWrite = true;
    float depthOffsetFactor;
    float depthOffsetUnits;

    public CompositingMode() {
    }

    /**
     * Stores any mode; M3G throws on an undefined one.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
