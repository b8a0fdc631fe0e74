// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Texture2D[] textures = new Texture2D[2];

    public Appearance() {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    /** A duplicate refers to the same textures, but setting one on it leaves the original's. */
    void duplicated(Object3D original) {
        super.duplicated(original);
        textures = (Texture2D[]) textures.clone();
    }
}
