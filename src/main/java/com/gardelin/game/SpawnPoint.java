/*
 * Marks a spawn location: postLoad stores the node's current translation as homePos and sets
 * sightRange to 15, and onUpdate looks up two child Groups by the ids kept in hitCount and
 * deathCount, storing them as particleGroup and billboardGroup.
 */
package com.gardelin.game;

import javax.microedition.m3g.Group;

import com.gardelin.scene.GameScreen;

public final class SpawnPoint extends Creature {
    public SpawnPoint() {
        super.state = 1;
        // These two values are the ids that onUpdate passes to find.
        super.hitCount = 2096183808;
        super.deathCount = 1983521280;
        super.flagBits |= 25165824L;
        super.strikePoint = new float[4];
        super.speed = 1.0F;
        super.homePos = new float[3];
    }

    public final void postLoad() {
        this.clearRenderFlags();
        this.getTranslation(super.homePos);
        super.sightRange = 15.0F;
    }

    public final void onUpdate(GameScreen screen) {
        super.particleGroup = (Group)this.find(super.hitCount);
        super.billboardGroup = (Group)this.find(super.deathCount);
    }
}
