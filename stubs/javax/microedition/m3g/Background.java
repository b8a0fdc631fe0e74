// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }
}
