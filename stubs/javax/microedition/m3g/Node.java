// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int NONE = 144;
    public static final int Z_AXIS = 148;

    Node parent;
    boolean renderingEnabled = true;
    float alphaFactor = 1.0f;
    Node zReference;
    int zTarget = NONE;
    Node yReference;
    int yTarget = NONE;

    Node() {
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /**
     * Stores any value; M3G throws outside 0 to 1.
     */
    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        this.zReference = zRef;
        this.zTarget = zTarget;
        this.yReference = yRef;
        this.yTarget = yTarget;
    }

    /** Transform from the root of this node's tree to this node, and that root. */
    private Node toRoot(Transform out) {
        Transform local = new Transform();
        Node node = this;
        out.setIdentity();
        while (true) {
            node.getCompositeTransform(local);
            local.postMultiply(out);
            out.set(local);
            if (node.parent == null) {
                return node;
            }
            node = node.parent;
        }
    }

    /** Sets transform to map this node's coordinates into target's; false when they share no root. */
    public boolean getTransformTo(Node target, Transform transform) {
        Transform mine = new Transform();
        Transform theirs = new Transform();
        if (toRoot(mine) != target.toRoot(theirs)) {
            return false;
        }
        theirs.invert();
        theirs.postMultiply(mine);
        transform.set(theirs);
        return true;
    }

    void applyProperty(int property, float[] value, int components) {
        if (property == 256) { // ALPHA
            alphaFactor = value[0];
        } else {
            super.applyProperty(property, value, components);
        }
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        parent = null;
    }
}
