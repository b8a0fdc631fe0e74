// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

/**
 * Stores every value unchecked; M3G rejects a null image, sides that are not powers of two, and
 * unknown constants.
 */
public class Texture2D extends Transformable {
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_MODULATE = 227;
    public static final int WRAP_CLAMP = 240;
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;

    Image2D image;
    int blending = FUNC_MODULATE;
    int wrapS = 241;
    int wrapT = 241;
    int levelFilter = FILTER_BASE_LEVEL;
    int imageFilter = FILTER_NEAREST;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
