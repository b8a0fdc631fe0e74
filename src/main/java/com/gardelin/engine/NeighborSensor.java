/*
 * Tests whether a walker is closing in on the owner node, looking only at the X and Z axes.
 * isNeighbor is true when the walker's next position is within the sum of both sensor ranges and
 * is strictly nearer than its current position. The distances and buffers are fields that every
 * call reuses.
 */
package com.gardelin.engine;

import com.gardelin.math.VectorMath;

public final class NeighborSensor {
    private SceneNode owner;
    public float range;
    public float radius;
    private float rangeSq;
    private float distSq;
    private float[] deltaA;
    private float[] deltaB;

    public NeighborSensor(final SceneNode owner) {
        this.owner = owner;
        range = 3.0f;
        radius = 15.0f;
        deltaA = new float[3];
        deltaB = new float[3];
    }

    /**
     * Squared distances avoid square roots. Example: ranges 3 + 3 give a limit of 36. A next
     * squared distance of 25 with a current one of 30 gives true; a current one of 20 gives false,
     * because the walker is moving away.
     */
    public final boolean isNeighbor(final Walker walker) {
        VectorMath.subtractXZ(walker.nextPosition, this.owner.position, deltaA);
        distSq = VectorMath.lengthSquaredXZ(deltaA);
        rangeSq = this.range + walker.sensor.range;
        rangeSq *= rangeSq;
        if (distSq <= rangeSq) {
            VectorMath.subtractXZ(walker.position, this.owner.position, deltaB);
            final float lengthSquaredXZ;
            if (distSq >= (lengthSquaredXZ = VectorMath.lengthSquaredXZ(deltaB))) {
                return false;
            }
            return true;
        }
        return false;
    }
}
