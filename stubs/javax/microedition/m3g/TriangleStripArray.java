// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        // Nothing is checked; M3G throws on null arrays or strips shorter than three.
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
