/*
 * A boss creature that chooses among four attack kinds from where the player stands relative to
 * its heading, checks hits only inside set time windows of its current behavior track, and fires
 * billboard projectiles from a pool of nine sprites. onPrepare refreshes the player relation and
 * the controller channels, then routes to startIdle or the base logic. Idle and reset ticks call
 * canEngage, which sets attackTarget and starts the attack; attack ticks then call
 * canAttackTarget, which dispatches on that target. The retreat tick alternates tracks 0 and 5 and
 * launches projectiles while on 5. The VectorMath scratch vectors are shared, so each step reads
 * them before the next call overwrites them.
 */
package com.gardelin.game;

import com.gardelin.config.AnimatedSprite;
import com.gardelin.config.ParticleSystem;
import com.gardelin.engine.Actor;
import com.gardelin.engine.Engine;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Walker;
import com.gardelin.math.VectorMath;
import com.gardelin.scene.GameScreen;
import com.gardelin.app.MainMidlet;
import com.gardelin.script.action.ScriptManager;
import com.gardelin.game.menu.MenuState;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;

public final class DragonEnemy extends Creature {
    
    /**
     * Both groups stay null until onUpdate resolves them. The head is the projectile origin and
     * the close-attack sight origin; the tail sets the projectile direction.
     */
    private Group headGroup;
    private Group tailGroup;
    
    /**
     * Node ids passed to find in onUpdate to resolve headGroup and tailGroup.
     */
    private int headNodeId = -743099392;
    private int tailNodeId = -2136834048;
    
    /**
     * Nine sprites, built in activate. A slot is free for a new shot when its sprite is not
     * playing.
     */
    private AnimatedSprite[] projectiles;
    
    /**
     * Timer and flag bank bound to this creature. Channels 10 and 11 and flags 1024 and 2048 are
     * read by the idle and reset ticks.
     */
    private TimerBank controller;
    
    public DragonEnemy() {
        ((Actor) this).state = 1;
        
        // Both values are node ids: onUpdate passes hitCount to find for particleGroup and
        // deathCount for billboardGroup.
        super.deathCount = 1024382464;
        super.hitCount = 1278068736;
        
        this.flagBits |= 25165824L;
        
        // postLoad fills homePos with the current translation. updateProjectiles writes
        // strikePoint with the head's world origin, which is also where each projectile is
        // launched from.
        super.strikePoint = new float[4];
        super.homePos = new float[4];
        
        super.idleTarget = 0;
        super.attackTarget = -1;
        super.fleeTarget = -1;
        super.retreatTarget = 1;
        super.hideTarget = -1;
        
        controller = new TimerBank(this);
        // The two angles are passed as cosines, 0.5 for 60 degrees and about 0.966 for 15 degrees.
        controller.setThresholds(100.0F, 70.0F, 70.0F, 45.0F, (float) Math.cos(Math.toRadians(60.0)), (float) Math.cos(Math.toRadians(15.0)), 30.0F, 60.0F, 35.0F, super.homePos);
    }
    
    public final void postLoad() {
        clearRenderFlags();
        // The translation at load time becomes the home position. onIdle reaches this override
        // again through a virtual call.
        getTranslation(super.homePos);
        super.sightRange = 5.0F;
    }
    
    public final void activate() {
        super.activate();
        
        int i;
        
        // On the first activation slot 0 reuses the shared wall sprite and slots 1 to 8 get clones
        // attached under the default node. For example, the first call adds 8 meshes, while a
        // later call removes 8 clones and adds 9, so slot 0 is then a clone too.
        if (projectiles == null) {
            projectiles = new AnimatedSprite[9];
            projectiles[0] = Creature.wallTexture;
            
            for (i = 1; i < projectiles.length; i++) {
                projectiles[i] = new AnimatedSprite(Creature.wallTexture);
                ((Group) Actor.defaultNode).addChild(projectiles[i].mesh);
            }
        } else for (i = 0; i < projectiles.length; i++) {
            // The previous clone is detached first; the shared wall sprite stays in the scene.
            if (projectiles[i] != Creature.wallTexture) ((Group) Actor.defaultNode).removeChild(projectiles[i].mesh);
            // On re-activation slot 0 is also replaced by a fresh clone.
            projectiles[i] = new AnimatedSprite(Creature.wallTexture);
            ((Group) Actor.defaultNode).addChild(projectiles[i].mesh);
        }
        
        // The controller channels see the player before any tick runs.
        this.controller.updateChannels(Player2.instance);
    }
    
    public final boolean shouldNotify() {
        return true;
    }
    
    public final void applyLevelStats() {
        // spawner.level indexes all three tables, so it must be within their bounds. maxHealth
        // copies the starting health, which makes the boss bar start full.
        int variant = this.spawner.level;
        this.stats.coins = Creature.rangeTable[variant];
        this.stats.bombs = Creature.bonusTable[variant];
        this.stats.health = Creature.scoreTable[this.spawner.level];
        this.stats.maxHealth = this.stats.health;
        
        // This applies only in the scene whose launch config name is "mgame".
        stopAndFace((byte) 4);
        
        if (((Engine) GameScreen.instance).launchConfig.getString("name").equals("mgame")) {
            this.snapToNode(GameScreen.instance.world);
        }
        
        super.stepCounter = 0;
        // canEngage refuses while playTime minus lastActionTime is under actionDelay, so the first
        // attack waits at least 3000 after the last action stamp.
        super.actionDelay = 3000;
    }
    
    public final void computeTargetPoint() {
        ((Transformable) Creature.particleMesh).setScale(8.0F, 8.0F, 8.0F);
    }
    
    public final void onUpdate(GameScreen screen) {
        // These lookups must run before any hit test or projectile launch, since those read the
        // four groups.
        super.particleGroup = (Group) find(super.hitCount);
        super.billboardGroup = (Group) find(super.deathCount);
        
        headGroup = (Group) find(headNodeId);
        tailGroup = (Group) find(tailNodeId);
        
        this.flagBits |= 4294967296L;
    }
    
    public final void startIdle() {
        // In the menu scene the dragon takes action state 256 instead of wandering. Both branches
        // set the same three flag bits.
        if (((Engine) GameScreen.instance).launchConfig.getString("name").equals("menu")) {
            super.actionState = 256;
            
            this.flagBits |= 8L;
            this.flagBits |= 2L;
            this.flagBits |= 268435456L;
        } else {
            beginWander();
            
            this.flagBits |= 8L;
            this.flagBits |= 2L;
            this.flagBits |= 268435456L;
        }
    }
    
    public final void onApproachTick(GameScreen screen, Player2 player) {
        // On arrival the creature goes back to wandering with a short 200 delay, so canEngage can
        // fire again soon. It also resets channel 10, which restarts the idle tick's 8000 chase
        // timer.
        if (this.arrived) {
            beginWander();
            
            ((Creature) player).frameCounter++;
            super.stepCounter = 0;
            super.actionDelay = 200;
            
            controller.resetChannel(10);
        }
        
        // On track 7 the dragon keeps following the player every tick, whether or not it has
        // arrived.
        if (this.behavior.trackId == 7) {
            this.followNode((SceneNode) player);
        }
    }
    
    public final void beginWander() {
        super.beginWander();
        // This replaces the base delay, so every wander leaves a 500 cooldown before canEngage can
        // act.
        super.actionDelay = 500;
    }
    
    public final void beginChase() {
        super.beginChase();
        
        // Clears bit 60, the bit launchAttack sets. After a chase starts, stepTurn goes back to
        // the base turning.
        this.flagBits &= -1152921504606846977L;
    }
    
    public final boolean tryAttack(GameScreen screen, Player2 player, int flags, float dist) {
        // Beyond 100 the target becomes 5 (projectiles) and the dragon follows the player. Between
        // 90 and 100 the attack goes ahead only if flags has bit 0, 1 or 11 set, and then the
        // target becomes 3. For example, dist 95 with flags 4 returns false. At 90 or less the
        // target is left as it is.
        if (dist > 100.0F) {
            this.attackTarget = 5;
            this.followNode((SceneNode) player);
        } else if (dist > 90.0F) {
            if ((flags & 2051) == 0) return false;
            
            this.attackTarget = 3;
        }
        
        return super.tryAttack(screen, player, flags, dist);
    }
    
    public final void restart() {
        super.restart();
        // With the pool set to null, the next activate takes the building branch again.
        projectiles = null;
        
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // An interrupted sleep is only printed, and the restart carries on.
            e.printStackTrace();
        }
    }
    
    private boolean updateProjectiles(GameScreen screen, Player2 player, int flags, float dist) {
        // The dragon stands still while firing.
        this.moving = false;
        this.speed = 0.0F;
        
        // Inside behavior times 1120 to 1920 inclusive, each call tries to launch one projectile.
        // Its direction is the unit vector from the head origin toward the tail origin, turned by
        // the random spread.
        if (1120 <= this.behavior.time && this.behavior.time <= 1920) {
            this.computeTransformTo(this.tailGroup, SceneNode.compositeScratch);
            SceneNode.transformOrigin(SceneNode.compositeScratch, VectorMath.tmpVecA);
            
            this.computeTransformTo(this.headGroup, SceneNode.compositeScratch);
            SceneNode.transformOrigin(SceneNode.compositeScratch, this.strikePoint);
            
            VectorMath.subtract(VectorMath.tmpVecA, this.strikePoint, VectorMath.tmpVecA);
            VectorMath.normalize(VectorMath.tmpVecA);
            
            // random spread of up to 7 around the up axis
            float rot = (1.0F - VectorMath.random.nextFloat() * 2.0F) * 7.0F;
            
            VectorMath.rotateAboutAxis(VectorMath.tmpVecA, Walker.UP_AXIS, rot);
            
            AnimatedSprite sprite = null;
            
            // The first idle sprite is taken. If all nine are playing, no shot is launched this
            // call.
            for (int i2 = 0; i2 < projectiles.length; i2++) {
                if (!projectiles[i2].playing) {
                    sprite = projectiles[i2]; break;
                }
            }
            
            if (sprite != null) {
                float[] origin = this.strikePoint;
                float[] dir = VectorMath.tmpVecA;
                
                if (!sprite.playing) {
                    sprite.driftScale = 6.0F;
                    
                    // The direction is copied into drift before tmpVecA is reused by the hit loop
                    // below.
                    sprite.drift[0] = dir[0]; sprite.drift[1] = dir[1]; sprite.drift[2] = dir[2];
                    
                    sprite.setBasePosition(origin[0], origin[1], origin[2]);
                    sprite.play();
                }
                
            }
        }
        
        // Each playing sprite copies the viewport's orientation, so it faces the same way as the
        // view.
        final Swivel swivel = (Swivel) GameScreen.instance.world.viewport;
        
        int j;
        AnimatedSprite anim;
        
        for (j = 0; j < projectiles.length; j++) {
            anim = projectiles[j];
            
            if (anim.playing) {
                anim.advance();
                
                anim.mesh.setOrientation(swivel.orientation[0], swivel.orientation[1], swivel.orientation[2], swivel.orientation[3]);
                
                // bit 0 of frameIndex marks a projectile that has already hit
                if ((anim.frameIndex & 1) == 0) {
                    VectorMath.subtract(anim.position, player.position, VectorMath.tmpVecA);
                    
                    // A squared distance of 200 gives a hit radius of about 14 units around the player.
                    if (VectorMath.lengthSquared(VectorMath.tmpVecA) <= 200.0F) {
                        anim.frameIndex |= 1;
                        ((Creature) player).visitStamp = super.turnCounter;
                        player.onEvent(this);
                    }
                }
            }
        }
        
        // This always returns false, so target 5 never reports a hit through canAttackTarget, even
        // though the player's onEvent is called here.
        return false;
    }
    
    public final void stepTurn() {
        // Bit 60 is set by launchAttack and cleared by beginChase. While it is set, the dragon
        // turns about a pivot 53 units ahead of itself instead of its own origin.
        if ((this.flagBits & 1152921504606846976L) == 0L) {
            super.stepTurn();
        } else {
            VectorMath.scaleXZ(this.heading, 53.0F, VectorMath.tmpVecA);
            VectorMath.addXZ(VectorMath.tmpVecA, this.position, VectorMath.tmpVecC);
            // The goal direction runs from the player's position to that pivot, in the XZ plane
            // only.
            VectorMath.subtractXZ(VectorMath.tmpVecC, Player2.instance.position, VectorMath.tmpVecA);
            
            VectorMath.normalizeXZ(VectorMath.tmpVecA);
            
            float angle;
            // A turn within plus or minus 0.1 counts as done. For example, 0.05 sets turnFinished
            // and stops.
            if ((angle = SceneNode.angleBetween(this.heading, VectorMath.tmpVecA)) > -0.1 && angle < 0.1) {
                this.turnFinished = true;
                this.turning = false;
                return;
            }
            
            // Each step turns at most 3. For example, 7.5 turns by 3 now and the rest on later
            // steps.
            if (angle > 3.0F) angle = 3.0F;
            else if (angle < -3.0F) angle = -3.0F;
            
            this.rotateBy(angle);
            
            // The position is rebuilt from the composite transform, because rotateBy moved the
            // origin relative to the pivot.
            this.position[0] = 0.0F; this.position[1] = 0.0F; this.position[2] = 0.0F; this.position[3] = 1.0F;
            
            this.getCompositeTransform(VectorMath.transform);
            VectorMath.transform.transform(this.position);
            
            // shift so the point 53 units ahead stays where it was before the turn
            VectorMath.scaleXZ(this.heading, 53.0F, VectorMath.tmpVecB);
            VectorMath.addXZ(VectorMath.tmpVecB, this.position, VectorMath.tmpVecB);
            VectorMath.subtractXZ(VectorMath.tmpVecB, VectorMath.tmpVecC, VectorMath.tmpVecA);
            
            translate(VectorMath.tmpVecA[0], 0.0F, VectorMath.tmpVecA[2]);
            
            // Rebuilt again because translate changed the transform.
            this.position[0] = 0.0F; this.position[1] = 0.0F; this.position[2] = 0.0F; this.position[3] = 1.0F;
            
            this.getCompositeTransform(VectorMath.transform);
            VectorMath.transform.transform(this.position);
        }
    }
    
    public final void resetToIdle(GameScreen screen, Player2 player) {
        // A 2000 cooldown applies to the next engagement.
        super.actionDelay = 2000;
        
        if (this.canEngage(screen, player)) {
            super.stepCounter++;
            
            return;
        }
        
        // While a turn is still running, the only way out is a give-up. If flag 1024 is set and
        // channel 10 is older than 2000, the dragon wanders and the channel restarts.
        if (this.turning && !this.turnFinished) {
            if (this.controller.hasFlag(1024) && this.controller.elapsedSince(10) > 2000) {
                this.beginWander();
                
                controller.resetChannel(10);
            }
            
            return;
        }
        
        // This local shadows the turning field. It only marks whether an alignment started in this
        // call.
        boolean turning = false;
        DragonEnemy e = this;
        
        // When the follow branch runs, turning stays false, so beginWander is called right after
        // followNode.
        if (e.controller.hasFlag(1024) && e.controller.elapsedSince(10) > 1000) {
            e.followNode((SceneNode) player);
        } else {
            float turn = SceneNode.angleBetween(this.heading, player.facingDir);
            
            if (turn < 0.0F) {
                turn = -turn;
            }
            
            // A facing gap of 1 or more starts an alignment. It turns at rate 3 when the player is
            // in action state 16, and at 1 otherwise.
            if (turn >= 1.0F) {
                if (player.actionState == 16) {
                    this.alignTo(player.facingDir, 3.0F);
                } else {
                    this.alignTo(player.facingDir, 1.0F);
                }
                
                turning = true;
            }
        }
        
        if (!turning) {
            this.beginWander();
            
            return;
        }
    }
    
    private void launchAttack(Player2 player) {
        // The dragon sets bit 60 so stepTurn pivots about the point ahead, queues behavior 6 and
        // stamps the time for the cooldown.
        this.alignTo(player.facingDir, 3.0F);
        
        super.actionState = 64;
        
        this.flagBits |= 1152921504606846976L;
        
        this.pendingBehaviorIndex = 6;
        
        super.lastActionTime = GameScreen.instance.playTime;
    }
    
    public final void onRetreatTick(GameScreen screen, Player2 player) {
        // Track 0 waits 1000 after the last action, then switches to track 5. Track 5 fires
        // projectiles until behaviorResult is 2, then returns to 0 with a fresh stamp, which gives
        // the cycle 0, 5, 0.
        switch (this.behavior.trackId) {
            case 0:
                if (screen.playTime - super.lastActionTime >= 1000L) {
                    ((Player2) GameScreen.instance.world).queueAltIdle();
                    this.pendingBehaviorIndex = 5;
                }
                break;
            case 5:
                if (this.behaviorResult == 2) {
                    ((Player2) GameScreen.instance.world).queueIdle();
                    this.pendingBehaviorIndex = 0;
                    super.lastActionTime = screen.playTime;
                } else updateProjectiles(screen, player, 0, 0.0F);
        }
    }
    
    private static boolean isInFrontRange(Player2 player) {
        // These are closed bands on projDist with a lateral limit. The three bands overlap:
        // projDist 62 with lateral 20 passes front, side and close, so the order in canEngage
        // decides.
        if (32.0F <= player.projDist && player.projDist <= 63.0F && player.lateralDist <= 29.0F) {
            return true;
        }
        return false;
    }
    
    private static boolean isInSideRange(Player2 player) {
        if (44.0F <= player.projDist && player.projDist <= 68.0F && player.lateralDist <= 22.0F) {
            return true;
        }
        return false;
    }
    
    private static boolean isInCloseRange(Player2 player) {
        if (62.0F <= player.projDist && player.projDist <= 90.0F && player.lateralDist <= 32.0F) {
            return true;
        }
        return false;
    }
    
    private boolean canEngage(GameScreen screen, Player2 player) {
        // Player action states 32 and 8 restart the cooldown and block engagement.
        if (player.actionState == 32 || player.actionState == 8) {
            super.lastActionTime = screen.playTime;
            
            return false;
        }
        
        if (screen.playTime - super.lastActionTime < super.actionDelay) {
            return false;
        }
        
        // A positive sideDot tests only the front band for target 2; otherwise only the side band
        // for target 4. For example, sideDot -0.2, projDist 70, lateral 30 fails the side band (70
        // > 68) and passes the close band, giving target 3.
        if (player.sideDot > 0.0F) {
            if (isInFrontRange(player)) {
                super.attackTarget = 2;
                this.beginAttack(screen, player);
                
                return true;
            }
        } else if (isInSideRange(player)) {
            super.attackTarget = 4;
            this.beginAttack(screen, player);
            
            return true;
        }
        
        if (isInCloseRange(player)) {
            super.attackTarget = 3;
            this.beginAttack(screen, player);
            
            return true;
        }
        
        // For sector values 0 to 31, this bit test passes only for sector 0. Together with
        // projDist at most 140, it starts a projectile attack.
        if (((1 << player.sector) & 1) != 0 && !(player.projDist > 140.0F)) {
            super.attackTarget = 5;
            this.beginAttack(screen, player);
            
            return true;
        }
        
        return false;
    }
    
    public final void onIdleTick(GameScreen screen, Player2 player) {
        if (this.canEngage(screen, player)) {
            super.stepCounter++;
            
            return;
        }
        
        // A player very close in front (under 33) or behind (under 39) starts launchAttack. This
        // does not return, so the checks below still run.
        if (player.sideDot > 0.0F) {
            if (player.projDist < 33.0F) launchAttack(player);
        } else if (player.projDist < 39.0F) launchAttack(player);
        
        // While flag 2048 is set, the tick ends here. launchAttack fires once channel 11 is older
        // than 1000.
        if (this.controller.hasFlag(2048)) {
            if (this.controller.elapsedSince(11) > 1000) launchAttack(player);
            
            return;
        }
        
        // After 8000 on channel 10 with no engagement, the dragon chases the player and restamps
        // the cooldown.
        if (this.controller.elapsedSince(10) > 8000) {
            this.followNodeBy(player, 1.0F, 60.0F);
            this.beginChase();
            
            super.lastActionTime = screen.playTime;
            return;
        }
    }
    
    public final boolean canAttackTarget(GameScreen screen, Player2 player, int flags, float dist) {
        if (!super.canAttackTarget(screen, player, flags, dist)) {
            // Even when the base check refuses, projectiles already in flight keep advancing and
            // facing the view. This path does no launches or hit tests.
            if (super.attackTarget == 5) {
                DragonEnemy e = this;
                Swivel swivel = (Swivel) GameScreen.instance.world.viewport;
                
                int j;
                AnimatedSprite anim;
                
                for (j = 0; j < e.projectiles.length; j++) {
                    if ((anim = e.projectiles[j]).playing) {
                        anim.advance();
                        anim.mesh.setOrientation(swivel.orientation[0], swivel.orientation[1], swivel.orientation[2], swivel.orientation[3]);
                    }
                }
            }
            
            return false;
        }
        
        switch (super.attackTarget) {
            case 2:
            case 4:
                Player2 target = player;
                DragonEnemy self = this;
                
                // The visitStamp guard allows one hit per turnCounter value, within behavior times
                // 480 to 1440. The track must match the target: 2 uses the front band or sight
                // from billboardGroup, and 4 uses the side band or sight from particleGroup, both
                // with radius 15.
                if (target.visitStamp != self.turnCounter && 480 <= self.behavior.time && self.behavior.time <= 1440) {
                    if (self.behavior.trackId == 2) {
                        if (isInFrontRange(target) || self.hasLineOfSight(self.billboardGroup, 15.0F, target)) {
                            target.visitStamp = self.turnCounter;
                            target.onEvent(self);
                            
                            return true;
                        }
                    } else if (self.behavior.trackId == 4 && (isInSideRange(target) || self.hasLineOfSight(self.particleGroup, 15.0F, target))) {
                        target.visitStamp = self.turnCounter;
                        target.onEvent(self);
                        
                        return true;
                    }
                }
                
                return false;
            case 3:
                target = player;
                self = this;
                
                // The close attack hits in times 800 to 1280 if the player is in the close band or
                // in sight of the head within 10.
                if (this.behavior.time >= 800 && self.behavior.time <= 1280 && (isInCloseRange(target) || self.hasLineOfSight(self.headGroup, 10.0F, target))) {
                    target.visitStamp = self.turnCounter;
                    target.onEvent(self);
                    
                    return true;
                }
                
                return false;
            case 5:
                return this.updateProjectiles(screen, player, flags, dist);
            default:
                return false;
        }
    }
    
    public final void onAttackTick(GameScreen screen, Player2 player) {
        // flags has one bit, for the player's sector. For example, sector 11 gives 2048.
        player.frameCounter++;
        
        int flags = 1 << player.sector;
        
        // A behaviorResult of 2 ends the attack and goes back to wandering.
        if (this.behaviorResult == 2) {
            this.beginWander();
            
            return;
        }
        
        this.canAttackTarget(screen, player, flags, player.offsetDist);
    }
    
    public final boolean isVisibleTo(Walker walker) {
        // The test works on the player singleton, whatever walker is passed in.
        Player2 player = Player2.instance;
        
        player.computeRelation(this);
        
        // The next check passes only if adding the player's heading to offsetVec makes it shorter
        // than offsetDist.
        VectorMath.addXZ(player.offsetVec, player.heading, VectorMath.tmpVecA);
        
        float dist = VectorMath.lengthSquaredXZ(VectorMath.tmpVecA);
        
        // dist is compared against offsetDist squared, so lengthSquaredXZ is used here as a squared
        // length.
        if (dist >= player.offsetDist * player.offsetDist) {
            return false;
        }
        
        // The hit shape runs from 31 behind to 53 ahead; behind -7 its half-width narrows from 20
        // to 10. These are the same bounds isWithin uses.
        if (player.projDist > 53.0F) {
            return false;
        }
        
        if (player.projDist < -31.0F) {
            return false;
        }
        
        // For example, projDist -10 with lateral 12 is outside, because the shape narrows to 10
        // there. projDist 0 with lateral 12 is inside.
        if (player.projDist < -7.0F) {
            if (player.lateralDist >= 10.0F) {
                return false;
            }
        } else if (player.lateralDist >= 20.0F) {
            return false;
        }
        
        return true;
    }
    
    public final void onPrepare() {
        // The relation and channels are refreshed on every call, before the state is checked.
        Player2.instance.computeRelation(this);
        this.controller.updateChannels(Player2.instance);
        
        if (super.actionState == 1) {
            this.startIdle();
        } else {
            super.onPrepare();
        }
    }
    
    public final boolean isWithin(Creature creature, float[] dir, float limit) {
        creature.computeRelation(this);
        
        // The bounds are measured from its own position minus dir. along is the projection times
        // the squared heading length, which equals the projection for a unit heading. side is the
        // length of the part left over after removing the along component.
        VectorMath.subtractXZ(this.position, dir, VectorMath.tmpVecA);
        
        float projected = VectorMath.dotXZ(this.heading, VectorMath.tmpVecA);
        
        float along = projected * VectorMath.dotXZ(this.heading, this.heading);
        
        VectorMath.scaleXZ(this.heading, along, VectorMath.tmpVecB);
        VectorMath.subtractXZ(VectorMath.tmpVecB, VectorMath.tmpVecA, VectorMath.tmpVecC);
        
        float side = VectorMath.lengthXZ(VectorMath.tmpVecC);
        
        // For example, with heading (1,0) and an offset of (40,15): along 40 and side 15 is
        // inside. An offset of (-20,15) is outside, because behind -7 side must be under 10.
        if (along > 53.0F) {
            return false;
        }
        
        if (along < -31.0F) {
            return false;
        }
        
        if (along < -7.0F) {
            if (side >= 10.0F) {
                return false;
            }
        } else if (side >= 20.0F) {
            return false;
        }
        
        return true;
    }
    
    public final void resolveHit(Player2 player) {
        // The hit sound plays only once the app has started and a menu state exists.
        if (MainMidlet.instance.started && MenuState.instance != null) {
            MenuState.instance.hitSound.resume();
        }
        
        super.stats.applyDamage(player.stats.coins, player.stats.lives, this.stats.bombs);
        
        // On death the weapon pickup is granted first. The default particle color is set just
        // before the burst, 10 above the dragon. Then the boss bar is zeroed, both actors step
        // with the same flag, and the cutscene starts.
        if (this.stats.health <= 0) {
            this.applyPickup(player);
            
            ParticleSystem.defaultColor = this.prototype.color;
            
            GameScreen.instance.sprites.renderer.burst(this.position[0], this.position[1] + 10.0F, this.position[2]);
            if (MenuState.instance != null) {
                MenuState.instance.bossHealth = 0;
            }
            
            this.onStep(2097152);
            player.onStep(2097152);
            
            ScriptManager.startScript("/cutscene/dragon.xml");
        }
        
        // The bar is updated after every hit, including the one that kills the dragon.
        if (MenuState.instance != null) {
            MenuState.instance.updateBossHealth(this.stats.health, this);
        }
    }
    
    public final void onIdle() {
        ((Creature) this).postLoad();
    }
    
    public final void applyPickup(Player2 player) {
        // The weapon granted is chosen by the same spawner level that set the stats.
        player.weapons.grant(this.spawner.level);
    }
    
    public final void dispose() {
        super.dispose();
        
        // The null checks let dispose run more than once without failing.
        if (this.viewport != null) {
            ((SceneNode) this.viewport).dispose();
            this.viewport = null;
        }
        
        if (super.stats != null) {
            // The stats' owner reference is cleared before this actor drops the stats, so the
            // stats object no longer points at its owner.
            if (super.stats.owner != null) super.stats.owner = null;
            
            super.stats = null;
        }
    }
}
