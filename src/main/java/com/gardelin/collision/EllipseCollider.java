package com.gardelin.collision;

import com.gardelin.engine.Walker;

public final class EllipseCollider implements Collider {

    /** Two end points */
    private float x1, y1, x2, y2;

    /** Radius around the segment between the end points (in world units) */
    private float radius;

    /** Derived bounding box */
    private float centerX, centerY;
    private float halfWidth, halfHeight;

    private int id;

    private float tempDx, tempDy;

    public EllipseCollider() {
    }

    public final int getId() {
        return id;
    }

    public final void init(int index, float x1, float y1, float x2, float y2, float radius, int id) {
        this.id = id;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.radius = radius;

        // Derive bounding box from the two end points and radius
        this.centerX = (x1 + x2) / 2.0F;
        this.centerY = (y1 + y2) / 2.0F;

        if (x1 == x2) {
            // Vertical segment
            this.halfWidth = radius;
            this.halfHeight = Math.abs(y2 - y1) / 2.0F;
        } else {
            // Horizontal segment
            this.halfHeight = radius;
            this.halfWidth = Math.abs(x2 - x1) / 2.0F;
        }
    }

    /**
     * Test containment in the box between the end points, then in a circle of the given radius around each end point.
     */
    public final boolean contains(float x, float z) {
        // The box spans the segment plus radius across it; the end circles cover the rounded caps.
        if (Math.abs(centerX - x) <= halfWidth && Math.abs(centerY - z) <= halfHeight) {
            return true;
        }

        // Temporary values are kept in fields, so contains is not thread safe on one instance.
        tempDx = Math.abs(x1 - x);
        tempDy = Math.abs(y1 - z);

        if (tempDx * tempDx + tempDy * tempDy <= radius * radius) {
            return true;
        }

        tempDx = Math.abs(x2 - x);
        tempDy = Math.abs(y2 - z);

        if (tempDx * tempDx + tempDy * tempDy <= radius * radius) {
            return true;
        }

        return false;
    }

    // Does nothing for this shape
    public final void constrain(Walker walker, float newX, float newZ) {
    }
}
