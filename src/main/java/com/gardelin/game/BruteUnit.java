/*
 * Drives one enemy type whose behaviour depends on typeCode: variant 0 uses the base scan and
 * chase helpers, variant 1 does nothing on idle and approach ticks, and variant 2 runs a
 * timer-based decision tree. A TimerBank owned by the unit measures the unit and the player
 * against homePos, which the bank's target aliases. activate sets the bank's thresholds and seeds
 * its channels, and onPrepare refreshes them on every call before dispatching on actionState. The
 * idle, approach and attack ticks then read flags, elapsed times and accumulated totals from the
 * bank to choose between turning, chasing, retreating and attacking.
 */
package com.gardelin.game;

import javax.microedition.m3g.Group;

import com.gardelin.scene.GameScreen;
import com.gardelin.math.VectorMath;
import com.gardelin.engine.SceneNode;

public final class BruteUnit extends Creature
{
    // 缩放表，按 spawner.level 取值
    private static final float[] scaleTable = {
        0.8F, 0.9F, 1.0F, 1.1F, 1.2F, 1.3F
    };

    /**
     * Created in the constructor and nulled in dispose; activate, onPrepare and the tick methods
     * all read it, so it must be non-null between those two points.
     */
    private TimerBank timers;

    public BruteUnit()
    {
        state = 1;
        hitCount   = 1572781568;
        deathCount = 937665536;
        flagBits |= 0x1800000L;
        strikePoint    = new float[4];
        speed = 1.0F;
        homePos = new float[4];
        // Track numbers for each role. switchToDefaultState queues retreatTarget, and onUpdate and
        // beginAttack rewrite attackTarget to 5 for variant 2.
        idleTarget   = 0;
        attackTarget = 3;
        fleeTarget   = 2;
        retreatTarget = 1;
        hideTarget    = 4;
        dormantFlag = true;

        timers = new TimerBank(this);
        // Aliases the same array rather than copying it; postLoad refreshes it in place and the
        // timers see the new value.
        timers.target = homePos;
    }

    public final void computeTargetPoint()
    {
        particleMesh.setScale(3.0F, 3.0F, 3.0F);
    }

    public final void postLoad()
    {
        clearRenderFlags();
        // Fills homePos in place with the loaded translation; because timers.target is the same
        // array, channels that measure against the target use this point from now on.
        getTranslation(homePos);
        sightRange = 15.0F;
    }

    public final void onUpdate(GameScreen sm)
    {
        // The group handles are looked up again on every update by the ids set in the constructor.
        particleGroup   = (Group) find(hitCount);
        billboardGroup = (Group) find(deathCount);
    
        // Variant 2 uses attack track 5 and every other variant uses 3, so the value follows
        // typeCode if typeCode changes.
        if (typeCode == 2) {
            attackTarget = 5;
            return;
        }
        attackTarget = 3;
    }

    public final void applyLevelStats()
    {
        super.applyLevelStats();
        if (spawner != null)
        {
            // With no spawner the scale is left unchanged. The table has six entries, so level
            // must be 0..5 or the lookup throws ArrayIndexOutOfBoundsException; for example, level
            // 2 picks 1.0 and level 5 picks 1.3.
            float scale = scaleTable[spawner.level];
            setScale(scale, scale, scale);
        }
    }

    public final void resetTiming()
    {
        // The bounds reduce to 160..880 of behavior.time. Inside that window the unit saves its
        // target heading and moves, at 5.0 for variant 2 and 0.6 for the others; for example, time
        // 500 on variant 0 gives speed 0.6, while time 900 stops the unit at speed 0.
        if (760 - 600 <= behavior.time && behavior.time <= 1640 - 760)
        {
            saveTargetHeading();
            if (typeCode == 2)
            {
                moving = true;
                speed = 5.0F;
                return;
            }
            moving = true;
            speed = 0.6F;
            return;
        } else
        {
            moving = false;
            speed = 0.0F;
            return;
        }
    }

    public final void onIdleTick(GameScreen sm, Player2 player)
    {
        // The locals idle, c, sm2 and player2 in variant 2 are only aliases of this, sm and
        // player.
        switch(typeCode)
        {
        case 0: // '\0'
            scanAttack(sm, player, 20.0F, 25.0F, 15.0F);
            return;
    
        case 1: // '\001'
            return;
    
        case 2: // '\002'
            BruteUnit idle = this;
            // Priority is fixed: the flag-1024 branch first, then the flag-256 branch, and the
            // final alignment check only when neither flag is set. Each branch returns, so at most
            // one action fires per tick.
            if(idle.timers.hasFlag(1024))
            {
                BruteUnit c = idle;
                GameScreen sm2 = sm;
                Player2 player2 = player;
                if(c.timers.hasFlag(64))
                {
                    // Index 1 is channel 0's high side. After more than 8000 playTime units there,
                    // the unit turns back toward home, and that side restarts so the check does
                    // not fire again straight away.
                    if(c.timers.hasFlag(2) && c.timers.elapsedSince(1) > 8000)
                    {
                        c.setTurnRate(10F);
                        c.switchToDefaultState();
                        c.timers.resetChannel(1);
                        return;
                    }
                    // Index 6 is channel 3's low side. The unit attacks once that side's total
                    // passes 2000 or its current stretch passes 1000; beginWander resets this
                    // side, so the count starts over after each wander.
                    if(c.timers.getChannelValue(6) > 2000 || c.timers.elapsedSince(6) > 1000)
                    {
                        c.beginAttack(sm2, player2);
                        return;
                    }
                } else
                {
                    if(c.timers.hasFlag(1) && c.timers.hasFlag(4))
                    {
                        // Index 2 is channel 1's low side. A total above 6000, or a current
                        // stretch of at least 4000, commits to a chase that stops 30 from the
                        // player; a stretch from 1000 to 3999 only makes the unit follow the
                        // player node.
                        if(c.timers.getChannelValue(2) > 6000 || c.timers.elapsedSince(2) >= 4000)
                        {
                            c.walkToStop(player2.position, 2.0F, 30F);
                            c.beginChase();
                            return;
                        } else
                        if(c.timers.elapsedSince(2) >= 1000)
                        {
                            c.followNode(player2);
                            return;
                        }
                    }
                    if(c.timers.hasFlag(16))
                    {
                        if(c.timers.hasFlag(1))
                        {
                            // Index 4 is channel 2's low side, which has longer limits before
                            // chasing: a total of 10000 or a current stretch of 8000.
                            if(c.timers.getChannelValue(4) >= 10000 || c.timers.elapsedSince(4) >= 8000)
                            {
                                c.walkToStop(player2.position, 2.0F, 30F);
                                c.beginChase();
                                return;
                            }
                        } else
                        if(c.timers.hasFlag(2) && c.timers.elapsedSince(1) <= 2000)
                        {
                            c.walkToStop(player2.position, 2.0F, 50F);
                            c.beginChase();
                            return;
                        }
                    } else
                    if(c.timers.elapsedSince(5) >= 8000 && Creature.isBlockedAt(sm2.sprites, c, c.heading, 15F, VectorMath.tmpVecA))
                    {
                        // The unit walks to VectorMath.tmpVecA, the vector handed to isBlockedAt
                        // above. Index 5 (channel 2's high side) is then reset, so the next probe
                        // waits at least another 8000.
                        c.walkToStop(VectorMath.tmpVecA, 2.0F, 0.0F);
                        c.beginChase();
                        c.timers.resetChannel(5);
                        return;
                    }
                    if(c.timers.hasFlag(2))
                        if(c.timers.elapsedSince(1) > 2000)
                        {
                            // The same return-home rule as the flag-64 branch, but with a shorter
                            // limit of 2000.
                            c.setTurnRate(10F);
                            c.switchToDefaultState();
                            c.timers.resetChannel(1);
                        }
                    return;
                }
                return;
            }
            if(idle.timers.hasFlag(256))
            {
                BruteUnit c = idle;
                
                // Index 8 is channel 4's low side; the unit retreats after 4000 there in total or
                // 2000 in the current stretch.
                if(c.timers.getChannelValue(8) >= 4000 || c.timers.elapsedSince(8) >= 2000)
                {
                    c.setTurnRate(10F);
                    c.beginRetreat();
                }
                return;
            }
            
            BruteUnit c = idle;
        
            // Index 9 is channel 4's high side, which beginWander also resets. After a total above
            // 2000 or a current stretch above 1000, the unit aligns with the player's facing
            // direction and retreats.
            if(c.timers.getChannelValue(9) > 2000 || c.timers.elapsedSince(9) > 1000)
            {
                c.alignTo(player.facingDir, 10F);
                c.beginRetreat();
            }
            return;
        }
    }

    public final void onApproachTick(GameScreen sm, Player2 player)
    {
        switch(typeCode)
        {
        case 0: // '\0'
            // Variant 0 chases with the same 20, 25 and 15 values it scans with in onIdleTick,
            // plus a final argument of 0.5.
            stepChase(sm, player, 20.0F, 25.0F, 15.0F, 0.5F);
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            BruteUnit w = this;
            // When variant 2 arrives, it starts a new wander with an action delay of 2000 and one
            // or two steps, because nextInt(2) yields 0 or 1.
            if (w.arrived)
            {
                w.finishMove();
                w.beginWander();
                w.stepCounter = 0;
                w.actionDelay = 2000;
                w.nextStepCount = 1 + VectorMath.random.nextInt(2);
            }
            break;
        }
    }

    public final boolean canAttackTarget(GameScreen sm, Player2 player, int flags, float distance2)
    {
        if (!super.canAttackTarget(sm, player, flags, distance2))
            return false;
        // The mask 0x803 keeps bits 0, 1 and 11. onAttackTick passes 1 << player.sector, so
        // sectors 0, 1 and 11 qualify, and sector 2 (value 4) is refused; the player's offsetDist
        // must also be below 25.
        if ((flags & 0x803) == 0)
            return false;
        if (player.offsetDist >= 25.0F)
            return false;
        else
            return true;
    }

    public final void onAttackTick(GameScreen sm, Player2 player)
    {
        // A result of 2 ends the attack. Track 5 queues behaviour 6 instead of starting a wander,
        // and when flag 64 is set, index 6 restarts so the attack delay in onIdleTick counts from
        // now.
        if(behaviorResult == 2)
        {
            if(behavior.trackId == 5)
                pendingBehaviorIndex = 6;
            else
                beginWander();
            if(timers.hasFlag(64))
                timers.resetChannel(6);
            return;
        }
        if(behavior.trackId == 3 || behavior.trackId == 6)
        {
            resetTiming();
            // visitStamp holds the turnCounter of the last hit, so the player is hit at most once
            // per turnCounter value even when this runs on several frames.
            if(player.visitStamp != turnCounter && canAttackTarget(sm, player, 1 << player.sector, player.offsetDist))
            {
                player.visitStamp = turnCounter;
                player.onEvent(this);
            }
        } else
        {
            // On any track other than 3 and 6 the unit holds still.
            moving = false;
            speed = 0.0F;
            return;
        }
    }

    public final void resetToIdle(GameScreen screenManager, Player2 heroPlayer)
    {
    
        // Nothing happens while a turn is unfinished. Index 10 is channel 5's low side: within 200
        // of entering it, the unit keeps aligning until the angle to the player's facing lies
        // strictly between -1 and 1; later than that, it finishes the turn at once.
        if(!turning || turnFinished)
            if(timers.elapsedSince(10) < 200)
            {
                float angle = SceneNode.angleBetween(heading, heroPlayer.facingDir);
                if(-1F < angle && angle < 1.0F)
                {
                    finishTurn();
                    followNode(heroPlayer);
                    beginWander();
                } else
                {
                    alignTo(heroPlayer.facingDir, 10F);
                }
            } else
            {
                finishTurn();
                followNode(heroPlayer);
                beginWander();
            }
    }

    private void switchToDefaultState()
    {
        // actionState 1024 makes onPrepare walk the unit back to homePos. The retreat track is
        // queued only when it is not already playing.
        actionState = 1024;
        if(behavior.trackId != retreatTarget)
            pendingBehaviorIndex = retreatTarget;
    }

    public final void beginWander()
    {
        super.beginWander();
        // Restarts indices 6 and 9, the delays that onIdleTick and onAttackTick measure from.
        timers.resetChannel(6);
        timers.resetChannel(9);
    }

    public final void beginAttack(GameScreen sm, Player2 player)
    {
        // attackTarget is set before the base call, using the same choice as onUpdate.
        if(typeCode == 2)
            attackTarget = 5;
        else
            attackTarget = 3;
        super.beginAttack(sm, player);
    }

    public final void activate()
    {
        super.activate();
        // setThresholds squares the distances for channels 0, 1, 7 and 8, so 70 becomes 4900 and
        // 35 becomes 1225. Channels 4 and 5 get cosines of 60 and 15 degrees, about 0.5 and 0.966,
        // which are compared with player.cosAngle. Other variants get all zeros.
        if(typeCode == 2)
            timers.setThresholds(100.0F, 70.0F, 70.0F, 50.0F, (float)Math.cos(Math.toRadians(60.0)), (float)Math.cos(Math.toRadians(15.0)), 30.0F, 60.0F, 35.0F, homePos);
        else
            timers.setThresholds(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, homePos);
        Player2 player = Player2.instance;
        player.computeRelation(this);
        TimerBank timers = this.timers;
        Player2 player1 = player;
        // Flags and dirty bits are cleared, and every fixed channel is seeded from the current
        // positions at time t, so the first updateChannels call in onPrepare carries on from the
        // present state.
        timers.flags = 0;
        timers.dirty = 0;
        int t = (int)GameScreen.instance.playTime;

        for(int i = 0; i < 9; i++)
        {
            EdgeCounter ch = (EdgeCounter) timers.channels.elementAt(i);
            switch (ch.channel)
            {
                case 0: // '\0'
                    ch.begin(timers, VectorMath.distanceSquaredXZ(((SceneNode) (timers.owner)).position, timers.target), t);
                    break;
        
                case 1: // '\001'
                case 7: // '\007'
                case 8: // '\b'
                    ch.begin(timers, VectorMath.distanceSquaredXZ(player1.position, timers.target), t);
                    break;
        
                // Channels 4 and 5 are seeded inline with the same side rule as updateChannels: a
                // cosAngle at or above the threshold starts the low side, and anything below
                // starts the high side, each with count 1 and zero totals.
                case 4: // '\004'
                case 5: // '\005'
                    ch.lowTotal = ch.highTotal = 0;
                    float val = player1.cosAngle;
                    if(val >= ch.threshold)
                    {
                        ch.lowCount = 1;
                        ch.highCount = 0;
                        ch.lowStart = t;
                        timers.flags |= ch.lowBit;
                        timers.dirty |= ch.lowBit;
                        timers.flags &= ~ch.highBit;
                    } else
                    {
                        ch.highCount = 1;
                        ch.lowCount = 0;
                        ch.highStart = t;
                        timers.flags |= ch.highBit;
                        timers.dirty |= ch.highBit;
                        timers.flags &= ~ch.lowBit;
                    }
                    ch.lastTime = t;
                    break;
        
                default:
                    ch.begin(timers, player1.offsetDist, t);
                    break;
            }
        }

        for(int i = 9; i < timers.channels.size(); i++)
            timers.channels.elementAt(i);
    }

    public final void onPrepare()
    {
        GameScreen sm = GameScreen.instance;
        Player2 player = Player2.instance;
        // The player relation and the timer channels are refreshed before any branch, so every
        // tick method below reads values from this call.
        player.computeRelation(this);
        timers.updateChannels(player);
        switch (actionState)
        {

        // 2048 skips all per-frame logic, including the base class's.
        case 2048:
            return;
    
        case 1024:
            BruteUnit c = this;
            // Once no turn is in progress, the unit walks to homePos with a stop distance of 0.
            if (!c.turning || c.turnFinished)
            {
                c.walkToStop(c.homePos, 2.0F, 0.0F);
                c.beginChase();
            }
            return;
    
        case 2:
            onIdleTick(sm, player);
            return;
        }
        super.onPrepare();
    }

    public final void dispose()
    {
        // Empties the bank and drops its links to the channels and the home point before the base
        // dispose. After this, timers is null, so onPrepare and the tick methods must not run
        // again.
        timers.channels.removeAllElements();
        timers.channels = null;
        timers.target = null;
        timers = null;
        super.dispose();
    }
}
