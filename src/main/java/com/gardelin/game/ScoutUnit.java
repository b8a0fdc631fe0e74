/*
 * Defines a scout enemy whose variant is chosen by typeCode. Variants 0 and 2 scan and chase with
 * their own ranges, and variant 2's ranges are wider. Variant 1 stays passive on idle and approach
 * ticks. An attack lands only when the player is in an allowed sector, inside a window of
 * behaviour time, and within a distance that depends on the variant. Movement during an attack
 * follows resetTiming, and fleeing spawns a burst effect once stats.count has run out.
 */
package com.gardelin.game;

import javax.microedition.m3g.Group;

import com.gardelin.scene.GameScreen;

// 侦查兵
public final class ScoutUnit extends Creature
{
    /**
     * Indexed by spawner.level; valid range 0..5.
     */
    private static final float[] scaleTable = {
        0.6F, 0.8F, 1.0F, 1.2F, 1.4F, 1.6F
    };

    public ScoutUnit()
    {
        state = 1;
        hitCount   = 319587328;
        deathCount = 568367616;
        flagBits |= 0x1800000L;
        strikePoint    = new float[4];
        homePos = new float[3];
        idleTarget   = 0;
        attackTarget = 2;
        fleeTarget   = 4;
        retreatTarget = 1;
        hideTarget    = 3;
    }

    public final void computeTargetPoint()
    {
        particleMesh.setScale(3.0F, 3.0F, 3.0F);
    }

    public final void postLoad()
    {
        flags = 0;
        clearRenderFlags();
        getTranslation(homePos);
    }

    public final void applyLevelStats()
    {
        super.applyLevelStats();
        if (spawner != null)
        {
            // For example, level 0 gives 0.6 and level 5 gives 1.6; without a spawner the scale is
            // left unchanged.
            float scale = scaleTable[spawner.level];
            setScale(scale, scale, scale);
        }
    }

    public final boolean canAttackTarget(GameScreen screenManager, Player2 heroPlayer, int playerOccupancy, float playerDistSq)
    {
        boolean playerVisible = super.canAttackTarget(screenManager, heroPlayer, playerOccupancy, playerDistSq);
        if (!playerVisible)
            return false;
        // The mask keeps occupancy bits 0, 1, 2, 10 and 11, and the time bounds reduce to
        // 320..480. Inside both, variant 2 accepts a distance up to 40 and the others up to 25, so
        // a distance of 30 fails for variant 0 but succeeds for variant 2.
        if ((playerOccupancy & 0xc07) != 0 && behavior.time >= 800 - 480 && behavior.time <= 3000 - 2520)
        {
            if (typeCode == 2)
            {
                if (playerDistSq <= 40.0F)
                    return true;
            }
            else if (playerDistSq <= 25.0F)
                return true;
        }
        return false;
    }

    public final void onUpdate(GameScreen sm)
    {
        billboardGroup = (Group) find(deathCount);
        particleGroup   = (Group) find(hitCount);
        super.onUpdate(sm);
    }

    public final void beginFlee(Player2 player)
    {
        actionState = 8;
        fleeTarget = 4;
        // The burst is placed 10 above the unit, and only when stats.count is 0 or less.
        if (stats.count <= 0)
        {
            computeRelation(player);
            GameScreen.instance.sprites.renderer.burst(position[0], position[1] + 10F, position[2]);
        }
        pendingBehaviorIndex = fleeTarget;
    }

    public final void onFleeTick()
    {
        // Stores the reversed heading and sets speed 0.5 before the base flee logic runs.
        saveReverseHeading();
        moving = true;
        speed = 0.5F;
        super.onFleeTick();
    }

    public final void resetTiming()
    {
        // Variant 2 moves at 0.8 only when farther than 25, the others at 0.5 only when farther
        // than 15, and both only while behavior.time is in 160..480. For example, variant 0 at
        // distance 20 and time 300 moves, and at distance 10 it stops.
        if (typeCode == 2)
            if (offsetDist > 25.0F)
            {
                if (160 <= behavior.time && behavior.time <= 480)
                {
                    moving = true;
                    speed = 0.8F;
                    return;
                }
                moving = false;
                speed = 0.0F;
                return;
            } else
            {
                moving = false;
                speed = 0.0F;
                return;
            }
        if (offsetDist > 15.0F)
        {
            if (160 <= behavior.time && behavior.time <= 480)
            {
                moving = true;
                speed = 0.5F;
                return;
            }
            moving = false;
            speed = 0.0F;
            return;
        } else
        {
            moving = false;
            speed = 0.0F;
            return;
        }
    }

    public final void onAttackTick(GameScreen screenManager, Player2 heroPlayer)
    {
        if (behaviorResult == 2)
        {
            // A finished attack switches attackTarget between tracks 2 and 5 before the wander
            // begins.
            if (behavior.trackId == 2)
                attackTarget = 5;
            else
                attackTarget = 2;
            beginWander();
            return;
        }
        // The sector bit from sectorBitTo serves as the occupancy mask and offsetDist as the
        // distance; resetTiming runs on every tick, whether or not a hit lands.
        heroPlayer.frameCounter++;
        if (canAttackTarget(screenManager, heroPlayer, heroPlayer.sectorBitTo(this), heroPlayer.offsetDist))
        {
            heroPlayer.visitStamp = turnCounter;
            heroPlayer.onEvent(this);
        }
        resetTiming();
    }

    public final void onApproachTick(GameScreen screenManager, Player2 heroPlayer)
    {
        switch (typeCode)
        {
        default:
            break;

        case 0: // '\0'
            stepChase(screenManager, heroPlayer, 28.0F, 32.0F, 15.0F, 0.8F);
            break;

        case 1: // '\001'
            break;

        case 2: // '\002'
            stepChase(screenManager, heroPlayer, 38.0F, 43.0F, 20.0F, 1.5F);
            break;
        }
    }

    public final void onIdleTick(GameScreen screenManager, Player2 heroPlayer)
    {
        switch (typeCode)
        {
        default:
            break;

        case 1: // '\001'
            return;

        case 2: // '\002'
            scanAttack(screenManager, heroPlayer, 38.0F, 43.0F, 20.0F);
            break;

        case 0: // '\0'
            scanAttack(screenManager, heroPlayer, 28.0F, 32.0F, 15.0F);
            break;
        }
    }
}
