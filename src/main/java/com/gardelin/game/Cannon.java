/*
 * Cannon is a level-scaled enemy creature that closes on the player, picks a long or a short swing
 * by distance, and lands hits only inside fixed time windows of its current track. onPrepare
 * refreshes the player relation and the aimer's channels, and scanAttack reads them to choose
 * between retreating, chasing, flanking or attacking. Once an attack track runs, onAttackTick uses
 * resetTiming to move the body during the sweep frames and canAttackTarget to test sector masks
 * and line of sight. resolveHit applies damage, and at zero health it grants a weapon, bursts
 * particles and clears the boss bar.
 */
package com.gardelin.game;

import com.gardelin.app.MainMidlet;
import com.gardelin.collision.Collider;
import com.gardelin.config.ParticleSystem;
import com.gardelin.engine.Actor;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Walker;
import com.gardelin.game.menu.MenuState;
import com.gardelin.math.VectorMath;
import com.gardelin.scene.GameScreen;
import javax.microedition.m3g.Group;

public final class Cannon extends Creature {

    /**
     * Turns distance beyond 30 into the long swing's sweep speed: at distance 42, (42 - 30) / 12 =
     * 1; the 35 to 55 band gives about 0.42 to 2.08.
     */
    private static int ANGLE_DIVISOR            = 12;

    private float   defaultAngle;
    /**
     * Set by scanAttack when it picks a swing and copied into Walker.speed by resetTiming during a
     * track's sweep window; it is 0 for the short swing.
     */
    private float   sweepAngle;
    
    /**
     * Indexed by spawner.level and passed to attemptAttack as its last argument; six entries, so
     * the level must be 0 to 5 here and in scaleByLevel.
     */
    private float[] speedByLevel = {1.1f, 1.1f, 1.2f, 1.3f, 1.3f, 1.3f};
    /**
     * Uniform scale per level, applied to all three axes in applyLevelStats.
     */
    private static float[] scaleByLevel = {3.0f, 3.1f, 3.2f, 3.3f, 3.4f, 3.5f};

    /**
     * Timer channels fed from the player in onPrepare; scanAttack tests its flags 512, 2048 and
     * 1024 and reads channels 9 and 11.
     */
    private TimerBank aimer;


    public Cannon() {

        super.state             = 1;
        // Both values are ids that onUpdate passes to find to fetch billboardGroup and
        // particleGroup.
        super.hitCount          = 2096183808;
        super.deathCount        = 1983521280;

        // ORs the bits in, so flag bits set by the base class stay set.
        flagBits         |= 0x1800000L;
        // Both arrays must exist before postLoad, which copies the node's translation into
        // homePos.
        super.strikePoint    = new float[4];
        super.homePos = new float[4];
        super.posX        = 54f;
        super.posY        = 30f;
        defaultAngle      = 35f;

        // attackTarget 5 is the short swing; scanAttack switches it to 2 for the long swing and
        // back to 5.
        super.idleTarget   = 0;
        super.attackTarget = 5;
        super.retreatTarget = 1;
        super.hideTarget    = 7;

        aimer = new TimerBank(this);
        // The two cosine arguments are cos 60° = 0.5 and cos 20° ≈ 0.94.
        aimer.setThresholds(100f, 70f, 70f, 45f,
                (float)Math.cos(Math.toRadians(60)),
                (float)Math.cos(Math.toRadians(20)),
                30f, 60f, 35f, this.position);
    }

    /**
     * Only rescales particleMesh to 6, 4, 6; it computes no point.
     */
    public final void computeTargetPoint() {
        particleMesh.setScale(6f, 4f, 6f);
    }

    /**
     * Records the loaded translation as the home position and narrows sightRange to 5.
     */
    public final void postLoad() {
        clearRenderFlags();
        getTranslation(super.homePos);
        super.sightRange = 5f;
    }

    /**
     * Every per-level table is indexed by spawner.level, so a level outside 0 to 5 throws on
     * scaleByLevel. maxHealth is copied only after health is set, so it holds the new level's
     * value.
     */
    public final void applyLevelStats() {
        int level       = spawner.level;
        stats.coins     = Creature.rangeTable[level];
        stats.bombs = Creature.bonusTable[level];
        stats.health  = Creature.scoreTable[level];
        stats.maxHealth          = stats.health;
        setScale(scaleByLevel[level], scaleByLevel[level], scaleByLevel[level]);
        stopAndFace((byte) 4);
        snapToNode(GameScreen.instance.world);
    }

    /**
     * Called from resolveHit once health falls to zero.
     */
    public final void applyPickup(Player2 stage) {
        stage.weapons.grant(spawner.level);
    }

    /**
     * The groups are looked up again on every update, and the cast throws if an id resolves to a
     * non-Group node. A typeCode of 2 clears canAttackFlag.
     */
    public final void onUpdate(GameScreen screen) {
        super.particleGroup  = (Group) find(super.hitCount);
        super.billboardGroup  = (Group) find(super.deathCount);
        if (typeCode == 2) {
            super.canAttackFlag = false;
        }
    }

    /**
     * The delay is the level's cost plus 0 to 99: with a cost of 300, it falls between 300 and
     * 399.
     */
    public final void beginWander() {
        super.beginWander();
        super.actionDelay = Creature.costTable[this.spawner.level] + VectorMath.random.nextInt(100);
    }

    /**
     * While it has not arrived and event bits 8 and 16 are clear, it tries attemptAttack from
     * beyond 54.9 or turns to follow a target it is not aligned with, and returns either way.
     * Otherwise it finishes the move, may wander, and resets the step timing.
     */
    public final void onApproachTick(GameScreen screen, Player2 stage) {
        float sightRange = 30f;
        float attackRange = 54.9f;
        float speed = 35f;
        Player2 target = stage;
        GameScreen game = screen;
        Cannon self = this;
        if (!self.arrived && (self.events & 24) == 0) {
            float levelSpeed = self.speedByLevel[self.spawner.level];
            if (!self.isInRange(target, attackRange)) {
                if (self.attemptAttack(game, target, speed, attackRange, sightRange, levelSpeed)) {
                    return;
                }
            } else if (!self.isAligned()) {
                self.followNode(target);
            }
            return;
        }
        if (!self.arrived) {
            self.finishMove();
        }
        target.frameCounter++;
        target.sectorBitTo(self);
        // Wanders only when the player's facing is within 16 of this cannon.
        if (!self.isOutsideRange(target.facingDir, 16f)) {
            self.beginWander();
        }
        self.stepCounter = 0;
        // Overwrites any delay beginWander just set, so the delay that stands is 50 plus the level
        // cost either way.
        self.actionDelay = 50 + Creature.costTable[self.spawner.level];
        // One or two steps.
        self.nextStepCount = 1 + VectorMath.random.nextInt(2);
    }


    /**
     * Turns movement on with sweepAngle as speed only inside a track's inclusive window: on track
     * 3, time 200 moves and 241 stops. Tracks other than 2 to 5 keep their current movement.
     */
    public final void resetTiming() {
        // state 2: sweep active during frames 280-480
        if (((SceneNode) this).behavior.trackId == 2) {
            if (((SceneNode) this).behavior.time >= 280
                    && ((SceneNode) this).behavior.time <= 480) {
                ((Walker) this).moving = true;
                ((Walker) this).speed = sweepAngle;
                return;
            }
            ((Walker) this).moving    = false;
            ((Walker) this).speed = 0f;
            return;
        }

        // state 3: sweep active during frames 160-240
        if (((SceneNode) this).behavior.trackId == 3) {
            if (((SceneNode) this).behavior.time >= 160
                    && ((SceneNode) this).behavior.time <= 240) {
                ((Walker) this).moving    = true;
                ((Walker) this).speed = sweepAngle;
                return;
            }
            ((Walker) this).moving    = false;
            ((Walker) this).speed = 0f;
            return;
        }

        // state 4: sweep active during frames 80-160
        if (((SceneNode) this).behavior.trackId == 4) {
            if (((SceneNode) this).behavior.time >= 80
                    && ((SceneNode) this).behavior.time <= 160) {
                ((Walker) this).moving    = true;
                ((Walker) this).speed = sweepAngle;
                return;
            }
            ((Walker) this).moving    = false;
            ((Walker) this).speed = 0f;
            return;
        }

        // state 5: never sweeps; other states are left unchanged
        if (((SceneNode) this).behavior.trackId == 5) {
            ((Walker) this).moving    = false;
            ((Walker) this).speed = 0f;
        }
    }

    /**
     * After the base check, each track applies a radius cap, a mask of sector bits that reject, a
     * mask that must match, then a line-of-sight test from billboardGroup or particleGroup.
     * Unknown tracks and failed sight tests return false.
     */
    public final boolean canAttackTarget(GameScreen screen,
            Player2 stage, int sector, float radius) {
        if (!super.canAttackTarget(screen, stage, sector, radius))
            return false;

        if (((SceneNode) this).behavior.trackId == 2) {
            if (radius > 40f)
                return false;
            // Bit 4 is rejected here, so only bits 1 or 2 pass the next test: sector 2 passes,
            // sector 6 fails.
            if ((sector & 28) != 0)
                return false;
            if ((sector & 7) == 0)
                return false;
            if (hasLineOfSight(super.billboardGroup, 2f, stage))
                return true;

        } else if (((SceneNode) this).behavior.trackId == 3) {
            if (radius > 40f)
                return false;
            // Rejects bits 256, 512 and 1024, so only bit 2048 or bit 1 passes the next test.
            if ((sector & (256+512+1024)) != 0)
                return false;
            if ((sector & (2048+1024+1)) == 0)
                return false;
            if (hasLineOfSight(super.particleGroup, 2f, stage))
                return true;

        } else if (((SceneNode) this).behavior.trackId == 4) {
            if ((sector & (2048+1024+4+2+1)) == 0)
                return false;
            if (radius > 30f)
                return false;
            // Bits 2048, 1024, 512, 256 or 1 try billboardGroup; bits 1 to 16 try particleGroup,
            // so bit 1 can try both.
            if ((sector & 3841) != 0) {
                if (hasLineOfSight(super.billboardGroup, 2f, stage))
                    return true;
            }
            if ((sector & 31) != 0) {
                if (hasLineOfSight(super.particleGroup, 2f, stage))
                    return true;
            }
        } else if (((SceneNode) this).behavior.trackId == 5) {
            if (radius > 40f)
                return false;
            // Track 5 can hit only between times 320 and 720, and never from bits 4, 8, 16, 256,
            // 512 or 1024.
            if (((SceneNode) this).behavior.time < 320
                    || ((SceneNode) this).behavior.time > 720)
                return false;
            if ((sector & 1820) != 0)
                return false;
            if ((sector & 2049) != 0) {
                if (hasLineOfSight(super.billboardGroup, 2f, stage))
                    return true;
            }
            if ((sector & 3) != 0) {
                if (hasLineOfSight(super.particleGroup, 2f, stage))
                    return true;
            }
        }
        return false;
    }

    public final void onAttackTick(GameScreen screen, Player2 stage) {
        // A result of 2 on track 2 queues track 3, and on track 3 queues track 4, bumping
        // turnCounter so the next swing may hit again. Any other track wanders instead.
        if (((SceneNode) this).behaviorResult == 2) {
            if (((SceneNode) this).behavior.trackId == 2) {
                ((SceneNode) this).pendingBehaviorIndex = 3;
                super.turnCounter++;
                return;
            }
            if (((SceneNode) this).behavior.trackId == 3) {
                ((SceneNode) this).pendingBehaviorIndex = 4;
                super.turnCounter++;
                return;
            }
            beginWander();
            return;
        }
        resetTiming();
        // lives is set before the window check, so it stays 1 on tracks 2 and 3 and 2 on the
        // others even when no hit is tested.
        super.stats.lives = 1;
        // each attack swing can hit the stage only once, and only inside its active frames
        if (stage.visitStamp != super.turnCounter) {
            if (((SceneNode) this).behavior.trackId != 2) {
                if (((SceneNode) this).behavior.trackId == 3) {
                    if (((SceneNode) this).behavior.time < 80
                            || ((SceneNode) this).behavior.time > 320)
                        return;
                } else if (((SceneNode) this).behavior.trackId == 4) {
                    super.stats.lives = 2;
                    if (((SceneNode) this).behavior.time < 240
                            || ((SceneNode) this).behavior.time > 320)
                        return;
                } else {
                    super.stats.lives = 2;
                    if (((SceneNode) this).behavior.time < 560
                            || ((SceneNode) this).behavior.time > 880)
                        return;
                }
            } else if (((SceneNode) this).behavior.time < 320
                    || ((SceneNode) this).behavior.time > 800) {
                return;
            }
            // The player's counter is bumped before sectorBitTo, as in scanAttack.
            stage.frameCounter++;
            if (canAttackTarget(screen, stage, stage.sectorBitTo(this), stage.offsetDist)) {
                // Stamping the turn blocks further hits from this swing until turnCounter changes.
                stage.visitStamp = super.turnCounter;
                stage.onEvent(this);
                // Assumes the player's viewport is a Swivel; any other type throws here.
                Swivel controller = (Swivel) ((Actor) stage).viewport;
                controller.startShake();
            }
        }
    }

    /**
     * Always true.
     */
    public final boolean shouldNotify() {
        return true;
    }

    public final void activate() {
        super.activate();
    }

    public final void deactivate() {
        super.deactivate();
    }

    /**
     * First it refreshes sector relations, the nearby count and the blockers within blockRadius.
     * With no blockers, aimer flags may reset a channel and return, or the cannon chases when it
     * is far; otherwise it picks a swing by distance. When there are blockers, it tries a flank
     * attack or follows.
     */
    public final void scanAttack(GameScreen screen, Player2 stage,
            float attackRange, float nearRange, float blockRadius) {
        stage.frameCounter++;
        int relation = stage.sectorBitTo(this);
        // The return value is discarded; the call is kept for its effect on this cannon.
        sectorBitTo(stage);
        int nearbyCount = combineSectors(screen.sprites.actors, stage);
        collectNeighbors(screen.sprites.actors, blockers,
                blockRadius);
        int blockerCount = blockers.size();
        // When the stage's actionState is 32 or 8 the cooldown restarts from now at the base delay for
        // this level.
        if (stage.actionState == 32
                || stage.actionState == 8) {
            super.actionDelay = Creature.costTable[this.spawner.level];
            super.lastActionTime  = screen.playTime;
        }
        // With flag 2048, follow runs but does not return, so the 1024 check below still runs in
        // the same call.
        if (blockerCount == 0) {
            if (aimer.hasFlag(512)) {
                if (aimer.elapsedSince(9) > 1000
                        && isOutsideRange(stage.facingDir, 16f)) {
                    aimer.resetChannel(9);
                    return;
                }
            } else if (aimer.hasFlag(2048)) {
                if (aimer.elapsedSince(11) > 1000
                        || aimer.getChannelValue(11) >= 4000) {
                    if (isOutsideRange(stage.facingDir, 10f)) {
                        aimer.resetChannel(11);
                        return;
                    }
                    followNode(stage);
                }
            }
            // When isBlockedAt finds no block, this branch does nothing more.
            if (aimer.hasFlag(1024)
                    && super.offsetDist >= nearRange) {
                if (isBlockedAt(screen.sprites, stage,
                        super.facingDir, attackRange, goalPoint)) {
                    walkTo(goalPoint, 0.5f);
                    beginChase();
                    return;
                }
            } else {
                // Attacks only if the relation has bit 2048, 2 or 1, the cooldown has passed and
                // no other Cannon is nearby; otherwise it follows.
                boolean playerDetected =
                        (relation & (2048+2+1)) != 0;
                boolean cooledDown =
                        screen.playTime - super.lastActionTime >= super.actionDelay;
                if (!playerDetected || !cooledDown
                        || hasNearbyOfType(screen, getClass())) {
                    followNode(stage);
                    return;
                }
                int sector = stage.sector;
                float distance = super.offsetDist;
                boolean fired = false;
                // Bands overlap at the edges and the first match wins: 35 takes the long swing,
                // and 28.05 takes the short one.
                if (distance >= 35f && distance <= 55f) {
                    super.attackTarget        = 2;
                    sweepAngle = (distance - 30f) / ANGLE_DIVISOR;
                    super.tryAttack(screen, stage, sector, distance);
                    fired = true;
                }
                else if (distance >= 28f && distance <= 35.1) {
                    super.attackTarget        = 5;
                    sweepAngle = 0f;
                    super.tryAttack(screen, stage, sector, distance);
                    fired = true;
                }
                else if (distance <= 28.1 && super.actionState != 4) {
                    int choice = VectorMath.random.nextInt(6);
                    boolean repositioned = false;

                    if (choice > 1) {
                        // The retreat point lies pullback units from the player's position,
                        // opposite this cannon's heading, in the XZ plane.
                        VectorMath.tmpVecA[0] = -heading[0];
                        VectorMath.tmpVecA[1] = -heading[1];
                        VectorMath.tmpVecA[2] = -heading[2];
                        float pullback = 28.3f
                                + VectorMath.random.nextFloat() * 5f;
                        float gap = pullback - distance;
                        // Keeps the retreat at least 8 beyond the current distance: at distance
                        // 25, a pullback of 30 leaves a gap of 5, so it becomes 38.
                        if (gap < 8f) {
                            pullback += 8f;
                        }
                        VectorMath.scaleXZ(VectorMath.tmpVecA, pullback, VectorMath.tmpVecA);
                        VectorMath.addXZ(VectorMath.tmpVecA, stage.position,
                                VectorMath.tmpVecA);
                        Collider backBlocker =
                                screen.sprites.findRegionAt(VectorMath.tmpVecA[0],
                                        VectorMath.tmpVecA[1], VectorMath.tmpVecA[2]);
                        // Retreats only when findRegionAt returns a region at that point; a null
                        // result makes it take the short swing instead.
                        if (backBlocker != null) {
                            steerTo(VectorMath.tmpVecA, 0.6f);
                            repositioned = true;
                        }
                    }
                    if (repositioned) {
                        // Restarting the cooldown stops an attack from following at once after the
                        // retreat.
                        lastActionTime = screen.playTime;
                        beginChase();
                        fired = true;
                    } else {
                        super.attackTarget        = 5;
                        sweepAngle = 0f;
                        super.tryAttack(screen, stage, sector, distance);
                        fired = true;
                    }
                }
                if (!fired) {
                    followNode(stage);
                }
            }
        } else if (!tryFlankAttack(screen, stage,
                screen.sprites.actors, blockers, nearbyCount, super.sector,
                attackRange)) {
            followNode(stage);
        }
        // Empties blockers after the paths that run to the end; collectNeighbors refills it on the
        // next scan.
        blockers.removeAllElements();
    }

    /**
     * The relation and aimer channels are updated before base preparation, from the Player2
     * singleton instead of a passed player.
     */
    public final void onPrepare() {
        Player2.instance.computeRelation(this);
        aimer.updateChannels(Player2.instance);
        super.onPrepare();
    }

    /**
     * By position, 35 becomes attackRange for isBlockedAt, 54.9 becomes nearRange for the chase
     * test, and 30 becomes blockRadius.
     */
    public final void onIdleTick(GameScreen screen, Player2 stage) {
        float attackDistance = 35f;
        float nearDistance = 54.9f;
        float radius = 30f;
        float blockRadius = radius;
        scanAttack(screen, stage, attackDistance, nearDistance, blockRadius);
    }

    public final void resolveHit(Player2 stage) {
        if (MainMidlet.instance.started && MenuState.instance != null) {
            // The hit sound plays only with the sound on and the in-game window built.
            MenuState.instance.hitSound.resume();
        }
        // Damage uses the player's coins and lives with this cannon's bombs.
        stats.applyDamage(stage.stats.coins, stage.stats.lives,
                stats.bombs);
        // At zero or less: grant the weapon, burst particles 10 above the body in the prototype's
        // color, hide, and clear the boss bar, which updateBossHealth then refreshes.
        if (stats.health <= 0) {
            applyPickup(stage);
            ParticleSystem.defaultColor = prototype.color;
            GameScreen.instance.sprites.renderer.burst(this.position[0],
                    this.position[1]+10f, this.position[2]);
            beginHide();
            if (MenuState.instance != null) {
                MenuState.instance.bossHealth = 0;
            }
        }
        if (MenuState.instance != null) {
            MenuState.instance.updateBossHealth(stats.health, this);
        }
    }

    public final void onRecoverTick() {
        // Deactivates once the recover behavior reports result 2.
        if (behaviorResult == 2) {
            super.deactivate();
        }
    }
}
