// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    int culling = CULL_BACK;
    boolean perspectiveCorrection;

    public PolygonMode() {
    }

    /**
     * Takes any mode; M3G throws on an undefined one.
     */
    public void setCulling(int mode) {
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
