package com.gardelin.collision;

import com.gardelin.engine.Walker;

public final class RectCollider implements Collider {

    /** Bounding box world coordinates */
    public float left, right, top, bottom;

    public int id;

    public RectCollider() {
        id = 0;
    }

    public final int getId() {
        return id;
    }

    /**
     * Initialize 2D AABB from a center and half-extents, in groupId.
     */
    public final void init(int index, float cx, float cz, float hw, float hh, int groupId) {
        // Index is not used; only the group ID is kept.
        id = groupId;
        left = cx - hw;
        right = cx + hw;
        // Top is the smaller z, so z grows toward bottom.
        top = cz - hh;
        bottom = cz + hh;
    }

    /**
     * Edges count as inside, since every test is strict.
     */
    public final boolean contains(float x, float z) {
        if (x < left)   return false;
        if (x > right)  return false;
        if (z < top)    return false;
        if (z > bottom) return false;
        return true;
    }

    /**
     * Clamp the walker's movement so that its target position stays inside this rectangle.
     */
    public final void constrain(Walker walker, float newX, float newZ) {
        // Delta is measured from the walker's current position, so the next move ends on the edge;
        // x and z are clamped separately.
        if (newX < left)       walker.deltaX = left   - walker.position[0];
        else if (newX > right) walker.deltaX = right  - walker.position[0];
        if (newZ < top)        walker.deltaZ = top    - walker.position[2];
        else if (newZ > bottom) walker.deltaZ = bottom - walker.position[2];
    }
}
