// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    int format;
    Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
