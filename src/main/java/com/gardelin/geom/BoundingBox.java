/*
 * Holds an axis-aligned box as a center position, a full size and precomputed half extents, plus
 * an index array and a fixed array of child boxes. setPositionAndSize copies both inputs and
 * derives the half extents, which getHalfExtents and getCorners then read. Until it is called,
 * both see zeros.
 */
package com.gardelin.geom;

import java.util.Vector;

/*
 * BoundingBox is an AABB bounding box.
 */
public final class BoundingBox {
    // -- fields
    private BoundingBox[] children;

    private float[] position;
    private float[] size;
    private float[] halfExtents;

    private int[] indices;

    private float[] scratchA;
    private float[] scratchB;
    private float[] scratchC;

    private int capacity;
    private int count;

    public BoundingBox() {
        this.scratchA = new float[2];
        this.scratchB = new float[2];
        this.scratchC = new float[2];
        this.capacity = 4;
        this.count = 0;
        new Vector();
        // The children array has four slots, so setChild with an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        this.children = new BoundingBox[this.capacity];
        this.position = new float[3];
        this.size = new float[3];
        this.halfExtents = new float[3];
    }

    public final void setIndices(int[] indices) {
        // Keeps the caller's array by reference, so later changes to it show here.
        this.indices = indices;
    }

    public final void setChild(int index, BoundingBox child) {
        this.children[index] = child;
    }

    public final void setPositionAndSize(float[] position, float[] size) {
        System.arraycopy(size, 0, this.size, 0, 3);
        System.arraycopy(position, 0, this.position, 0, 3);
        // Halves come from the caller's size: for example, size 4, 2, 6 gives 2, 1, 3.
        this.halfExtents[0] = size[0] / 2.0f;
        this.halfExtents[1] = size[1] / 2.0f;
        this.halfExtents[2] = size[2] / 2.0f;
    }

    /*
     * Gets the halfExtents array containing half of the width, height and
     * depth. This is the internal array, DO NOT modify it.
     */
    public final float[] getHalfExtents() {
        return this.halfExtents;
    }

    public final float[][] getCorners() {
        // Corners lie in the plane y = position[1], ordered min-x/min-z, max-x/min-z, max-x/max-z,
        // min-x/max-z. With center (1, 0, 1) and half extents x 2, z 3, the first corner is (-1,
        // 0, -2).
        float[][] result = new float[4][3];
        result[0][0] = this.position[0] - this.halfExtents[0];
        result[0][2] = this.position[2] - this.halfExtents[2];
        result[0][1] = this.position[1];
        result[1][0] = this.position[0] + this.halfExtents[0];
        result[1][2] = this.position[2] - this.halfExtents[2];
        result[1][1] = this.position[1];
        result[2][0] = this.position[0] + this.halfExtents[0];
        result[2][2] = this.position[2] + this.halfExtents[2];
        result[2][1] = this.position[1];
        result[3][0] = this.position[0] - this.halfExtents[0];
        result[3][2] = this.position[2] + this.halfExtents[2];
        result[3][1] = this.position[1];
        return result;
    }
}
