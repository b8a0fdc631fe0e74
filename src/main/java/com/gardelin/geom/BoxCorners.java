package com.gardelin.geom;

/*
 * BoxCorners is an Object class for storing the four corners of a box,
 * each corner as an x, y, z vector.
 */
public final class BoxCorners {
    // -- fields
    private float[][] corners;

    /**
     * Holds four corners of three floats each.
     */
    public BoxCorners() {
        this.corners = new float[4][3];
    }
}
