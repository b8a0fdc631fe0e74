// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

/**
 * Only records the arrays, scales and biases; M3G also rejects arrays it cannot use, such as
 * positions without three components.
 */
public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale;
    float[] positionBias;
    VertexArray[] texCoords = new VertexArray[2];
    float[] texCoordScale = new float[2];
    float[][] texCoordBias = new float[2][];
    VertexArray colors;
    int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        texCoordBias[index] = bias;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
