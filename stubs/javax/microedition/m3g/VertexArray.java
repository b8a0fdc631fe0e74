// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

/** componentSize 1 keeps bytes, 2 keeps shorts. */
public class VertexArray extends Object3D {
    int components;
    byte[] bytes;
    short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        // Sizes other than 1 give shorts; M3G rejects all but 1 and 2.
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * components, numVertices * components);
    }
}
