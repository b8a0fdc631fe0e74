/*
 * A PlayerStats subclass that only passes its Actor to the parent constructor.
 */
package com.gardelin.game;

import com.gardelin.engine.Actor;
import com.gardelin.scene.PlayerStats;

public final class Pathing extends PlayerStats {
    public Pathing(Actor actor) {
        super(actor);
    }
}
