package com.gardelin.collision;

import com.gardelin.engine.Walker;

/**
 * A collision shape.
 */
public interface Collider {

    /**
     * Test whether the point (x, z) is inside this shape.
     */
    abstract boolean contains(float x, float z);

    /**
     * Resolve a collision by adjusting the walker's deltaX and deltaZ in place.
     */
    abstract void constrain(Walker walker, float newX, float newZ);

    /**
     * Group ID read with the shape, not an index into a collider list.
     */
    abstract int getId();
}
