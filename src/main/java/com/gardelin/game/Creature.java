/*
 * Drives a game actor through a state machine whose current state lives in actionState and is
 * dispatched once per frame by onPrepare to the matching tick handler. Geometry helpers measure
 * where creatures stand relative to the player, sort each into one of twelve 30-degree sectors and
 * OR those sectors into bitmasks. considerAttack and scanAttack read those masks, a list of
 * blocking neighbours and region lookups to pick a goal point, then walk or steer there and change
 * state. The first constructor builds the spawn, floor and wall sprites and a particle mesh, and
 * every instance then shares them through static fields. activate plays the spawn sprites and
 * loads stats by spawner level. resolveHit applies damage and then either hides the creature or
 * makes it flee.
 */
package com.gardelin.game;

import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

import com.gardelin.app.MainMidlet;
import com.gardelin.config.AnimatedSprite;
import com.gardelin.config.EffectController;
import com.gardelin.config.ParticleSystem;
import com.gardelin.engine.Actor;
import com.gardelin.engine.Component;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.SpriteWorld;
import com.gardelin.engine.Walker;
import com.gardelin.game.menu.MenuState;
import com.gardelin.math.VectorMath;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene2.Renderer;

public class Creature extends Actor {
    /**
     * Per-instance stats: applyLevelStats fills coins, bombs and health from the level tables, and
     * resolveHit reads them back and applies damage to them.
     */
    public Pathing stats;
    public float posX;
    public float posY;
    /**
     * Added to the target's sensor.range in isInsideRadius, so it widens the reach of
     * hasLineOfSight.
     */
    public float sightRange;
    /**
     * Scratch value written by isInsideRadius and isWithin. It holds the squared reach threshold
     * of the last test.
     */
    private float rangeSq;
    public float[] strikePoint;
    public float[] homePos;
    public int hitCount;
    public int deathCount;
    public Group billboardGroup;
    public Group particleGroup;
    /**
     * One of 0, 1, 2, 4, 8, 16, 32, 64, 256, 1048576 or 2097152. onPrepare matches it against
     * exactly these values, so a combined value runs no handler.
     */
    public int actionState;
    /**
     * The five behaviour indices below are copied into pendingBehaviorIndex when the matching
     * state starts. The constructor sets each to -1.
     */
    public int idleTarget;
    public int attackTarget;
    public int fleeTarget;
    public int retreatTarget;
    public int hideTarget;
    /**
     * playTime recorded when idling or wandering starts. considerAttack compares playTime minus
     * this value with actionDelay before it will attack.
     */
    public long lastActionTime;
    public int actionDelay;
    /**
     * Counts attack starts since the last chase ended. An attack turn is only tried once it
     * reaches nextStepCount.
     */
    public int stepCounter;
    public int nextStepCount;
    private float[] originPos;
    /**
     * Unit XZ direction. computeRelation sets it from this creature toward the other one.
     * sectorBitTo sets it from the given creature toward this one, which is the form the attack
     * code relies on.
     */
    public float[] facingDir;
    public float[] offsetVec;
    /**
     * XZ length of offsetVec, found by the same normalisation that produces facingDir.
     */
    public float offsetDist;
    /**
     * Dot product of facingDir with the other creature's heading. It picks the sector ring.
     */
    public float cosAngle;
    /**
     * XZ cross product of facingDir with the other heading. Its sign picks the side: sectors 7 to
     * 11 when it is not negative, 1 to 5 when it is negative.
     */
    public float sideDot;
    private float[] lateralVec;
    public float lateralDist;
    public float projDist;
    /**
     * projLen, perpDist, vecLen and relVec are written on the blocking creature, not on the
     * caller, while canMove tests that blocker.
     */
    private float projLen;
    private float perpDist;
    private float vecLen;
    private float[] relVec;
    /**
     * Sector index from 0 to 11, with 0 straight along the reference heading and 6 straight behind
     * it.
     */
    public int sector;
    /**
     * Read on the player: it holds the turnCounter of the attack that last hit it, so one attack
     * turn can land only one hit.
     */
    public int visitStamp;
    /**
     * Incremented by each attack start, so the player's visitStamp stops matching and the new
     * attack may hit once.
     */
    public int turnCounter;
    /**
     * Created once by the first constructor, then positioned and drawn under every creature by
     * render.
     */
    public static Mesh particleMesh;
    private static SceneNode particleRoot;
    /**
     * A single transform shared by all creatures. render resets it to identity before each use.
     */
    private static Transform particleTransform = new Transform();
    /**
     * powerTable, healthTable and shieldTable are indexed by spawner level in applyLevelStats and
     * fill stats.coins, stats.health and stats.bombs.
     */
    private static int[] powerTable = { 50, 90, 130, 180, 30 };
    private static int[] healthTable = { 350, 450, 750, 1000, 20 };
    private static int[] shieldTable = { 0, 0, 0, 0, 0, 0 };
    public static final int[] rangeTable = { 110, 120, 130, 140, 160 };
    public static final int[] costTable = { 800, 400, 400, 200, 200, 200 };
    public static final int[] scoreTable = { 7000, 9000, 10000, 10000, 20000, 20000 };
    public static final int[] bonusTable = { 0, 0, 0, 0, 0, 0 };
    public int frameCounter;
    /**
     * Value of frameCounter for which sector is current. The constructor sets it to -1 so the
     * first sectorBitTo call always computes.
     */
    private int cachedFrame;
    public float speedFactor;
    public boolean canAttackFlag;
    private boolean spawned;
    public boolean dormantFlag;
    /**
     * Script callback set through setListener code 11. It runs once both spawn sprites have
     * finished playing.
     */
    private script.runtime.core.api.ScriptFunction eventListener;
    /**
     * Twelve frames shared by the left and right spawn sprites.
     */
    private static String[] spritePaths = {
        "/textures/001.png", "/textures/002.png", "/textures/003.png",
        "/textures/004.png", "/textures/005.png", "/textures/006.png",
        "/textures/007.png", "/textures/008.png", "/textures/009.png",
        "/textures/010.png", "/textures/011.png", "/textures/012.png"
    };
    private static String[] tilePaths;
    /**
     * A fresh Transform starts as identity, so the shared defaultNode group is drawn in world
     * space.
     */
    private static Transform rootTransform = new Transform();
    /**
     * Per-frame offsets, thirteen entries each, passed to the spawn sprites and the wall sprite
     * through setFrameOffsets.
     */
    private static float[] offsetX;
    private static float[] offsetY;
    private static float[] offsetZ;
    private static String[] wallPaths;
    public static AnimatedSprite wallTexture;
    private static AnimatedSprite leftSprite;
    private static AnimatedSprite rightSprite;
    public static AnimatedSprite floorTexture;

    static {
        float[] frameOffsets = { -13, -1, -9, -2, -5, 0, -1, -4, -1, -2, 2, -1, 3, -1, 0, 0, 0, 0, 4, 6, 8, 7, 8, 8, 8, 8 };
        offsetX = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        offsetY = new float[] { -1, -2, 0, -4, -2, -1, -1, 0, 0, 6, 7, 8, 8 };
        offsetZ = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Thirteen frames for wallTexture, one for each entry in its scaleXs and scaleYs arrays.
        wallPaths = new String[] {
            "/textures/1.png", "/textures/2.png", "/textures/3.png",
            "/textures/4.png", "/textures/5.png", "/textures/6.png",
            "/textures/7.png", "/textures/8.png", "/textures/9.png",
            "/textures/10.png", "/textures/11.png", "/textures/12.png",
            "/textures/13.png"
        };
    }

    public Creature() {
        short[] cm = { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 };
        // Pathing gets a back reference to this creature. Each instance owns its own stats.
        stats = new Pathing(this);
        // defaultNode is read as a static through Creature, so this block runs only in the first
        // constructor and all later creatures share the sprites it builds.
        if(defaultNode == null) {
            defaultNode = new Component();
            tilePaths = new String[8];
            tilePaths[0] = "/textures/T1.png";
            tilePaths[1] = "/textures/T2.png";
            tilePaths[2] = "/textures/T3.png";
            tilePaths[3] = "/textures/T3.png";
            tilePaths[4] = "/textures/T3.png";
            tilePaths[5] = "/textures/T3.png";
            tilePaths[6] = "/textures/T3.png";
            tilePaths[7] = "/textures/T3.png";
            // The floor sprite plays its eight frames once, without looping or drift, and starts
            // stopped.
            floorTexture = new AnimatedSprite(tilePaths.length, tilePaths, 162, 227, 64);
            floorTexture.setScale(15.0f, 15.0f, 1.0f);
            floorTexture.driftScale = 0.0f;
            floorTexture.looping = false;
            floorTexture.stop();
            // The left and right spawn sprites differ only in colour and in their rotation of +45
            // or -45 degrees about the Y axis.
            leftSprite = new AnimatedSprite(spritePaths.length, spritePaths, 162, 227, 65);
            leftSprite.setScale(13f, 13f, 1f);
            leftSprite.setFrameOffsets(offsetX, offsetY, offsetZ);
            leftSprite.setBasePosition(0f, 15f, 18f);
            leftSprite.setColor(VectorMath.buildColor(246, 73, 208, 120));
            ((Transformable)leftSprite.mesh).postRotate(45f, 0f, 1f, 0f);
            rightSprite = new AnimatedSprite(spritePaths.length, spritePaths, 162, 227, 65);
            rightSprite.setScale(13f, 13f, 1f);
            rightSprite.setFrameOffsets(offsetX, offsetY, offsetZ);
            rightSprite.setBasePosition(0f, 15f, 18f);
            rightSprite.setColor(VectorMath.buildColor(246, 73, 208, 80));
            ((Transformable)rightSprite.mesh).postRotate(-45f, 0f, 1f, 0f);
            // The wall sprite has per-frame X and Y scales in place of one fixed scale, and it
            // also starts stopped.
            wallTexture = new AnimatedSprite(wallPaths.length, wallPaths, 162, 227, 65);
            float[] xScales = new float[]{1f, 4f, 8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f};
            float[] yScales = new float[]{1f, 4f, 8f, 8f, 8f, 8f, 8f, 16f, 16f, 8f, 8f, 8f, 8f};
            wallTexture.scaleXs = xScales;
            wallTexture.scaleYs = yScales;
            wallTexture.setFrameOffsets(offsetX, offsetY, offsetZ);
            wallTexture.driftScale = 2.0f;
            wallTexture.setBasePosition(10f, 0f, 40f);
            wallTexture.stop();
            ((Group)defaultNode).addChild(floorTexture.mesh);
            ((Group)defaultNode).addChild(leftSprite.mesh);
            ((Group)defaultNode).addChild(rightSprite.mesh);
            ((Group)defaultNode).addChild(wallTexture.mesh);
        }
        // -1 marks every behaviour target as unset until something assigns it.
        this.idleTarget= -1;
        this.attackTarget = -1;
        this.fleeTarget = -1;
        this.retreatTarget = -1;
        this.hideTarget = -1;
        // Scratch vectors are four floats long even though the code only uses X, Y and Z.
        this.originPos = new float[4];
        this.facingDir = new float[4];
        this.offsetVec = new float[4];
        this.relVec = new float[4];
        this.lateralVec = new float[4];
        // The particle mesh is also built once. Each call below changes that one shared mesh.
        if(Creature.particleMesh == null) {
            Creature.particleMesh = ParticleSystem.createTexturedMesh("/textures/particle.png", 0x00A0);
            ParticleSystem.applyDepthBlending(Creature.particleMesh, -1, 0xe1, 64, true, true, -0.1f, -0.1f);
            ((Transformable)Creature.particleMesh).scale(2.0f, 2.0f, 2.0f);
            Creature.particleMesh.getVertexBuffer().setDefaultColor(-15658735);
            ((Transformable)Creature.particleMesh).postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            ((Node)Creature.particleMesh).setRenderingEnable(true);
            // particleRoot wraps the mesh so render can draw it with its own transform at each
            // creature's position.
            Creature.particleRoot = new Component();
            ((Group)Creature.particleRoot).addChild(Creature.particleMesh);
        }
        // frameCounter 0 against cachedFrame -1 guarantees a cache miss on the first sectorBitTo
        // call.
        this.frameCounter = 0;
        this.cachedFrame = -1;
        this.canAttackFlag = true;
        this.spawned = false;
        this.dormantFlag = false;
    }
    
    /**
     * Same delay that activate sets.
     */
    public final void resetDelay() {
        this.actionDelay = 2000;
    }
    
    /**
     * Every element of actors is cast to Creature, so the list must hold only Creatures.
     */
    public final boolean hasNearbyOfType(final GameScreen gameScreen, final Class clazz) {
        final SpriteWorld sprites2 = gameScreen.sprites;
        for (int i = 0; i < sprites2.actors.size(); ++i) {
            final Creature creature2;
            // getClass() == clazz requires the exact class, so subclasses do not match. Only
            // another visible instance in attack state 4 counts.
            if ((creature2 = (Creature)sprites2.actors.elementAt(i)).getClass() == clazz && creature2.visible && (Object)this != creature2 && creature2.actionState == 4) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Code 2 resets to idle. 1048576 starts the retreat behaviour and 2097152 resets to idle. The
     * last two also overwrite actionState after the helper has set it, so the final actionState is the code
     * passed in.
     */
    public void onStep(final int value) {
        switch (value) {
        case 2: {
            // Stops any move and turn before idling, so the creature stands still while the idle
            // behaviour applies.
            this.state = 1;
            this.finishMove();
            this.finishTurn();
            this.beginIdle();
            this.applyPendingBehavior();
            return;
        }
        // Unlike the other two codes this one leaves the current move running, so a walkTo already
        // issued continues while the behaviour is queued.
        case 1048576:
            this.state = 1;
            this.beginChase();
            this.applyPendingBehavior();
            this.actionState = 1048576;
            break;
        case 2097152: {
            this.state = 1;
            this.finishMove();
            this.finishTurn();
            this.beginIdle();
            this.applyPendingBehavior();
            this.actionState = 2097152;
            return;
        }
        }
    }
    
    /**
     * Sets an idle pause of 1000 + k*50 with k from 0 to 9, which gives 1000 to 1450 in playTime
     * units. For example, k=4 gives 1200.
     */
    public void beginIdle() {
        this.lastActionTime = GameScreen.instance.playTime;
        this.actionState = 2;
        this.pendingBehaviorIndex = this.idleTarget;
        this.moving = false;
        this.speed = 0.0f;
        this.actionDelay = 1000 + VectorMath.random.nextInt(10) * 50;
        // Copying heading into targetHeading cancels any pending turn.
        this.targetHeading[0] = this.heading[0];
        this.targetHeading[1] = this.heading[1];
        this.targetHeading[2] = this.heading[2];
    }

    /**
     * Same as beginIdle except the delay is 1000 + (k-5)*50, which gives 750 to 1200. For example,
     * k=0 gives 750.
     */
    public void beginWander() {
        this.lastActionTime = GameScreen.instance.playTime;
        this.actionState = 2;
        this.pendingBehaviorIndex = this.idleTarget;
        this.moving = false;
        this.speed = 0.0f;
        this.actionDelay = 1000 + (VectorMath.random.nextInt(10) - 5) * 50;
        this.targetHeading[0] = this.heading[0];
        this.targetHeading[1] = this.heading[1];
        this.targetHeading[2] = this.heading[2];
    }
    
    /**
     * Queues attackTarget, bumps both counters and stops moving. The turnCounter bump lets
     * onAttackTick land one fresh hit.
     */
    public void beginAttack(final GameScreen gameScreen, final Player2 player2) {
        this.pendingBehaviorIndex = this.attackTarget;
        ++this.turnCounter;
        ++this.stepCounter;
        this.resetTiming();
        this.actionState = 4;
    }
    
    public void resetTiming() {
        this.moving = false;
        this.speed = 0.0f;
    }
    
    /**
     * Does exactly what beginAttack does and always reports success.
     */
    public boolean tryAttack(final GameScreen gameScreen, final Player2 player2, final int n, final float n2) {
        this.pendingBehaviorIndex = this.attackTarget;
        ++this.turnCounter;
        ++this.stepCounter;
        this.resetTiming();
        this.actionState = 4;
        return true;
    }
    
    /**
     * The retreat behaviour is queued only if it is not already the running track, so a running
     * track is not restarted.
     */
    public void beginChase() {
        this.actionState = 16;
        if (super.behavior.trackId != this.retreatTarget) {
            this.pendingBehaviorIndex = this.retreatTarget;
        }
    }
    
    /**
     * Same as beginChase but enters state 64, where resetToIdle waits for the turn to finish and
     * runBehavior runs at double speed.
     */
    public final void beginRetreat() {
        this.actionState = 64;
        if (super.behavior.trackId != this.retreatTarget) {
            this.pendingBehaviorIndex = this.retreatTarget;
        }
    }
    
    /**
     * Compares squared XZ distances to avoid a square root. The test is inclusive: with n=10, a
     * squared distance of exactly 100 counts as in range.
     */
    public final boolean isInRange(final SceneNode sceneNode, final float n) {
        final float distanceSquaredXZ = VectorMath.distanceSquaredXZ(sceneNode.position, ((Walker)this).projectedPoint);
        if (distanceSquaredXZ <= n * n) {
            return true;
        }
        return false;
    }
    
    /**
     * Relies on facingDir and offsetDist of every creature having been refreshed against the
     * player this frame, which combineSectors does just before. Those fields then give direction
     * and distance from the player.
     */
    public final void collectNeighbors(final Vector vector, final Vector vector2, final float n) {
        for (int i = 0; i < vector.size(); ++i) {
            final Creature creature;
            float dotXZ;
            if ((creature = (Creature)vector.elementAt(i)) != this && creature.visible
                    && !((dotXZ = VectorMath.dotXZ(creature.facingDir, this.facingDir)) < 0.0f)) {
                // Projects the other creature's distance from the player onto this creature's line
                // from the player.
                creature.projDist = creature.offsetDist * dotXZ;
                final float n2;
                // The other creature must be closer to the player than this one, but by less than
                // n. Example: this at 20, other projected at 15, n=10 gives n2=-5, so it passes.
                if (!((n2 = creature.projDist - this.offsetDist) >= 0.0f) && !(-n2 >= n)) {
                    // lateralVec is the gap between the other creature and that line, measured on
                    // the other creature's own fields.
                    VectorMath.scaleXZ(this.facingDir, creature.projDist, creature.lateralVec);
                    VectorMath.subtractXZ(creature.lateralVec, creature.offsetVec, creature.lateralVec);
                    creature.lateralDist = VectorMath.lengthXZ(creature.lateralVec);
                    if (creature.projDist <= this.offsetDist) {
                        // A creature counts as a blocker when its sideways gap is at most the two
                        // sensor radii plus 3.
                        final float n5 = ((SceneNode)creature).sensor.radius + ((SceneNode)this).sensor.radius + 3.0f;
                        if (creature.lateralDist <= n5) {
                            for (int j = 0; j < vector2.size(); ++j) {
                                vector2.elementAt(j);
                            }
                            ((Walker)this).blockers.addElement(creature);
                        }
                    }
                }
            }
        }
    }

    /**
     * offsetVec points from this creature to the other one. offsetDist is the XZ length, and
     * facingDir is that offset normalised.
     */
    public final void computeRelation(final Creature creature) {
        VectorMath.subtractXZ(((SceneNode)creature).position, ((SceneNode)this).position, this.offsetVec);
        this.offsetDist = VectorMath.normalizeXZInto(this.facingDir, this.offsetVec);
        this.cosAngle = VectorMath.dotXZ(this.facingDir, ((Walker)creature).heading);
        this.sideDot = VectorMath.crossXZ(this.facingDir, ((Walker)creature).heading);
        // twelve 30-degree sectors around the other creature's heading
        if (cosAngle >= 0.965925826) {
            this.sector = 0;
        } else if (cosAngle >= 0.707106781) {
            if (sideDot >= 0.0) {
                this.sector = 11;
            } else {
                this.sector = 1;
            }
        } else if (cosAngle >= 0.258819045) {
            if (sideDot >= 0.0) {
                this.sector = 10;
            } else {
                this.sector = 2;
            }
        } else if (cosAngle >= -0.258819045) {
            if (this.sideDot >= 0.0) {
                this.sector = 9;
            } else {
                this.sector = 3;
            }
        } else if (cosAngle >= -0.707106781) {
            if (this.sideDot >= 0.0) {
                this.sector = 8;
            } else {
                this.sector = 4;
            }
        } else if (cosAngle >= -0.965925826) {
            if (this.sideDot >= 0.0) {
                this.sector = 7;
            } else {
                this.sector = 5;
            }
        } else {
            this.sector = 6;
        }
        // projDist is how far this creature lies along the other creature's heading. lateralDist
        // is its perpendicular distance from that heading line, found with the shared tmpVecA
        // scratch.
        this.projDist = cosAngle * this.offsetDist;
        VectorMath.scaleXZ(((Walker)creature).heading, this.projDist, VectorMath.tmpVecA);
        VectorMath.subtractXZ(VectorMath.tmpVecA, this.offsetVec, VectorMath.tmpVecA);
        this.lateralDist = VectorMath.lengthXZ(VectorMath.tmpVecA);
    }
    
    /**
     * Only the last blocker collected is used. The sign of the cross product between the two
     * directions from the player picks which way round the player to try.
     */
    public final boolean tryFlankAttack(final GameScreen gameScreen, final Player2 player2, final Vector vector, final Vector vector2, final int n, final int n2, final float n3) {
        final Creature creature2 = (Creature)vector2.elementAt(vector2.size() - 1);
        final float n4;
        if ((n4 = VectorMath.crossXZ(this.facingDir, creature2.facingDir)) <= 0.0f) {
            // A sector index times 30 gives the angle at 30 per sector. Each try asks for a region
            // at distance n3 from the player at that angle, then walks there at 0.7.
            if (this.canHitWithin(gameScreen, player2, this.plusDirection(this.sector, 2) * 30, n3, ((Walker)this).goalPoint)) {
                ((Walker)this).walkTo(((Walker)this).goalPoint, 0.7f);
                this.beginChase();
                return true;
            }
            if (this.canHitWithin(gameScreen, player2, this.nextDirection(this.sector) * 30, n3, ((Walker)this).goalPoint)) {
                ((Walker)this).walkTo(((Walker)this).goalPoint, 0.7f);
                this.beginChase();
                return true;
            }
        }
        else {
            if (this.canHitWithin(gameScreen, player2, this.minusDirection(this.sector, 2) * 30, n3, ((Walker)this).goalPoint)) {
                ((Walker)this).walkTo(((Walker)this).goalPoint, 0.7f);
                this.beginChase();
                return true;
            }
            if (this.canHitWithin(gameScreen, player2, this.prevDirection(this.sector) * 30, n3, ((Walker)this).goalPoint)) {
                ((Walker)this).walkTo(((Walker)this).goalPoint, 0.7f);
                this.beginChase();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true at once for a blocker with flag bit 0x20000000000000 or for the player, and the
     * player case also sets event bit 0x8. Otherwise it returns true if any blocker passes the
     * geometric test. The loop keeps testing later blockers after a hit, so their scratch fields
     * are also refreshed.
     */
    public boolean canMove() {
        boolean b = false;
        for (int i = 0; i < ((Walker)this).blockers.size(); ++i) {
            final Creature creature2 = (Creature)((Walker)this).blockers.elementAt(i);
            if ((((SceneNode)creature2).flagBits & 0x20000000000000L) != 0x0L) {
                return true;
            }
            if (creature2 instanceof Player2) {
                final Walker walker = this;
                walker.events |= 0x8;
                return true;
            }
            // n is the distance still left to walk. A blocker only counts if its projection onto
            // the travel direction targetHeading falls inside that stretch and its perpendicular
            // distance is within the summed sensor radii.
            final float n = ((Walker)this).remaining - ((Walker)this).travelled;
            // Measured from projectedPoint back to the blocker. relVec is that direction
            // normalised and vecLen its length.
            VectorMath.subtractXZ(((Walker)this).projectedPoint, ((SceneNode)creature2).position, VectorMath.tmpVecB);
            creature2.vecLen = VectorMath.normalizeXZInto(creature2.relVec, VectorMath.tmpVecB);
            final float dotXZ = VectorMath.dotXZ(creature2.relVec, this.targetHeading);
            creature2.projLen = creature2.vecLen * dotXZ;
            final float n2;
            // Example with n=10 and radii summing to 5: projLen 8 gives n2=-2, which passes.
            // projLen 4 gives -n2=6, which fails. projLen 11 gives n2=1, which also fails.
            boolean b2 = !((n2 = creature2.projLen - n) >= 0.0f) && !(-n2 >= super.sensor.radius + ((SceneNode)creature2).sensor.radius);
            if (b2) {
                final Creature creature = creature2;
                // perpDist is the sideways distance of tmpVecB from the targetHeading line. It
                // must be within the summed radii.
                VectorMath.scaleXZ(this.targetHeading, creature.projLen, VectorMath.tmpVecC);
                VectorMath.subtractXZ(VectorMath.tmpVecC, VectorMath.tmpVecB, VectorMath.tmpVecC);
                creature.perpDist = VectorMath.lengthXZ(VectorMath.tmpVecC);
                b2 = (creature.perpDist <= ((SceneNode)creature).sensor.radius + super.sensor.radius);
            }
            if (b2) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Empty hook for state 2. Subclasses can override it.
     */
    public void onIdleTick(final GameScreen gameScreen, final Player2 player2) {
    }
    
    /**
     * The animation step is doubled while actionState is 64, the realigning state set by beginRetreat
     * and isOutsideRange.
     */
    public final void runBehavior(int n) {
        if (this.actionState == 64) {
            n <<= 1;
        }
        super.runBehavior(n);
    }

    /**
     * behaviorResult 2 ends the attack behaviour and returns to a wander pause.
     */
    public void onAttackTick(final GameScreen gameScreen, final Player2 player2) {
        if (super.behaviorResult == 2) {
            this.beginWander();
            return;
        }
        // Hits only if this turn has not hit yet and canAttackTarget accepts the sector and
        // distance. Stamping visitStamp before onEvent blocks a second hit in the same turn.
        if (((Creature)player2).visitStamp != this.turnCounter && this.canAttackTarget(gameScreen, player2, ((Walker)this).sectorOfNode(player2, this.facingDir), VectorMath.distanceSquaredXZ(((SceneNode)player2).position, ((SceneNode)this).position))) {
            ((Creature)player2).visitStamp = this.turnCounter;
            player2.onEvent(this);
        }
        // Keeps the creature stationary for the whole attack state.
        this.resetTiming();
    }
    
    public boolean canAttackTarget(final GameScreen gameScreen, final Player2 player2, final int n, final float n2) {
        // Rejects any n with bits 5, 6 or 7 set (mask 0xE0). The squared distance n2 is not
        // consulted.
        if ((n & 0xE0) != 0x0) {
            return false;
        }
        if (this.turnCounter == ((Creature)player2).visitStamp) {
            return false;
        }
        return true;
    }
    
    /**
     * When the flee behaviour finishes, the creature wanders. lastActionTime is then set to 100,
     * not to playTime, so the next actionDelay check compares against that early time.
     */
    public void onFleeTick() {
        if (super.behaviorResult == 2) {
            this.beginWander();
            this.lastActionTime = 100L;
        }
    }
    
    /**
     * Empty hook for state 16.
     */
    public void onApproachTick(final GameScreen gameScreen, final Player2 player2) {
    }
    
    /**
     * Refreshes the sectors of this creature and of every creature around the player, then
     * collects blockers. With no blockers and at least n2 from the player, it walks at speed n4 to
     * a region found n along this creature's direction from the player.
     */
    public final boolean attemptAttack(final GameScreen gameScreen, final Player2 player2, final float n, final float n2, final float n3, final float n4) {
        this.sectorBitTo(player2);
        this.combineSectors(gameScreen.sprites.actors, player2);
        this.collectNeighbors(gameScreen.sprites.actors, ((Walker)this).blockers, n3);
        final int size;
        if ((size = ((Walker)this).blockers.size()) == 0) {
            if (this.offsetDist >= n2 && isBlockedAt(gameScreen.sprites, player2, this.facingDir, n, ((Walker)this).goalPoint)) {
                ((Walker)this).walkTo(((Walker)this).goalPoint, n4);
                this.beginChase();
                return true;
            }
        }
        else {
            ((Walker)this).blockers.removeAllElements();
        }
        return false;
    }
    
    /**
     * Ends the chase when Walker reports arrival or event bit 0x8 or 0x10 is set. Otherwise,
     * outside n2 it retries attemptAttack, and inside n2 it turns to follow the player until
     * aligned.
     */
    public final void stepChase(final GameScreen gameScreen, final Player2 player2, final float n, final float n2, final float n3, final float n4) {
        if (!((Walker)this).arrived && (((Walker)this).events & 0x18) == 0x0) {
            if (!this.isInRange(player2, n2)) {
                if (this.attemptAttack(gameScreen, player2, n, n2, n3, n4)) {
                    return;
                }
            }
            else if (!((Walker)this).isAligned()) {
                ((Walker)this).followNode(player2);
            }
        }
        else {
            ((Walker)this).finishMove();
            // A 200 pause with stepCounter reset means the next attack turn needs 1 or 2 more
            // attack starts, picked at random in nextStepCount.
            this.beginWander();
            this.stepCounter = 0;
            this.actionDelay = 200;
            this.nextStepCount = 1 + VectorMath.random.nextInt(2);
        }
    }
    
    /**
     * offsetDist here is each creature's distance from the player as set by sectorBitTo this
     * frame. The test fails for any other visible creature nearer than n plus its own radius.
     */
    private boolean isClearOf(final Vector vector, final float n) {
        for (int i = 0; i < vector.size(); ++i) {
            final Creature creature;
            if ((creature = (Creature)vector.elementAt(i)) != this && creature.visible && creature.offsetDist < n + ((SceneNode)creature).sensor.radius) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * n is the combined sector mask of the other creatures and n2 this creature's sector. n5
     * counts up to three neighbouring sectors on the plusDirection side that are free or clear,
     * and n6 does the same on the minusDirection side.
     */
    private boolean chooseTurnAttack(final GameScreen gameScreen, final Player2 player2, final int n, final int n2, final float n3, final float n4) {
        int n5 = 0;
        // isClearOf does not depend on i, so each loop stops at the first occupied sector only
        // when some creature is too close to the player.
        for (int i = 0; i < 3 && ((1 << this.plusDirection(n2, i + 1) & n) == 0x0 || this.isClearOf(gameScreen.sprites.actors, n3 + 2.0f)); ++i, ++n5) {}
        int n6 = 0;
        for (int j = 0; j < 3 && ((1 << this.minusDirection(n2, j + 1) & n) == 0x0 || this.isClearOf(gameScreen.sprites.actors, n3 + 2.0f)); ++j, ++n6) {}
        // With no free side, it steps toward the player along its own line instead. Example:
        // offsetDist 20, n3 10 and random 0.5 give 20 + (10+1)/2 = 25.5. It returns true whether
        // or not a region was found.
        if (n6 + n5 == 0) {
            if (isBlockedAt(gameScreen.sprites, player2, this.facingDir, this.offsetDist + (n3 + VectorMath.random.nextFloat() * 2.0f) / 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
            }
            return true;
        }
        // The side with more free sectors is tried first at distance n3 to n3+2 from the player.
        // On a tie a coin flip picks the order of the two tries.
        if (n6 > n5) {
            if (this.canHitWithin(gameScreen, player2, this.prevDirection(n2) * 30.0f, n3 + VectorMath.random.nextFloat() * 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
                return true;
            }
        }
        else if (n5 > n6) {
            if (this.canHitWithin(gameScreen, player2, this.nextDirection(n2) * 30.0f, n3 + VectorMath.random.nextFloat() * 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
                return true;
            }
        }
        else if (VectorMath.random.nextInt(2) == 0) {
            if (this.canHitWithin(gameScreen, player2, this.nextDirection(n2) * 30.0f, n3 + VectorMath.random.nextFloat() * 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
                return true;
            }
            if (this.canHitWithin(gameScreen, player2, this.prevDirection(n2) * 30.0f, n3 + VectorMath.random.nextFloat() * 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
                return true;
            }
        }
        else {
            if (this.canHitWithin(gameScreen, player2, this.prevDirection(n2) * 30.0f, n3 + VectorMath.random.nextFloat() * 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
                return true;
            }
            if (this.canHitWithin(gameScreen, player2, this.nextDirection(n2) * 30.0f, n3 + VectorMath.random.nextFloat() * 2.0f, ((Walker)this).goalPoint)) {
                ((Walker)this).steerTo(((Walker)this).goalPoint, 0.5f);
                ((Walker)this).followNode(player2);
                this.beginChase();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Incrementing the player's frameCounter invalidates its sector cache, so the next call
     * recomputes the player's sector relative to this creature and not to the last caller.
     */
    public final void considerAttack(final GameScreen gameScreen, final Player2 player2, final float n, final float n2, final float n3, final float n4) {
        ((Creature)player2).frameCounter++;
        // A player sector of 0, 1 or 11 (mask 0x803) means the player lies within about 45 degrees
        // of this creature's heading.
        final int sectorBitTo = ((Creature)player2).sectorBitTo(this);
        this.sectorBitTo(player2);
        final int combineSectors = this.combineSectors(gameScreen.sprites.actors, player2);
        this.collectNeighbors(gameScreen.sprites.actors, ((Walker)this).blockers, n3);
        final int size;
        if ((size = ((Walker)this).blockers.size()) == 0) {
            // Far away (at least n2), it moves to a region at distance n on its own side of the
            // player, walking at speed n4.
            if (this.offsetDist >= n2) {
                if (isBlockedAt(gameScreen.sprites, player2, this.facingDir, n, ((Walker)this).goalPoint)) {
                    ((Walker)this).walkTo(((Walker)this).goalPoint, n4);
                    this.beginChase();
                    return;
                }
            }
            else {
                boolean b = (sectorBitTo & 0x803) != 0x0;
                // Attacks only when facing the player and the idle or wander delay has passed
                // since lastActionTime.
                boolean b2 = gameScreen.playTime - this.lastActionTime >= this.actionDelay;
                if (b && b2) {
                    // After enough attack starts it tries a turning move round the player.
                    // Otherwise it begins an ordinary attack and still turns to follow below.
                    if (this.canAttackFlag && this.stepCounter >= this.nextStepCount) {
                        if (this.chooseTurnAttack(gameScreen, player2, combineSectors, this.sector, n, 2.0f)) {
                            return;
                        }   
                    }
                    else {
                        this.beginAttack(gameScreen, player2);
                    }
                }
                ((Walker)this).followNode(player2);
            }
        }
        else {
            // With blockers present it tries to flank round the last one, and follows the player
            // if that fails.
            if (!this.tryFlankAttack(gameScreen, player2, gameScreen.sprites.actors, ((Walker)this).blockers, combineSectors, ((Creature)this).sector, n)) {
                ((Walker)this).followNode(player2);
            }
            ((Walker)this).blockers.removeAllElements();
        }
    }

    /**
     * Same flow as considerAttack except that the approach walk uses a fixed speed of 0.5.
     */
    public void scanAttack(final GameScreen gameScreen, final Player2 player2, final float n, final float n2, final float n3) {
        ++player2.frameCounter;
        int sectorBitTo = player2.sectorBitTo(this);
        this.sectorBitTo(player2);
        final int combineSectors = this.combineSectors(gameScreen.sprites.actors, player2);
        this.collectNeighbors(gameScreen.sprites.actors, ((Walker)this).blockers, n3);
        final int size;
        if ((size = ((Walker)this).blockers.size()) == 0) {
            if (this.offsetDist >= n2) {
                if (isBlockedAt(gameScreen.sprites, player2, this.facingDir, n, ((Walker)this).goalPoint)) {
                    ((Walker)this).walkTo(((Walker)this).goalPoint, 0.5f);
                    this.beginChase();
                    return;
                }
            }
            else {
                final boolean b = (sectorBitTo & 0x803) != 0x0;
                final boolean b2 = gameScreen.playTime - this.lastActionTime >= this.actionDelay;
                if (b && b2) {
                    if (this.canAttackFlag && this.stepCounter >= this.nextStepCount) {
                        if (this.chooseTurnAttack(gameScreen, player2, combineSectors, this.sector, n, 2.0f)) {
                            return;
                        }
                    }
                    else {
                        this.beginAttack(gameScreen, player2);
                    }
                }
                ((Walker)this).followNode(player2);
            }
        }
        else {
            if (!this.tryFlankAttack(gameScreen, player2, gameScreen.sprites.actors, ((Walker)this).blockers, combineSectors, this.sector, n)) {
                ((Walker)this).followNode(player2);
            }
            ((Walker)this).blockers.removeAllElements();
        }
    }

    /**
     * Besides building the mask, this refreshes each visible creature's offsetDist, facingDir and
     * sector relative to avoid for this frame. Example: others in sectors 0 and 3 give 0x9.
     */
    public final int combineSectors(Vector items, Player2 avoid) {
        int mask = 0;
        for(int i = 0; i < items.size(); ++i) {
            Creature c;
            if((c = (Creature)(Creature)items.elementAt(i)) != (Object)this && c.visible) {
                int partialSector = c.sectorBitTo(avoid);
                mask |= partialSector;
            }
        }
        return mask;
    }

    /**
     * Cached per frameCounter value. A second call in the same frame returns the old sector even
     * for a different creature, so within a frame callers must pass the same target or bump
     * frameCounter first.
     */
    public final int sectorBitTo(final Creature creature) {
        if(this.cachedFrame == this.frameCounter) {
            return 1 << this.sector;
        }
        this.cachedFrame = this.frameCounter;
        // Offset runs from the given creature to this one, the reverse of computeRelation. Y is
        // zeroed so only the ground plane matters.
        this.offsetVec[0] = ((SceneNode)this).position[0] - ((SceneNode)creature).position[0];
        this.offsetVec[2] = ((SceneNode)this).position[2] - ((SceneNode)creature).position[2];
        this.offsetVec[1] = 0.0f;
        this.offsetDist = VectorMath.normalizeXZInto(this.facingDir, this.offsetVec);
        this.cosAngle = VectorMath.dotXZ(this.facingDir, ((Walker)creature).heading);
        this.sideDot = VectorMath.crossXZ(this.facingDir, ((Walker)creature).heading);
        // The thresholds are the cosines of 15, 45 and 75 degrees. Example: cosAngle 0.8 with
        // sideDot -0.3 gives sector 1 and returns 2. Directly behind gives sector 6 and returns
        // 64.
        if(this.cosAngle >= 0.965925826) {
            this.sector = 0;
        }
        else if(this.cosAngle >= 0.707106781) {
            if(this.sideDot >= 0.0f) {
                this.sector = 11;
            }
            else {
                this.sector = 1;
            }
        }
        else if(this.cosAngle >= 0.258819045) {
            if(this.sideDot >= 0.0f) {
                this.sector = 10;
            }
            else {
                this.sector = 2;
            }
        }
        else if(this.cosAngle >= -0.258819045) {
            if(this.sideDot >= 0.0f) {
                this.sector = 9;
            }
            else {
                this.sector = 3;
            }
        }
        else if(this.cosAngle >= -0.707106781) {
            if(this.sideDot >= 0.0f) {
                this.sector = 8;
            }
            else {
                this.sector = 4;
            }
        }
        else if(this.cosAngle >= -0.965925826) {
            if(this.sideDot >= 0.0f) {
                this.sector = 7;
            }
            else {
                this.sector = 5;
            }
        }
        else {
            this.sector = 6;
        }
        return 1 << this.sector;
    }
    
    
    /**
     * onFleeTick moves on to a wander once the flee behaviour reports result 2.
     */
    public void beginFlee(final Player2 player2) {
        this.actionState = 8;
        this.pendingBehaviorIndex = this.fleeTarget;
    }
    
    /**
     * In state 64 this waits until no turn is running or the turn has finished, then drops to a
     * still idle state without picking a new pause.
     */
    public void resetToIdle(final GameScreen gameScreen, final Player2 player2) {
        if (!((Walker)this).turning || ((Walker)this).turnFinished) {
            this.actionState = 2;
            this.moving = false;
            this.speed = 0.0f;
            this.targetHeading[0] = this.heading[0];
            this.targetHeading[1] = this.heading[1];
            this.targetHeading[2] = this.heading[2];
        }
    }

    /**
     * onRecoverTick deactivates the creature once the hide behaviour reports result 2.
     */
    public final void beginHide() {
        this.actionState = 32;
        this.pendingBehaviorIndex = this.hideTarget;
        this.moving = false;
        this.speed = 0.0f;
    }

    public void onRecoverTick() {
        if (super.behaviorResult == 2) {
            // beginIdle runs before deactivate, and deactivate then zeroes actionState.
            this.beginIdle();
            this.deactivate();
        }
    }
    
    /**
     * actionState values are bit flags used as exclusive states. The 1048576 state ends a move when
     * Walker reports arrival and changes to 2097152 through onStep. frameCounter advances every
     * frame, and that is what expires the sectorBitTo cache.
     */
    public void onPrepare() {
        final GameScreen instance;
        final Player2 player2 = (Player2)(instance = GameScreen.instance).world;
        switch (this.actionState) {
        case 1: {
            this.updateTextures();
            break;
        }
        case 2: {
            this.onIdleTick(instance, player2);
            break;
        }
        case 4: {
            this.onAttackTick(instance, player2);
            break;
        }
        case 8: {
            this.onFleeTick();
            break;
        }
        case 16: {
            this.onApproachTick(instance, player2);
            break;
        }
        case 32: {
            this.onRecoverTick();
            break;
        }
        case 64: {
            this.resetToIdle(instance, player2);
            break;
        }
        case 256: {
            this.onRetreatTick(instance, player2);
            break;
        }
        case 1048576: {
            // onStep(2097152) already calls finishMove. The extra call after it repeats the stop.
            if (((Walker)this).arrived) {
                this.onStep(2097152);
                ((Walker)this).finishMove();
                break;
            }
			break;
        }
        }
        // Incremented after dispatch, so the sector caches filled during this tick miss on the
        // next one.
        ++this.frameCounter;
    }
    
    public void onRetreatTick(final GameScreen gameScreen, final Player2 player2) {
    }
    
	private static boolean canHitWithin(GameScreen gamescreen, Player2 player2, float f, float f1, float af[])
    {
        // The goal point is the player's heading rotated by f about the up axis, scaled to f1 and
        // offset from the player's position. The result is left in af for walkTo.
        VectorMath.rotateAroundPoint(af, ((Walker)player2).heading, Walker.UP_AXIS, f);
        VectorMath.scale(af, f1, af);
        VectorMath.addXZ(af, ((SceneNode)player2).position, af);
        // Returns true when findRegionAt finds a region at that point, and false when there is
        // none.
        if(gamescreen.sprites.findRegionAt(af[0], af[1], af[2]) != null)
            return true;
        return false;
    }

    public static boolean isBlockedAt(SpriteWorld spriteworld, Creature creature, float af[], float f, float af1[])
    {
        // The point is the creature's position plus af scaled by f, written into af1. The method
        // returns true only when a region exists there.
        VectorMath.scale(af, f, af1);
        VectorMath.addXZ(af1, ((SceneNode)creature).position, af1);
        if(spriteworld.findRegionAt(af1[0], af1[1], af1[2]) != null)
            return true;
        return false;
    }

    /**
     * Adds the weapon table's capacity for the spawner level to the owner's score, using index 0
     * when there is no spawner.
     */
    public void applyPickup(final Player2 player2) {
        final WeaponTable weapons2;
        (weapons2 = player2.weapons).owner.stats.addScore(weapons2.capacities[((SceneNode)this).spawner != null ? ((SceneNode)this).spawner.level : 0]);
    }

    /**
     * strikePoint is written here and must be allocated before the first call, since the constructor
     * does not allocate it.
     */
    public final boolean hasLineOfSight(final Node node, final float n, final Creature creature) {
        ((SceneNode)this).computeTransformTo(node, SceneNode.compositeScratch);
        // Takes this node's origin expressed in node's coordinate space and tests it against
        // creature's reach.
        SceneNode.transformOrigin(SceneNode.compositeScratch, this.strikePoint);
        return this.isInsideRadius(this.strikePoint, creature);
    }
    
    /**
     * Strict test against (creature.sensor.range + sightRange) squared. Example: range 10 and
     * sightRange 5 give 225, so a squared distance of 200 passes and 225 does not.
     */
    public final boolean isInsideRadius(final float[] array, final Creature creature) {
        final float distanceSquaredXZ = VectorMath.distanceSquaredXZ(array, ((SceneNode)creature).position);
        this.rangeSq = ((SceneNode)creature).sensor.range + this.sightRange;
        this.rangeSq *= this.rangeSq;
        if (distanceSquaredXZ < this.rangeSq) {
            return true;
        }
        return false;
    }
    
    /**
     * Same as isInsideRadius but with a caller-supplied margin n in place of sightRange.
     */
    public boolean isWithin(final Creature creature, final float[] array, final float n) {
        final float distanceSquaredXZ = VectorMath.distanceSquaredXZ(array, ((SceneNode)creature).position);
        this.rangeSq = ((SceneNode)creature).sensor.range + n;
        this.rangeSq *= this.rangeSq;
        if (distanceSquaredXZ < this.rangeSq) {
            return true;
        }
        return false;
    }
    
    /**
     * activate shows boss health only when a subclass returns true here.
     */
    public boolean shouldNotify() {
        return false;
    }
    
    /**
     * The hit sound plays only after the application has started. Motion and turning stop before
     * damage is applied.
     */
    public void resolveHit(final Player2 player2) {
        if (MainMidlet.instance.started) {
            MenuState.instance.hitSound.resume();
        }
        this.finishMove();
        this.finishTurn();
        // Damage uses the player's coins and lives against this creature's bombs.
        this.stats.applyDamage(player2.stats.coins, player2.stats.lives, this.stats.bombs);
        // At zero or below it scores the pickup, bursts particles 10 units above the creature in
        // its prototype colour and hides. Otherwise it flees.
        if (this.stats.health <= 0) {
            this.applyPickup(player2);
            ParticleSystem.defaultColor = ((SceneNode)this).prototype.color;
            GameScreen.instance.sprites.renderer.burst(((SceneNode)this).position[0], ((SceneNode)this).position[1] + 10.0f, ((SceneNode)this).position[2]);
            this.beginHide();
        }
        else {
            this.beginFlee(player2);
        }
    }
    
    /**
     * Spawn state 1 handler. Both sprites advance every tick, and the non-short-circuit & still
     * evaluates both flags.
     */
    public void updateTextures() {
        leftSprite.advance();
        rightSprite.advance();
        if(!leftSprite.playing & !rightSprite.playing) {
            beginWander();
            // Sets the same three flag bits that activate sets without a spawner and that
            // clearRenderFlags clears.
            super.flagBits |= 8L;
            super.flagBits |= 2L;
            super.flagBits |= 0x10000000L;
            if(eventListener != null)
                ((script.runtime.core.api.Interpreter)MainMidlet.console).call(eventListener, this);
        }
    }

    /**
     * homePos must be allocated before activation, since the constructor only allocates originPos
     * and the other scratch vectors. With no spawner, only the flags are set and no spawn animation
     * plays. With a spawner, state 1 runs updateTextures until the sprites finish.
     */
    public void activate() {
        // super.activate runs first so position is current before it is copied into originPos and
        // homePos.
        super.activate();
        this.visitStamp = 0;
        // visitStamp and turnCounter start unequal (0 and 1).
        this.turnCounter = 1;
        this.actionDelay = 2000;
        this.stepCounter = 0;
        this.originPos[0] = ((SceneNode)this).position[0];
        final float[] originPos = this.originPos;
        final int n = 1;
        originPos[1] = ((SceneNode)this).position[n];
        this.originPos[2] = ((SceneNode)this).position[2];
        this.homePos[0] = ((SceneNode)this).position[0];
        this.homePos[1] = ((SceneNode)this).position[1];
        this.homePos[2] = ((SceneNode)this).position[2];
        // onStep(2) puts the creature into idle. With a spawner, actionState is then overwritten
        // with 1 so the spawn sprites play first.
        this.onStep(2);
        if (((SceneNode)this).spawner == null) {
            super.flagBits |= 8L;
            super.flagBits |= 2L;
            super.flagBits |= 0x10000000L;
        }
        else {
            this.actionState = 1;
            rightSprite.play();
            leftSprite.play();
            ((Node)leftSprite.mesh).setRenderingEnable(true);
            ((Node)rightSprite.mesh).setRenderingEnable(true);
            // Both spawn sprites are moved to the creature, 7.5 above it, and tinted with its
            // prototype colour when one exists.
            leftSprite.setBasePosition(((SceneNode)this).position[0], ((SceneNode)this).position[n] + 7.5f, ((SceneNode)this).position[2]);
            rightSprite.setBasePosition(((SceneNode)this).position[0], ((SceneNode)this).position[n] + 7.5f, ((SceneNode)this).position[2]);
            if (((SceneNode)this).prototype != null) {
                leftSprite.setColor(((SceneNode)this).prototype.color);
                rightSprite.setColor(((SceneNode)this).prototype.color);
            }
        }
        // Flag bit 2 ends up set on both paths.
        super.flagBits |= 2L;
        // The spawner level selects the row in the stat tables. Indices must be 0 to 4, because
        // powerTable and healthTable have five entries.
        this.applyLevelStats();
        if (((Creature)this).shouldNotify() && MenuState.instance != null) {
            MenuState.instance.mode = 1;
            MenuState.instance.updateBossHealth(this.stats.health, this);
        }
    }
    
    /**
     * Clears exactly the three flag bits set by activate and updateTextures.
     */
    public final void clearRenderFlags() {
        super.flagBits &= ~8L;
        super.flagBits &= ~2L;
        super.flagBits &= ~0x10000000L;
    }
    
    /**
     * actionState is zeroed first, so onPrepare matches no case after deactivation.
     */
    public void deactivate() {
        this.actionState = 0;
        super.deactivate();
        this.clearRenderFlags();
    }
    
    /**
     * The index is the spawner level, or 0 without one. Example: level 2 gives coins 130, bombs 0
     * and health 750.
     */
    public void applyLevelStats() {
        final int index;
        this.stats.coins = Creature.powerTable[index = ((SceneNode)this).spawner != null ? ((SceneNode)this).spawner.level : 0];
        this.stats.bombs = Creature.shieldTable[index];
        this.stats.health = Creature.healthTable[index];
        ((Walker)this).stopAndFace((byte) 4);
        ((Walker)this).snapToNode(GameScreen.instance.world);
    }
    
    /**
     * Static, once-per-frame step for the shared wall and floor sprites. The floor copies the
     * viewport's four orientation values each step so it keeps the same orientation as the
     * viewport.
     */
    public static void updateBillboards() {
        if (Creature.wallTexture.playing) {
            Creature.wallTexture.advance();
        }
        if (Creature.floorTexture.playing) {
            Creature.floorTexture.advance();
            ((Transformable)floorTexture.mesh).setOrientation(((Swivel)GameScreen.instance.world.viewport).orientation[0], ((Swivel)GameScreen.instance.world.viewport).orientation[1], ((Swivel)GameScreen.instance.world.viewport).orientation[2], ((Swivel)GameScreen.instance.world.viewport).orientation[3]);
        }
    }
    
    public void render(final Renderer renderer) {
        super.render(renderer);
	// The shared defaultNode group is drawn only while state is 2.
	if(this.state == 2) {
            renderer.renderScene(defaultNode, rootTransform);
            ((Group)defaultNode).getChildCount();
        }
    	// The shared transform is reset before each use, because every creature reuses it.
    	particleTransform.setIdentity();
        // Sets the shared particle mesh scale to 3.5, 2, 3.5 before each draw, replacing whatever
        // scale it had before.
        computeTargetPoint();
        particleTransform.postTranslate(((SceneNode)this).position[0], ((SceneNode)this).position[1], ((SceneNode)this).position[2]);
    	renderer.renderScene(Creature.particleRoot, particleTransform);
    }
    
    /**
     * When heading is within ±n of the array direction, nothing happens. Otherwise the creature
     * aligns and enters state 64, where the animation runs at double speed.
     */
    public final boolean isOutsideRange(final float[] array, final float n) {
        final float angleBetween = this.angleBetween(((Walker)this).heading, array);
        // Strict bounds: with n=10, an angle of 9.9 returns false, while exactly 10 aligns the
        // creature and enters state 64.
        if (-n < angleBetween && angleBetween < n) {
            return false;
        }
        ((Walker)this).alignTo(array, n);
        this.actionState = 64;
        return true;
    }
    
    public void resetCamera() {
        super.resetCamera();
    }
    
    public void computeTargetPoint() {
        ((Transformable)Creature.particleMesh).setScale(3.5f, 2.0f, 3.5f);
    }
    
    /**
     * Stops all four shared sprites. The null checks cover a call made before any constructor has
     * built them.
     */
    public final void onStart() {
        if (Creature.wallTexture != null) {
            Creature.wallTexture.stop();
        }
        if (Creature.leftSprite != null) {
            Creature.leftSprite.stop();
        }
        if (Creature.rightSprite != null) {
            Creature.rightSprite.stop();
        }
        if (Creature.floorTexture != null) {
            Creature.floorTexture.stop();
        }
    }
    
    /**
     * Does nothing until the first constructor has built defaultNode. It resets the renderer's
     * effect system and emitter when they exist.
     */
    public final void restoreScene() {
        if (Creature.defaultNode != null) {
            this.onStart();
            if (GameScreen.instance.sprites.renderer != null) {
                final EffectController renderer;
                if ((renderer = GameScreen.instance.sprites.renderer).system != null) {
                    renderer.system.reset();
                }
                if (renderer.emitter != null) {
                    renderer.emitter.reset();
                }
            }
            // Removing from the last index down keeps the remaining indices valid while children
            // are removed.
            for (int i = ((Group)Creature.defaultNode).getChildCount() - 1; i >= 0; --i) {
                final Node child = ((Group)Creature.defaultNode).getChild(i);
                ((Group)Creature.defaultNode).removeChild(child);
            }
            ((Group)Creature.defaultNode).addChild(floorTexture.mesh);
            ((Group)Creature.defaultNode).addChild(leftSprite.mesh);
            ((Group)Creature.defaultNode).addChild(rightSprite.mesh);
            ((Group)Creature.defaultNode).addChild(wallTexture.mesh);
        }
    }
    
    /**
     * Clears walker state, returns to idle through onStep(2) and rebuilds the shared sprite group.
     */
    public void restart() {
        ((Walker)this).clearState();
        this.onStep(2);
        this.restoreScene();
    }
    
    /**
     * Code 11 stores a script callback, and the object must be a ScriptFunction because it is
     * cast. Every other code goes to the superclass.
     */
    public final void setListener(final int n, final Object o) {
        switch (n) {
        case 11: {
            this.eventListener = (script.runtime.core.api.ScriptFunction)o;
            return;
        }
        default:
            super.setListener(n, o);
        }
    }
}
