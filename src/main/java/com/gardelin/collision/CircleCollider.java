/*
 * A circular collision shape, built by the loader from a center, a radius and a group id. contains
 * first rejects by bounding box, then tests squared distance. constrain makes no change.
 */
package com.gardelin.collision;

import com.gardelin.engine.Walker;

public final class CircleCollider implements Collider {

    /** Circle center and radius */
    private float centerX, centerY, radius;

    /**
     * Holds the groupId passed to init, not the index.
     */
    private int id;

    /**
     * Scratch fields, overwritten by every contains call.
     */
    private float tempDx, tempDy;

    public CircleCollider() {
    }

    public final int getId() {
        return id;
    }

    /**
     * The index argument is ignored.
     */
    public final void init(int index, float cx, float cz, float radius, int groupId) {
        this.id = groupId;
        this.centerX = cx;
        this.centerY = cz;
        this.radius = radius;
    }

    public final boolean contains(float x, float z) {
        // Fast axis-aligned bounding-box rejection
        this.tempDx = Math.abs(centerX - x);
        this.tempDy = Math.abs(centerY - z);

        // Example: center (0,0), radius 5, point (4,4): both offsets pass the box test, but
        // 16+16=32 is greater than 25, so the result is false.
        if (tempDx > radius) return false;
        if (tempDy > radius) return false;

        // Exact radius test
        if (tempDx * tempDx + tempDy * tempDy <= radius * radius) return true;
        return false;
    }

    // Does nothing for this shape
    public final void constrain(Walker walker, float newX, float newZ) {
    }
}
