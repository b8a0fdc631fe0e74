/*
 * Drives the player character. It builds two copies of the selected weapon and two trail effects
 * on the model, and turns remapped key input into walking, a three-stage attack combo and hurt
 * reactions. It also stores stats and weapon levels in a record store. Each frame, applyKeyMask
 * dispatches on actionState and on the running behavior's trackId, queues the next behavior
 * through pendingBehaviorIndex, and steers through speed and moving. onUpdate must run before the
 * idle, combo and hurt paths, because it creates the trails those paths clear and the groups that
 * rebuildPieces fills. Strikes go through checkContact, which uses turnCounter as a swing id;
 * saved fields are written and read in one fixed order.
 */
package com.gardelin.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

import com.gardelin.app.MainMidlet;
import com.gardelin.asset.AssetLoader;
import com.gardelin.collision.Collider;
import com.gardelin.config.EffectController;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.Level;
import com.gardelin.scene.TreeNode;
import com.gardelin.math.VectorMath;
import com.gardelin.scene2.Renderer;
import com.gardelin.engine.Component;
import com.gardelin.engine.Engine;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.SpriteWorld;
import com.gardelin.engine.Viewport;
import com.gardelin.engine.Walker;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;
import com.gardelin.game.menu.MenuState;

public final class Player2 extends Creature {
    /**
     * Set by the constructor, so it refers to the most recently built player; checkContact passes
     * it to other creatures as the one doing the hitting.
     */
    public static Player2 instance;

    public WeaponTable weapons;
    private Component pieceA;
    private Component pieceB;
    private TrailEffect trackA;
    private TrailEffect trackB;
    /**
     * Set when action is pressed during an attack stage; when that stage's behavior ends, it
     * decides whether the combo moves on to the next stage or falls back to recovery.
     */
    private boolean pendingHit;
    /**
     * Scratch transform reused every frame to capture a weapon group's world transform for the
     * trail effects, so no transform is allocated per call.
     */
    private Transform tmpTransform;
    /**
     * Point handed to the effect controller each step: the player position raised by 10 on the y
     * axis.
     */
    private float[] offset;
    /**
     * Hurt sub-phase for updateHurt: 0 while the reaction plays, 1 once a follow-up behavior is
     * queued; onEvent(Creature) resets it to 0 on every hit.
     */
    private byte phase;
    /**
     * Set to 10 when the second combo stage ends with hitFlag raised and a press pending; while it
     * is 10, checkContact marks later hits with stats.lives = 2. beginIdle, beginHit, beginWalk
     * and a level start reset it to 0.
     */
    private int phaseTimer;
    /**
     * When true, pressing action during the first combo stage queues the second stage;
     * refreshState sets it from the start tile and from weapon 6's cooldown.
     */
    private boolean bonusReady;
    public boolean levelDone;
    private SoundPlayer hitSoundA;
    private SoundPlayer hitSoundB;
    /**
     * Raised when a stage's strike window connects; the next stage reads and clears it to set the
     * hit kind in stats.lives.
     */
    private boolean hitFlag;
    /**
     * Set by onRetry and onContinue; onEvent(Creature) counts hits taken while it holds and clears
     * it on the fourth.
     */
    private boolean flashing;
    private byte flashFrames;
    /**
     * Counts action presses during the first combo stage since resetState; only the first press
     * made without the bonus can pulse the HUD.
     */
    private int contactCount;
    /**
     * Index into weapons.items for the weapon shown on both pieces; it also picks which entry
     * applyScaleLevel rewrites.
     */
    public byte selectedIndex;
    /**
     * Scale for weapon levels 0 through 5; a level outside that range makes applyScaleLevel throw
     * ArrayIndexOutOfBoundsException.
     */
    private static float[] scaleSteps = {1.0F, 1.1F, 1.2F, 1.3F, 1.4F, 1.5F};
    public boolean isMiniGame;
    /**
     * Entry direction for the current level, one of 0, 1, 2, 4 or 8 after onEvent(Level) remaps
     * it; 0 means no matching tile was found.
     */
    private int moveDirection;
    private int team, targetId, ownerId, facingSign, linkedId;

    /**
     * hitCount and deathCount hold the ids that onUpdate passes to find for the two weapon groups,
     * so they must be set before that call.
     */
    public Player2() {
        this.pendingHit = false;
        this.phase = 0;
        instance = this;
        this.nodeName = "mars";
        this.team = 0;
        this.targetId = -1;
        this.ownerId = -1;
        this.facingSign = 1;
        this.linkedId = -1;
        this.state = 2;
        this.offset = new float[3];
        this.hitCount = 2096183808;
        this.deathCount = 1983521280;
        this.strikePoint = new float[4];
        this.version = 20085018;
        this.tmpTransform = new Transform();
        this.visible = true;
        this.team = 0;
        // setupViewport runs here only when the superclass has already created a viewport.
        if (this.viewport != null) {
            setupViewport();
        }
        this.bonusReady = false;
        this.actionState = 2;
        this.flagBits |= 0x4022001800002L;
    }

    /**
     * Rescales the shared particle mesh to 3.5, 2 and 3.5 on x, y and z; no point is computed
     * here.
     */
    public final void computeTargetPoint() {
        ((Transformable) Creature.particleMesh).setScale(3.5F, 2.0F, 3.5F);
    }

    public final void postLoad() {
        this.flagBits |= 0x14000000L;
    }

    /**
     * The effect controller is created once and shared through GameScreen's sprite world;
     * stepBehavior and render both use it without a null check, so they depend on this step having
     * run.
     */
    public final void onUpdate(GameScreen screen) {
        this.flagBits |= 0x4002001800022L;
        if (GameScreen.instance.sprites.renderer == null) {
            GameScreen.instance.sprites.renderer = new EffectController(2, 2, GameScreen.instance.world.viewport);
        }

        // Scales the player to 1.2 on every axis before the trails are attached.
        this.setScale(1.2F, 1.2F, 1.2F);
        this.trackB = new TrailEffect();
        this.trackA = new TrailEffect();
        // Trail A's local endpoints are tilted 48 degrees about x to follow piece A. Trail B gets
        // the same three rotations, about z, then y, then x, that rebuildPieces applies to piece
        // B's mesh, so its endpoints line up with that weapon copy.
        Transform transform;
        (transform = new Transform()).postRotate(48.0F, 1.0F, 0.0F, 0.0F);
        transform.transform(this.trackA.startLocal);
        transform.transform(this.trackA.endLocal);
        // Without the reset, trail B's transform would still include the 48-degree rotation used
        // for trail A.
        transform.setIdentity();
        transform.postRotate(263.054F, 0.0F, 0.0F, 1.0F);
        transform.postRotate(-6.687F, 0.0F, 1.0F, 0.0F);
        transform.postRotate(-178.894F, 1.0F, 0.0F, 0.0F);
        transform.transform(this.trackB.startLocal);
        transform.transform(this.trackB.endLocal);
        // rebuildPieces attaches pieces only when both groups are found; if either lookup returns
        // null, the pieces stay null and applyScaleLevel does nothing.
        this.particleGroup = (Group) this.find(this.hitCount);
        this.billboardGroup = (Group) this.find(this.deathCount);
        this.attachNode(this.trackB.group);
        this.attachNode(this.trackA.group);
        // Starting loadout, the same one newGame sets: weapon 1 at level 1, score 200, stage 1,
        // speed level 0, full health and energy.
        this.weapons = new WeaponTable(this);
        this.weapons.items[1].setLevel(1);
        this.stats.score = 200;
        this.stats.stage = 1;
        this.stats.speedLevel = 0;
        this.stats.resetHealth();
        this.stats.resetEnergy();
        this.selectedIndex = (byte) 1;
        // refreshState also builds the weapon pieces, so it has to come after the groups and the
        // weapon table exist.
        this.refreshState();
        if (MenuState.instance != null) {
            MenuState.instance.setHealth(this.stats.health);
            MenuState.instance.setEnergy(this.stats.energy);
        }

        this.sightRange = 10.0F;
        // isMiniGame is false only when the launch config name is "mgame"; when it is true, the
        // idle state hands over to actionState 256 instead of reading input.
        if (((Engine) GameScreen.instance).launchConfig.getString("name").equals("mgame")) {
            this.isMiniGame = false;
        } else {
            this.isMiniGame = true;
        }
    }

    /**
     * Loads both hit sounds through play; onEvent(Creature) later resumes A when a hurt reaction
     * starts and B when the player dies.
     */
    public final void loadSounds() {
        this.hitSoundA = new SoundPlayer();
        this.hitSoundB = new SoundPlayer();
        this.hitSoundA.play("/audio/mhit1.wav", false, 1);
        this.hitSoundB.play("/audio/mhit2.wav", false, 1);
    }

    /**
     * Drops both sound references; onEvent(Creature) checks them for null, so no hit sounds play
     * after this.
     */
    public final void releaseSounds() {
        if (this.hitSoundA != null) {
            this.hitSoundA = null;
        }

        if (this.hitSoundB != null) {
            this.hitSoundB = null;
        }

    }

    /**
     * Reads WeaponTable.instance and the current level's start tile without null checks, so both
     * must exist before this is called.
     */
    private void refreshState() {
        if (MenuState.instance != null) {
            MenuState.instance.setHealth(this.stats.health);
            MenuState.instance.setEnergy(this.stats.energy);
        }

        // A start tile whose name hashes to 3613 always enables the bonus combo; elsewhere the
        // bonus depends on weapon 6 having a positive cooldown.
        if (GameScreen.instance.currentLevel.startTile.name.hashCode() == 3613) {
            this.bonusReady = true;
        } else if (WeaponTable.instance.items[6].cooldown > 0) {
            this.bonusReady = true;
        } else {
            this.bonusReady = false;
        }

        this.rebuildPieces();
    }

    /**
     * Replaces both weapon copies with fresh loads of the selected weapon's model, so a weapon
     * change shows only after selectedIndex is updated and this is called.
     */
    public final void rebuildPieces() {
        if (this.particleGroup != null && this.billboardGroup != null) {
            // The old pieces are detached first so each group never holds two weapon copies.
            if (this.pieceA != null) {
                this.particleGroup.removeChild(this.pieceA);
                this.pieceA = null;
            }

            if (this.pieceB != null) {
                this.billboardGroup.removeChild(this.pieceB);
                this.pieceB = null;
            }

            this.pieceA = (Component) SceneNode.loadNode(GameScreen.instance, this.weapons.items[this.selectedIndex].model);
            this.pieceB = (Component) SceneNode.loadNode(GameScreen.instance, this.weapons.items[this.selectedIndex].model);
            // Each loaded node's first child is placed by hand: piece A is shifted and turned
            // about 88 degrees around z, and piece B gets the same z, y, x rotation chain that
            // onUpdate gives trail B.
            Transformable child;
            (child = ((Group) this.pieceA).getChild(0)).setTranslation(-0.177F, -0.926F, 0.0F);
            child.setOrientation(88.463F, 0.0F, 0.0F, 1.0F);
            (child = ((Group) this.pieceB).getChild(0)).setTranslation(0.089F, 0.92F, -0.038F);
            child.setOrientation(0.0F, 1.0F, 0.0F, 0.0F);
            child.postRotate(263.054F, 0.0F, 0.0F, 1.0F);
            child.postRotate(-6.687F, 0.0F, 1.0F, 0.0F);
            child.postRotate(-178.894F, 1.0F, 0.0F, 0.0F);
            // Culling mode 162 is PolygonMode.CULL_NONE in M3G, so both faces of each weapon mesh
            // are drawn; one PolygonMode object is set on both appearances.
            PolygonMode mode;
            (mode = new PolygonMode()).setCulling(162);
            ((Mesh) ((Group) this.pieceA).getChild(0)).getAppearance(0).setPolygonMode(mode);
            ((Mesh) ((Group) this.pieceB).getChild(0)).getAppearance(0).setPolygonMode(mode);
            this.particleGroup.addChild(this.pieceA);
            this.billboardGroup.addChild(this.pieceB);
            // Reapplying the stored level refreshes damage, range and scale for the newly loaded
            // pieces.
            this.applyScaleLevel(this.weapons.items[this.selectedIndex].level);
        }
    }

    /**
     * Does nothing until rebuildPieces has created both pieces, so a level passed in before then
     * is not stored either.
     */
    public final void applyScaleLevel(int level) {
        if (this.pieceA != null && this.pieceB != null) {
            this.weapons.items[this.selectedIndex].level = level;
            byte index = this.selectedIndex;
            WeaponInfo info = this.weapons.items[index];
            // Weapons 0, 13 and 14 use fixed damage and range, and 1 and 12 look them up by level;
            // for example, level 2 picks damages[2] and ranges[2]. Any other index keeps its
            // existing values.
            switch (index) {
            case 0:
                info.damage = 550;
                info.range = 450;
                break;
            case 1:
                info.damage = info.damages[info.level];
                info.range = info.ranges[info.level];
                break;
            case 12:
                info.damage = info.damages[info.level];
                info.range = info.ranges[info.level];
                break;
            case 13:
                info.damage = 600;
                info.range = 550;
                break;
            case 14:
                info.damage = 700;
                info.range = 600;
            }

            // onEvent(Creature) passes an attacker's stats.coins and this player's stats.bombs to
            // applyDamage, so these two fields carry the weapon's damage and range.
            this.stats.coins = this.weapons.items[this.selectedIndex].damage;
            // Both pieces get the scale for the level; for example, level 3 gives 1.3 on every
            // axis.
            this.stats.bombs = this.weapons.items[this.selectedIndex].range;
            ((Transformable) this.pieceA).setScale(scaleSteps[level], scaleSteps[level], scaleSteps[level]);
            ((Transformable) this.pieceB).setScale(scaleSteps[level], scaleSteps[level], scaleSteps[level]);
        }
    }

    /**
     * Restores full health and energy, opens the hit-counting flash window and returns to idle;
     * onContinue performs the same steps.
     */
    public final void onRetry() {
        this.stats.resetHealth();
        this.stats.resetEnergy();
        if (MenuState.instance != null) {
            MenuState.instance.setHealth(this.stats.health);
            MenuState.instance.setEnergy(this.stats.energy);
        }

        this.flashing = true;
        this.flashFrames = (byte) 0;
        this.levelDone = false;
        this.beginIdle();
    }

    public final void onContinue() {
        this.stats.resetHealth();
        this.stats.resetEnergy();
        if (MenuState.instance != null) {
            MenuState.instance.setHealth(this.stats.health);
            MenuState.instance.setEnergy(this.stats.energy);
        }

        this.flashing = true;
        this.flashFrames = (byte) 0;
        this.levelDone = false;
        this.beginIdle();
    }

    public final void enableBonus() {
        this.bonusReady = true;
    }

    /**
     * The aspect ratio is the canvas width over 220, so a 240-pixel-wide canvas gives about 1.09
     * and a 220-pixel one gives exactly 1.0.
     */
    public final void setupViewport() {
        Displayable display = Engine.canvas;
        super.resetCamera();
        this.viewport.setViewport(this.viewport.originX, this.viewport.originY, this.viewport.width,
                this.viewport.height);
        Viewport v = this.viewport;
        float aspect = display.getWidth() / 220.0F;
        float far = 300.0F;
        float near = 0.1F;
        float fov = 70.0F;
        v.nearPlane = near;
        v.farPlane = far;
        v.fieldOfView = fov;
        // angleX is the tangent of half the field of view times the aspect. tan 35° is about
        // 0.700, so at aspect 1.0, angleX is about 0.700, angleY about 0.070 at the near plane and
        // angleZ about 210 at the far plane.
        v.angleX = (float) Math.tan(fov / 2.0F * VectorMath.getDegToRad()) * aspect;
        v.angleY = near * v.angleX;
        v.angleZ = far * v.angleX;
        v.camera.setPerspective(fov, aspect, near, far);
    }

    /**
     * Starts the first combo stage as soon as action is pressed; the idle state and both recovery
     * stages use it.
     */
    private void checkHitState() {
        if (this.isActionPressed()) {
            this.beginHit();
        }
    }

    /**
     * Returns true when any remapped direction is held. A new direction only turns the player on
     * that frame; walking starts on a later frame, once the facing already matches.
     */
    private boolean handleInput() {
        byte mask;
        if ((mask = this.computeKeyMask()) != 0) {
            if (mask != this.directionIndex) {
                this.setDirection(mask);
            } else {
                this.beginWalk();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Queues the alternate idle behavior 2 while any actors exist in the sprite world, otherwise
     * idle 0. It clears both trails, so it cannot run before onUpdate.
     */
    public final void beginIdle() {
        if (GameScreen.instance.sprites.actors.size() > 0) {
            this.pendingBehaviorIndex = 2;
        } else {
            this.pendingBehaviorIndex = 0;
        }

        this.moving = false;
        this.phaseTimer = 0;
        this.actionState = 2;
        this.trackA.clear();
        this.trackB.clear();
    }

    /**
     * Each swing increments turnCounter. checkContact compares every creature's visitStamp with
     * it, so each creature can be hit at most once per swing; stats.lives = 1 marks the hit kind
     * for this first stage.
     */
    private void beginHit() {
        this.moving = false;
        this.speed = 0.0F;
        this.hitFlag = false;
        this.phaseTimer = 0;
        this.stats.lives = 1;
        this.pendingBehaviorIndex = 3;
        // The trail starts from piece A's group at its current world transform, built on top of
        // compositeScratch.
        this.tmpTransform.set(compositeScratch);
        this.computeTransformTo(this.particleGroup, this.tmpTransform);
        this.trackA.fillTrail(this.tmpTransform);
        this.actionState = 4;
        this.turnCounter++;
    }

    /**
     * Walking uses speed 2.0; actionState 16 in applyKeyMask keeps that speed while a direction is
     * held.
     */
    private void beginWalk() {
        this.pendingBehaviorIndex = 1;
        this.speed = 2.0F;
        this.moving = true;
        this.phaseTimer = 0;
        this.actionState = 16;
    }

    /**
     * Step 2 snaps any move and turn in progress to their end and switches to idle at once; every
     * other step is handled by Creature.
     */
    public final void onStep(int step) {
        switch (step) {
        case 2:
            this.state = 2;
            this.finishMove();
            this.finishTurn();
            this.beginIdle();
            this.applyPendingBehavior();
            return;
        default:
            super.onStep(step);
        }
    }

    /**
     * Runs once per frame and dispatches on actionState: 2 idle, 4 attacking, 8 hurt, 16 walking, 32
     * dying, 512 timed return to idle.
     */
    public final void applyKeyMask() {
        // The combo runs trackId 3, then 4, then 5, then back to 3, as long as action is pressed
        // before each stage ends. A stage that ends without a press goes to recovery 10 after
        // stage 3, to recovery 20 after stage 4, or straight to idle after stage 5. A direction
        // press during a stage clears that stage's trail and skips its press and end checks for
        // that frame.
        switch (this.actionState) {
        case 2:
            // In a mini game, the idle state hands over to actionState 256, which has no case
            // here.
            if (this.isMiniGame) {
                this.actionState = 256;
                break;
            }

            // checkAssets may shut the app down before any input is read this frame.
            this.checkAssets();
            GameScreen screen = GameScreen.instance;
            // Input is ignored on the "3614" start tile during the first two seconds
            if (screen.currentLevel.startTile != null && MenuState.instance != null
                    && !(screen.currentLevel.startTile.name.hashCode() == 3614 && GameScreen.instance.playTime <= 2000L)) {
                // moving is cleared on every idle frame, so the player stands still unless this
                // frame starts a walk.
                this.moving = false;
                byte mask;
                if ((mask = this.computeKeyMask()) != 0) {
                    if (mask != this.directionIndex) {
                        this.setDirection(mask);
                    } else {
                        this.beginWalk();
                    }
                }

                this.checkHitState();
            }
            break;
        case 4:
            switch (this.behavior.trackId) {
            case 3:
                // Trail A follows piece A's world transform on every frame of stage 1.
                this.tmpTransform.set(compositeScratch);
                this.computeTransformTo(this.particleGroup, this.tmpTransform);
                this.trackA.updateTrail(this.tmpTransform);
                if (this.handleInput()) {
                    this.trackA.clear();
                } else {
                    // With bonusReady set, a press queues stage 2. Without it, the first press
                    // since resetState pulses the HUD in mode 2. contactCount counts every press
                    // either way.
                    if (this.isActionPressed()) {
                        if (this.bonusReady) {
                            this.pendingHit = true;
                        } else if (MenuState.instance != null && this.contactCount == 0 && MenuState.instance.mode == 2) {
                            MenuState.instance.pulse();
                        }

                        ++this.contactCount;
                    }

                    // A behaviorResult of 2 marks the end of the running behavior; only then is
                    // the next stage or recovery chosen.
                    if (this.behaviorResult == 2) {
                        this.moving = false;
                        this.speed = 0.0F;
                        this.trackA.clear();
                        if (this.pendingHit) {
                            this.pendingHit = false;
                            // If stage 1's strike connected, the hit kind is set back to 1 before
                            // stage 2 is queued.
                            if (this.hitFlag) {
                                this.hitFlag = false;
                                this.stats.lives = 1;
                            }

                            this.pendingBehaviorIndex = 4;
                            this.tmpTransform.set(compositeScratch);
                            this.computeTransformTo(this.billboardGroup, this.tmpTransform);
                            this.trackB.fillTrail(this.tmpTransform);
                            this.turnCounter++;
                        } else {
                            this.pendingBehaviorIndex = 10;
                        }
                    } else {
                        // Stage 1's strike window is behavior.time 480 to 520 inclusive, and it
                        // hits only creatures in the sectors of mask 3103.
                        if (480 <= this.behavior.time && this.behavior.time <= 520 && this.checkContact(this.particleGroup, 3103, 1)) {
                            this.hitFlag = true;
                        }

                        // A short lunge at speed 0.6 while time is 240 to 360; outside that window
                        // the player stands.
                        if (240 <= this.behavior.time && this.behavior.time <= 360) {
                            this.speed = 0.6F;
                            this.moving = true;
                        } else {
                            this.speed = 0.0F;
                            this.moving = false;
                        }
                    }
                }

                this.saveTargetHeading();
                break;
            case 4:
                this.tmpTransform.set(compositeScratch);
                this.computeTransformTo(this.billboardGroup, this.tmpTransform);
                this.trackB.updateTrail(this.tmpTransform);
                if (this.handleInput()) {
                    this.trackB.clear();
                } else {
                    if (this.isActionPressed()) {
                        this.pendingHit = true;
                    }

                    if (this.behaviorResult == 2) {
                        this.moving = false;
                        this.speed = 0.0F;
                        this.trackB.clear();
                        // If stage 2's strike connected, phaseTimer 10 makes checkContact use hit
                        // kind 2 for later hits.
                        if (this.pendingHit) {
                            if (this.hitFlag) {
                                this.stats.lives = 1;
                                this.phaseTimer = 10;
                                this.hitFlag = false;
                            }

                            this.pendingHit = false;
                            this.pendingBehaviorIndex = 5;
                            this.tmpTransform.set(compositeScratch);
                            this.computeTransformTo(this.billboardGroup, this.tmpTransform);
                            this.trackB.fillTrail(this.tmpTransform);
                            this.tmpTransform.set(compositeScratch);
                            this.computeTransformTo(this.particleGroup, this.tmpTransform);
                            this.trackA.fillTrail(this.tmpTransform);
                            this.turnCounter++;
                        } else {
                            this.pendingBehaviorIndex = 20;
                        }
                    } else {
                        // Stage 2 checks for contact on every frame it runs, with no time window,
                        // using sector mask 3847.
                        if (this.checkContact(this.billboardGroup, 3847, 2)) {
                            this.hitFlag = true;
                        }

                        // Lunge at speed 1.0 while time is 200 to 400.
                        if (200 <= this.behavior.time && this.behavior.time <= 400) {
                            this.speed = 1.0F;
                            this.moving = true;
                        } else {
                            this.speed = 0.0F;
                            this.moving = false;
                        }
                    }
                }

                this.saveTargetHeading();
                break;
            case 5:
                // Stage 3 drives both trails, one for each weapon copy.
                this.tmpTransform.set(compositeScratch);
                this.computeTransformTo(this.particleGroup, this.tmpTransform);
                this.trackA.updateTrail(this.tmpTransform);
                this.tmpTransform.set(compositeScratch);
                this.computeTransformTo(this.billboardGroup, this.tmpTransform);
                this.trackB.updateTrail(this.tmpTransform);
                if (this.handleInput()) {
                    this.trackA.clear();
                    this.trackB.clear();
                } else {
                    if (this.isActionPressed()) {
                        this.pendingHit = true;
                    }

                    if (this.behaviorResult == 2) {
                        this.moving = false;
                        this.trackA.clear();
                        this.trackB.clear();
                        if (this.pendingHit) {
                            this.pendingHit = false;
                            this.pendingBehaviorIndex = 3;
                            this.tmpTransform.set(compositeScratch);
                            this.computeTransformTo(this.particleGroup, this.tmpTransform);
                            this.trackA.fillTrail(this.tmpTransform);
                            this.turnCounter++;
                        } else {
                            this.beginIdle();
                        }
                    } else {
                        // Both pieces strike while time is 960 to 1120, with mask 2051. That
                        // window lies inside 800 to 1920, so the block that follows sets speed to
                        // 0.5 for those frames as well.
                        if (960 <= this.behavior.time && this.behavior.time <= 1120) {
                            this.checkContact(this.particleGroup, 2051, 4);
                            this.checkContact(this.billboardGroup, 2051, 4);
                            this.speed = 1.0F;
                            this.moving = true;
                        }

                        if (800 <= this.behavior.time && this.behavior.time <= 1920) {
                            this.speed = 0.5F;
                            this.moving = true;
                        } else {
                            this.speed = 0.0F;
                            this.moving = false;
                        }
                    }
                }

                this.saveTargetHeading();
                break;
            case 10:
                // In recovery 10 the player can turn, walk or start a new combo; otherwise idle
                // resumes when the behavior ends.
                this.handleInput();
                this.checkHitState();
                if (this.behaviorResult == 2) {
                    this.beginIdle();
                }
                break;
            case 17:
                // Calls play on the wall effect on every frame where 300 < time <= 340.
                if (this.behavior.time > 300 && this.behavior.time <= 340) {
                    Creature.wallTexture.play();
                }

                // When behavior 17 ends, both weapon copies are drawn again and behavior 19 is
                // queued.
                if (this.behaviorResult == 2) {
                    this.pieceA.setRenderingEnable(true);
                    this.pieceB.setRenderingEnable(true);
                    this.pendingBehaviorIndex = 19;
                }
                break;
            case 20:
                this.handleInput();
                this.checkHitState();
                if (this.behaviorResult == 2) {
                    this.beginIdle();
                }
                break;
            default:
                break;
            }
            break;
        case 8:
            this.updateHurt();
            break;
        // Walking sets speed again on every frame, turns when the direction changes, and drops to
        // idle on the first frame with no direction held. Pressing action starts a combo even
        // mid-walk.
        case 16:
            this.speed = 2.0F;
            this.moving = true;
            byte mask;
            if ((mask = this.computeKeyMask()) != 0) {
                if (mask != this.directionIndex) {
                    this.setDirection(mask);
                }

                this.saveTargetHeading();
            } else {
                this.beginIdle();
            }

            if (this.isActionPressed()) {
                this.beginHit();
            }
            break;
        // In the death state, levelDone becomes true only once the death behavior has finished.
        case 32:
            if (this.behaviorResult == 2) {
                this.levelDone = true;
            }
            break;
        // Once time passes 800, the player returns to idle and the HUD stage is set to 3;
        // MenuState.instance is used here without a null check.
        case 512:
            if (this.behavior.time > 800) {
                this.actionState = 2;
                MenuState.instance.stage = 3;
            }
            break;
        default:
            break;
        }

        // Billboards are updated every frame, whatever the state.
        Creature.updateBillboards();
    }

    /**
     * Both queue helpers also record playTime in lastActionTime along with the idle variant.
     */
    public final void queueAltIdle() {
        this.pendingBehaviorIndex = 2;
        this.lastActionTime = GameScreen.instance.playTime;
    }

    public final void queueIdle() {
        this.pendingBehaviorIndex = 0;
        this.lastActionTime = GameScreen.instance.playTime;
    }

    /**
     * Under the menu launch config, the player is parked at x = -20, facing direction 4, with
     * actionState 256, before the shared reset runs.
     */
    public final void resetState() {
        if (((Engine) GameScreen.instance).launchConfig.getString("name").equals("menu")) {
            this.actionState = 256;
            this.lastActionTime = GameScreen.instance.playTime;
            this.setDirection((byte) 4);
            this.applyOrder();
            this.setPosition(-20.0F, 0.0F, 0.0F);
        }

        // The reset finishes any move and turn, queues idle, applies it immediately and stores the
        // heading, then clears the flash and press counters.
        this.finishMove();
        this.finishTurn();
        this.beginIdle();
        this.applyPendingBehavior();
        this.saveTargetHeading();
        this.flashing = false;
        this.flashFrames = (byte) 0;
        this.contactCount = 0;
    }

    public final boolean isPlayer() {
        return true;
    }

    /**
     * Phase 0 plays the reaction chosen by onEvent(Creature); phase 1 waits for the queued
     * follow-up to finish, then goes idle.
     */
    public final void updateHurt() {
        switch (this.phase) {
        case 0:
            // Reaction 8 slides the player backward at speed -0.5 while time is strictly between
            // 320 and 400 or between 640 and 1040. handleInput runs every frame, so a direction
            // press can turn the player or, when already facing that way, switch to walking.
            if (this.behavior.trackId == 8) {
                this.handleInput();
                if (this.behavior.time > 320 && this.behavior.time < 400) {
                    this.saveTargetHeading();
                    this.moving = true;
                    this.speed = -0.5F;
                } else if (this.behavior.time < 1040 && this.behavior.time > 640) {
                    this.saveTargetHeading();
                    this.moving = true;
                    this.speed = -0.5F;
                } else {
                    this.moving = false;
                    this.speed = 0.0F;
                }

                if (this.behaviorResult == 2) {
                    this.beginIdle();
                    return;
                }
            } else if (this.behavior.trackId == 7) {
                // Reaction 7 pushes the player at speed 1.0 along the reversed heading until it
                // ends, then queues 9 and moves to phase 1.
                if (this.behaviorResult == 2) {
                    this.pendingBehaviorIndex = 9;
                    this.phase = (byte) 1;
                    this.finishMove();
                } else {
                    this.saveReverseHeading();
                    this.moving = true;
                    this.speed = 1.0F;
                }
            } else if (this.behavior.trackId == 6) {
                // Reaction 6 adds no movement and queues 21 when it ends; any other track queues 9
                // when it ends.
                if (this.behaviorResult == 2) {
                    this.pendingBehaviorIndex = 21;
                    this.phase = (byte) 1;
                    this.finishMove();
                }
            } else if (this.behaviorResult == 2) {
                this.pendingBehaviorIndex = 9;
                this.phase = (byte) 1;
                this.finishMove();
            }
            break;
        case 1:
            if (this.behaviorResult == 2) {
                this.beginIdle();
            }
        }

    }

    /**
     * Damage is applied first, and then a reaction is chosen from the attacker's type and behavior
     * track. applyDamage receives the attacker's coins and lives, set by the attacker's weapon and
     * combo stage, together with this player's bombs.
     */
    public final void onEvent(Creature attacker) {
        this.stats.applyDamage(attacker.stats.coins, attacker.stats.lives, this.stats.bombs);
        // Counts hits taken while flashing; the fourth such hit, which brings flashFrames to 4,
        // ends the flash window.
        if (this.flashing) {
            ++this.flashFrames;
        }

        if (this.flashFrames > 3) {
            this.flashing = false;
            this.flashFrames = (byte) 0;
        }

        // A dragon in track 2 or 4 causes reaction 6, and one in track 3 or 5 causes reaction 7.
        // Other dragon tracks queue no reaction but still make the player follow the dragon. Death
        // is checked after the reaction, so on this path actionState becomes 32 without reaction 7
        // being queued.
        if (attacker instanceof DragonEnemy) {
            if (attacker.behavior.trackId != 2 && attacker.behavior.trackId != 4) {
                if (attacker.behavior.trackId == 3 || attacker.behavior.trackId == 5) {
                    this.finishMove();
                    // The reaction is applied only if it is not already running, so repeated hits
                    // do not restart it.
                    if (this.behavior.trackId != 7) {
                        this.pendingBehaviorIndex = 7;
                        this.applyPendingBehavior();
                    }

                    this.actionState = 8;
                }
            } else {
                this.finishMove();
                if (this.behavior.trackId != 6) {
                    this.pendingBehaviorIndex = 6;
                    this.applyPendingBehavior();
                }

                this.actionState = 8;
            }

            this.followNode(attacker);
            this.applyOrder();
            if (this.stats.health <= 0) {
                this.actionState = 32;
                this.finishMove();
            }
        } else if (this.stats.health <= 0) {
            // Every non-dragon death queues reaction 7 and sets actionState 32, whatever the
            // attacker's type.
            this.pendingBehaviorIndex = 7;
            this.actionState = 32;
            this.followNode(attacker);
            this.applyOrder();
            this.finishMove();
        } else if (attacker instanceof Cannon) {
            // A cannon in track 5 causes reaction 6; in any other track it causes 7.
            this.finishMove();
            if (attacker.behavior.trackId == 5) {
                this.pendingBehaviorIndex = 6;
            } else {
                this.pendingBehaviorIndex = 7;
            }

            this.followNode(attacker);
            this.applyOrder();
            this.actionState = 8;
        } else if (attacker.typeCode == 2) {
            // Attackers with typeCode 2 cause a reaction by class: StickFighter 6, BruteUnit 7;
            // other typeCode 2 classes change no state.
            if (attacker instanceof StickFighter) {
                this.finishMove();
                this.pendingBehaviorIndex = 6;
                this.followNode(attacker);
                this.applyOrder();
                this.actionState = 8;
            } else if (attacker instanceof BruteUnit) {
                this.finishMove();
                this.pendingBehaviorIndex = 7;
                this.followNode(attacker);
                this.applyOrder();
                this.actionState = 8;
            }
        } else if (this.actionState == 2) {
            // Any other attacker makes the player flinch with reaction 8 only when idle;
            // mid-attack or mid-walk, the hit deals damage without interrupting.
            this.pendingBehaviorIndex = 8;
            this.actionState = 8;
            this.followNode(attacker);
            this.applyOrder();
        }

        // Whatever the outcome, the hurt phase restarts at 0 and both trails are cleared.
        this.phase = (byte) 0;
        this.trackA.clear();
        this.trackB.clear();
        if (MenuState.instance != null) {
            MenuState.instance.setHealth(this.stats.health);
            MenuState.instance.setEnergy(this.stats.energy);
        }

        // A hurt reaction resumes hit sound A and death resumes hit sound B, but only once the app
        // has started.
        if (this.actionState == 8 && this.hitSoundA != null) {
            if (MainMidlet.instance.started) {
                this.hitSoundA.resume();
            }
        } else if (this.actionState == 32 && this.hitSoundB != null && MainMidlet.instance.started) {
            this.hitSoundB.resume();
        }

    }

    /**
     * The player's viewport is a Swivel bound to this player.
     */
    protected final Viewport createViewport() {
        return new Swivel(this);
    }

    /**
     * The shared effect system renders after the player's own nodes in the same frame.
     */
    public final void render(Renderer frame) {
        ((Node) this.trackA.mesh).isRenderingEnabled();
        ((Node) this.trackB.mesh).isRenderingEnabled();
        super.render(frame);
        GameScreen.instance.sprites.renderer.system.render(frame);
    }

    /**
     * After the base step moves the player, the effect controller receives the point 10 units
     * above the new position.
     */
    public final void stepBehavior(GameScreen screen, int delta) {
        super.stepBehavior(screen, delta);
        System.arraycopy(this.position, 0, this.offset, 0, 3);
        this.offset[1] += 10.0F;
        GameScreen.instance.sprites.renderer.update(this.offset);
    }

    /**
     * Hits every visible actor that has not been hit this swing, is not in actionState 1 or 32, and
     * lies in a sector matching sectorMask. Returns true if at least one actor was hit.
     */
    private boolean checkContact(Node node, int sectorMask, int hitKind) {
        // The strike point is the origin of the given weapon group in world space, computed
        // through compositeScratch.
        this.computeTransformTo(node, compositeScratch);
        SceneNode.transformOrigin(compositeScratch, this.strikePoint);
        float[] origin = this.strikePoint;
        Vector actors = GameScreen.instance.sprites.actors;
        int size = actors.size();
        boolean hit = false;

        for (int index = 0; index < size; ++index) {
            Creature other = (Creature) actors.elementAt(index);
            // A creature is a candidate only if it is visible, not already hit in this swing, not
            // in actionState 1 or 32, and in a sector that shares a bit with sectorMask.
            if (other.visible && other.visitStamp != this.turnCounter && other.actionState != 1 && other.actionState != 32
                    && (other.sectorBitTo(instance) & sectorMask) != 0) {
                // A strike connects when the creature passes both the radius test and the 8-unit
                // isWithin test from the strike point. Failing those, it still connects when its
                // XZ distance to the player is at most 10, because distanceSquaredXZ is compared
                // with 100.
                if (this.isInsideRadius(origin, other) ? other.isWithin(instance, origin, 8.0F) : false) {
                    // Place the hit effect beside the struck creature, facing away from the player
                    if (!Creature.floorTexture.playing) {
                        // Example: with the player at x 0 and the creature at x -8, -8 + 5 = -3 is
                        // less than 0, so the effect plays at the creature's x + 10 and y + 10.
                        if (other.position[0] + 5.0F < this.position[0]) {
                            Creature.floorTexture.play();
                            if (Creature.floorTexture.angle < 0.0F) {
                                Creature.floorTexture.setPivot(-Creature.floorTexture.angle, Creature.floorTexture.offsetX, Creature.floorTexture.offsetZ);
                            }

                            Creature.floorTexture.setBasePosition(other.position[0] + 10.0F, other.position[1] + 10.0F, other.position[2]);
                        } else if (other.position[0] - 5.0F > this.position[0]) {
                            Creature.floorTexture.play();
                            if (Creature.floorTexture.angle > 0.0F) {
                                Creature.floorTexture.setPivot(-Creature.floorTexture.angle, Creature.floorTexture.offsetX, Creature.floorTexture.offsetZ);
                            }

                            Creature.floorTexture.setBasePosition(other.position[0] - 15.0F, other.position[1] + 10.0F, other.position[2]);
                        } else if (other.position[0] > this.position[0]) {
                            Creature.floorTexture.play();
                            if (other.position[2] < this.position[2]) {
                                if (Creature.floorTexture.angle > 0.0F) {
                                    Creature.floorTexture.setPivot(-Creature.floorTexture.angle, Creature.floorTexture.offsetX, Creature.floorTexture.offsetZ);
                                }

                                Creature.floorTexture.setRotation(-90.0F, 0.0F, 0.0F, 1.0F);
                                Creature.floorTexture.setBasePosition(other.position[0] - 5.0F, other.position[1], other.position[2]);
                            } else {
                                if (Creature.floorTexture.angle < 0.0F) {
                                    Creature.floorTexture.setPivot(-Creature.floorTexture.angle, Creature.floorTexture.offsetX, Creature.floorTexture.offsetZ);
                                }

                                Creature.floorTexture.setRotation(90.0F, 0.0F, 0.0F, 1.0F);
                                Creature.floorTexture.setBasePosition(other.position[0] - 5.0F, other.position[1], other.position[2] - 15.0F);
                            }
                        } else if (other.position[0] < this.position[0]) {
                            Creature.floorTexture.play();
                            if (other.position[2] < this.position[2]) {
                                if (Creature.floorTexture.angle < 0.0F) {
                                    Creature.floorTexture.setPivot(-Creature.floorTexture.angle, Creature.floorTexture.offsetX, Creature.floorTexture.offsetZ);
                                }

                                Creature.floorTexture.setRotation(-90.0F, 0.0F, 0.0F, 1.0F);
                                Creature.floorTexture.setBasePosition(other.position[0] + 5.0F, other.position[1], other.position[2]);
                            } else {
                                if (Creature.floorTexture.angle > 0.0F) {
                                    Creature.floorTexture.setPivot(-Creature.floorTexture.angle, Creature.floorTexture.offsetX, Creature.floorTexture.offsetZ);
                                }

                                Creature.floorTexture.setRotation(90.0F, 0.0F, 0.0F, 1.0F);
                                Creature.floorTexture.setBasePosition(other.position[0] + 5.0F, other.position[1], other.position[2] - 15.0F);
                            }
                        }
                    }

                    // Stamping the creature with turnCounter keeps it from being hit again until
                    // the next swing increments the counter.
                    other.visitStamp = this.turnCounter;
                    // During the boosted part of the combo, the hit kind seen by resolveHit
                    // becomes 2.
                    if (this.phaseTimer == 10) {
                        this.stats.lives = 2;
                    }

                    other.resolveHit(this);
                    hit = true;
                } else {
                    float distance;
                    if ((distance = VectorMath.distanceSquaredXZ(this.position, other.position)) <= 100.0F) {
                        other.visitStamp = this.turnCounter;
                        if (this.phaseTimer == 10) {
                            this.stats.lives = 2;
                        }

                        other.resolveHit(this);
                        hit = true;
                    }
                }
            }
        }

        return hit;
    }

    public final void setSelectedIndex(byte index) {
        this.selectedIndex = index;
    }

    /**
     * Opens the shared save store, reads one byte from the "buy" entry when it exists, and
     * releases the store again.
     */
    public final void onStop() throws IOException {
        MainMidlet.getSaveStore();
        if (MainMidlet.saveStore.contains("buy")) {
            RecordRef entry = MainMidlet.saveStore.getEntry("buy");
            RecordInputStream input = new RecordInputStream(entry);
            RecordInputStream.readByte();
            input.close();
        }

        MainMidlet.releaseSaveStore();
    }

    /**
     * When no entry exists, the player is left unchanged.
     */
    public final void restoreState(RecordCache cache) throws IOException {
        String name = this.nodeName;
        if (!cache.contains(name)) {
            return;
        }

        RecordRef entry = cache.getEntry(name);
        RecordInputStream input = new RecordInputStream(entry);
        this.readSaveState(input);
        input.close();
    }

    public final void saveState(RecordCache cache) throws IOException {
        // The entry is keyed by nodeName, the same key restoreState reads.
        RecordRef entry = cache.getEntry(this.nodeName);
        RecordOutputStream output = new RecordOutputStream(entry);
        this.writeSaveState(output);
        output.close();
    }

    /**
     * The level's cache is created on the first save and reopened on later ones; it is closed even
     * when writing fails, because the close sits outside the try.
     */
    public final void saveGame() {
        try {
            if (GameScreen.instance.currentLevel.store == null) {
                GameScreen.instance.currentLevel.store = new RecordCache(((SceneNode) GameScreen.instance.currentLevel).nodeName);
            } else {
                RecordCache.openStore(GameScreen.instance.currentLevel.store);
            }

            this.saveState(GameScreen.instance.currentLevel.store);
        } catch (IOException e) {
            e.printStackTrace();
        }

        RecordCache.closeStore(GameScreen.instance.currentLevel.store);
    }

    /**
     * Fields are read in exactly the order writeSaveState writes them: a boolean, three floats,
     * five ints, a byte, then level, charges and cooldown for each weapon. The weapon table must
     * have the same number of items as when the record was written.
     */
    public final void readSaveState(RecordInputStream input) {
        if (!GameScreen.instance.saveExists) {
            return;
        }

        boolean hasPosition = RecordInputStream.readBoolean();
        // The three floats are read even when the position flag is false, so the fields after them
        // stay aligned. VectorMath.tmpVecA is a static array, so any later user of it overwrites
        // saved.
        float[] saved;
        (saved = VectorMath.tmpVecA)[0] = RecordInputStream.readFloat();
        saved[1] = RecordInputStream.readFloat();
        saved[2] = RecordInputStream.readFloat();
        if (hasPosition) {
            this.moving = true;
            this.setPosition(saved[0], saved[1], saved[2]);
            this.applyOffset();
        }

        this.stats.health = RecordInputStream.readInt();
        this.stats.energy = RecordInputStream.readInt();
        this.stats.stage = RecordInputStream.readInt();
        this.stats.speedLevel = RecordInputStream.readInt();
        this.stats.score = RecordInputStream.readInt();
        this.selectedIndex = RecordInputStream.readByte();
        int count = WeaponTable.instance.items.length;

        for (int index = 0; index < count; ++index) {
            WeaponInfo info;
            (info = WeaponTable.instance.items[index]).level = RecordInputStream.readInt();
            info.charges = RecordInputStream.readInt();
            info.cooldown = RecordInputStream.readInt();
        }

        // refreshState rebuilds the pieces for the restored weapon and its level.
        this.refreshState();
    }

    public final void writeSaveState(RecordOutputStream output) throws IOException {
        // The flag is GameScreen's saving state; readSaveState restores the position only when it
        // was true.
        output.writeBoolean(GameScreen.instance.saving);
        output.writeFloat(this.position[0]);
        output.writeFloat(this.position[1]);
        output.writeFloat(this.position[2]);
        output.writeInt(this.stats.health);
        output.writeInt(this.stats.energy);
        output.writeInt(this.stats.stage);
        output.writeInt(this.stats.speedLevel);
        output.writeInt(this.stats.score);
        output.writeByte(this.selectedIndex);
        int count = WeaponTable.instance.items.length;

        for (int index = 0; index < count; ++index) {
            WeaponInfo info = WeaponTable.instance.items[index];
            output.writeInt(info.level);
            output.writeInt(info.charges);
            output.writeInt(info.cooldown);
        }
    }

    /**
     * Forces behavior 0, restarts it and applies it, then snaps any move and turn to their end.
     */
    public final void resetPose() {
        this.selectBehavior(0);
        this.restart();
        this.applyPendingBehavior();
        this.finishMove();
        this.finishTurn();
    }

    /**
     * Looks up the cell under the predicted next position, which is the position plus the deltas.
     * When no cell contains that point, the player is constrained back into the last known cell. A
     * cell id of -1 leaves viewport.marginX unchanged.
     */
    public final void updateCell() {
        float x = this.position[0] + this.deltaX;
        float y = this.position[1] + this.deltaY;
        float z = this.position[2] + this.deltaZ;
        Collider cell;
        if ((cell = Walker.findCell(x, y, z)) != null) {
            this.currentCell = cell;
            int id;
            if ((id = this.currentCell.getId()) != -1) {
                this.viewport.marginX = id;
            }
        } else if (this.currentCell != null) {
            int id;
            if ((id = this.currentCell.getId()) != -1) {
                this.viewport.marginX = id;
            }

            this.currentCell.constrain(this, x, z);
        }

    }

    /**
     * All three key sets go through the same remap, so pressed, released and held bits agree.
     */
    public final void readKeyState() {
        this.pressedKeys = remapFlags(Engine.pressedKeys);
        this.releasedKeys = remapFlags(Engine.releasedKeys);
        this.heldKeys = remapFlags(Engine.heldKeys);
    }

    // Rotates the four direction key bits to match the current camera orientation
    private int remapFlags(int flags) {
        // The orientation used is marginY, which follows marginX only when keys are released.
        // Example with marginY 2: 8 becomes 64, 16 becomes 32, 32 becomes 8, and 64 becomes 16.
        // Any marginY other than 1, 2 or 3 returns flags unchanged.
        int result = flags & -43641;
        if (this.viewport.marginY == 2) {
            if ((flags & 8) != 0) {
                result |= 64;
            }

            if ((flags & 16) != 0) {
                result |= 32;
            }

            if ((flags & 32) != 0) {
                result |= 8;
            }

            if ((flags & 64) != 0) {
                result |= 16;
            }

            return result;
        } else if (this.viewport.marginY == 1) {
            // Orientation 1 swaps 8 with 16 and 32 with 64; for example, flags 40 (8 and 32)
            // become 80 (16 and 64).
            if ((flags & 8) != 0) {
                result |= 16;
            }

            if ((flags & 16) != 0) {
                result |= 8;
            }

            if ((flags & 32) != 0) {
                result |= 64;
            }

            if ((flags & 64) != 0) {
                result |= 32;
            }

            return result;
        } else if (this.viewport.marginY == 3) {
            // Orientation 3 maps 8 to 32, 16 to 64, 32 to 16 and 64 to 8.
            if ((flags & 8) != 0) {
                result |= 32;
            }

            if ((flags & 16) != 0) {
                result |= 64;
            }

            if ((flags & 32) != 0) {
                result |= 16;
            }

            if ((flags & 64) != 0) {
                result |= 8;
            }

            return result;
        }

        return flags;
    }

    /**
     * Because marginX is adopted only on a release, the key mapping stays fixed while a direction
     * is held, and crossing into a cell with another id does not change what the held key means.
     */
    public final byte computeKeyMask() {
        if (this.releasedKeys != 0) {
            this.viewport.marginY = this.viewport.marginX;
        }

        return super.computeKeyMask();
    }

    /**
     * Places the player at a level entry. The entry direction is the childKeys value of the
     * selected tile among the start tile's children, or 0 when there is no selection, no children
     * or no match.
     */
    public final void onEvent(Level level) {
        this.turnCounter = 1;
        this.visitStamp = 0;
        this.phaseTimer = 0;
        TreeNode start = level.startTile;
        TreeNode selected = level.selectedTile;
        byte key;
        lookup: {
            if (start.children != null && selected != null) {
                for (int index = 0; index < start.children.length; ++index) {
                    if (start.children[index] == selected) {
                        key = start.childKeys[index];
                        break lookup;
                    }
                }
            }

            key = 0;
        }

        this.moveDirection = key;
        // A start tile at level 1, 2 or 3 remaps the direction; for example, a key of 2 becomes 4
        // on level 1, 1 on level 2 and 8 on level 3. Level 0 and other values keep it as is.
        if (GameScreen.instance.currentLevel.startTile.level != 0) {
            if (GameScreen.instance.currentLevel.startTile.level == 1) {
                if (this.moveDirection == 1) {
                    this.moveDirection = 8;
                } else if (this.moveDirection == 2) {
                    this.moveDirection = 4;
                } else if (this.moveDirection == 4) {
                    this.moveDirection = 1;
                } else if (this.moveDirection == 8) {
                    this.moveDirection = 2;
                }
            } else if (GameScreen.instance.currentLevel.startTile.level == 2) {
                if (this.moveDirection == 1) {
                    this.moveDirection = 2;
                } else if (this.moveDirection == 2) {
                    this.moveDirection = 1;
                } else if (this.moveDirection == 4) {
                    this.moveDirection = 8;
                } else if (this.moveDirection == 8) {
                    this.moveDirection = 4;
                }
            } else if (GameScreen.instance.currentLevel.startTile.level == 3) {
                if (this.moveDirection == 1) {
                    this.moveDirection = 4;
                } else if (this.moveDirection == 2) {
                    this.moveDirection = 8;
                } else if (this.moveDirection == 4) {
                    this.moveDirection = 2;
                } else if (this.moveDirection == 8) {
                    this.moveDirection = 1;
                }
            }
        }

        // A non-zero direction places the player at that edge of the regions; otherwise the player
        // goes to the origin when the game is stopped, or to z 180 when it is not.
        float[] edge = SpriteWorld.edgePosition(GameScreen.instance.sprites.regions, this.moveDirection, true);
        if (this.moveDirection != 0) {
            this.setPosition(edge[0], edge[1], edge[2]);
        } else if (GameScreen.instance.stopped) {
            this.setPosition(0.0F, 0.0F, 0.0F);
        } else {
            this.setPosition(0.0F, 0.0F, 180.0F);
        }

        this.applyOffset();
        Collider cell;
        // The viewport's orientation id is taken from the cell the player lands in.
        if ((cell = Walker.findCell(this.position[0], this.position[1], this.position[2])) != null) {
            this.viewport.marginX = cell.getId();
        }

        // The camera target comes from the dirty list's edge for that direction, or from the fixed
        // point (0, 50, 240) with marginZ set to 0.
        if (this.moveDirection != 0) {
            edge = SpriteWorld.edgePosition(GameScreen.instance.sprites.dirtyList, this.moveDirection, false);
        } else {
            edge[0] = 0.0F;
            edge[1] = 50.0F;
            edge[2] = 240.0F;
            this.viewport.marginZ = 0.0F;
        }

        this.viewport.applyMatrix(edge);
        if (MenuState.instance != null) {
            MenuState.instance.frames = 0;
        }

        this.actionState = 2;
    }

    /**
     * Faces a point 300 units out along the axis of moveDirection. Direction 0 faces -x unless the
     * game is stopped, in which case the heading is left as it is before applyOrder.
     */
    private void applyOffset() {
        if (this.moveDirection == 1) {
            this.faceDirection(-300.0F, 0.0F, 0.0F);
        } else if (this.moveDirection == 2) {
            this.faceDirection(300.0F, 0.0F, 0.0F);
        } else if (this.moveDirection == 4) {
            this.faceDirection(0.0F, 0.0F, 300.0F);
        } else if (this.moveDirection == 8) {
            this.faceDirection(0.0F, 0.0F, -300.0F);
        } else if (this.moveDirection == 0 && !GameScreen.instance.stopped) {
            this.faceDirection(-300.0F, 0.0F, 0.0F);
        }

        this.applyOrder();
    }

    /**
     * Sets the same starting stats and weapon as onUpdate, then clears levelDone and returns to
     * idle.
     */
    public final void newGame() {
        this.stats.score = 200;
        this.stats.stage = 1;
        this.stats.speedLevel = 0;
        this.stats.resetHealth();
        this.stats.resetEnergy();
        this.selectedIndex = (byte) 1;
        this.refreshState();
        if (MenuState.instance != null) {
            MenuState.instance.setHealth(this.stats.health);
            MenuState.instance.setEnergy(this.stats.energy);
        }

        this.levelDone = false;
        this.beginIdle();
    }

    /**
     * Each of the three view switches acts only in HUD mode 2.
     */
    public final void showMainView() {
        if (MenuState.instance != null && MenuState.instance.mode == 2) {
            MenuState.instance.view = MenuState.instance.mainView;
        }

    }

    public final void showAltView() {
        if (MenuState.instance != null && MenuState.instance.mode == 2) {
            MenuState.instance.view = MenuState.instance.altView;
        }

    }

    public final void showHudView() {
        if (MenuState.instance != null && MenuState.instance.mode == 2) {
            MenuState.instance.view = MenuState.instance.hudView;
        }

    }

    /**
     * True while weapon 12 has a non-zero charge count.
     */
    public final boolean needsRedraw() {
        if (WeaponTable.instance != null && WeaponTable.instance.items[12].charges != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On levels other than the 3613 and 3614 start tiles, the app shuts down if the asset queue
     * has not finished loading. Returns whether it shut down.
     */
    public final boolean checkAssets() {
        // Called on every idle frame from applyKeyMask. The hash comparisons come first, so the
        // loader counters are read only on other tiles.
        GameScreen screen;
        if ((screen = GameScreen.instance).currentLevel.startTile.name.hashCode() != 3613
                && screen.currentLevel.startTile.name.hashCode() != 3614
                && AssetLoader.loaded < AssetLoader.queue.total) {
            MainMidlet.instance.shutdown();
            return true;
        }
        return false;
    }
}
