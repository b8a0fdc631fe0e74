/*
 * Decides per call whether a walker fires or moves. It fires through the owning Turret when the
 * world actor is within ten units of target on the XZ plane and the walker's 256 flag bit is
 * clear; otherwise the walker is moved to target.
 */
package com.gardelin.scene;

import com.gardelin.engine.Walker;
import com.gardelin.math.VectorMath;

public final class Chaser {
    /**
     * Four-float position buffer that distanceSquaredXZ compares with the world actor's position
     * and that setPosition copies to the walker.
     */
    public float[] target;
    public float range;
    public int state;
    public float speed;
    public Object owner;
    private Turret controller;

    public Chaser(Turret base) {
        this.target = new float[4];
        this.state = 0;
        this.controller = base;
    }

    public final void chase(GameScreen game, Walker actor) {
        float d;
        // The limit is squared, so 100 means a radius of 10; for example, offsets of 6 and 8 on X
        // and Z give 36 + 64 = 100, which still fires.
        if ((d = VectorMath.distanceSquaredXZ (game.world.position,
                this.target)) <= 100.0f && (actor.flagBits & 256L) == 0L) {
            this.controller.tryFireAt(game, actor);
        } else {
            actor.setPosition (this.target);
            actor.faceAngle (this.speed);
            actor.applyOrder();
        }
    }
}
