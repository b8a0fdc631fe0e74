// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public Group() {
    }

    /**
     * Takes a child that already has a parent; M3G throws instead.
     */
    public void addChild(Node child) {
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    void references(Vector out) {
        super.references(out);
        for (int i = 0; i < children.size(); i++) {
            out.addElement(children.elementAt(i));
        }
    }

    /** A duplicated group holds duplicates of the children. */
    void duplicated(Object3D original) {
        super.duplicated(original);
        Vector old = children;
        children = new Vector();
        for (int i = 0; i < old.size(); i++) {
            addChild((Node) ((Node) old.elementAt(i)).duplicate());
        }
    }
}
