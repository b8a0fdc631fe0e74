/*
 * Camera that follows a Player2 and swings around it by yaw. Each update computes a per-frame step
 * in deltaX/Y/Z, applies it with moveBy, and then turns the yaw marginZ plus a fixed tilt into the
 * orientation handed to the renderer. marginX picks which side of the owner the camera sits on,
 * set through onModeChanged, and update turns marginZ toward that side 3 degrees at a time. When
 * GameScreen.instance.saveExists is false the camera instead circles on its own, one degree per
 * update.
 */
package com.gardelin.game;

import com.gardelin.engine.Viewport;
import com.gardelin.math.VectorMath;
import com.gardelin.scene.GameScreen;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class Swivel extends Viewport {
    /**
     * Angle followed by axis, as filled by getOrientation at the end of each update.
     */
    public float[] orientation = new float[4];
    private float[] axis;
    private Player2 owner;
    private Transform transform = new Transform();
    /**
     * Homogeneous point with w = 1, so the translations in transform apply to it.
     */
    private float[] point = new float[4];
    private boolean shaking = false;
    /**
     * Updates left to jitter; startShake sets it to 8.
     */
    private int shakeFrames;

    public Swivel(final Creature creature) {
        super(creature);
        // Any Creature that is not a Player2 fails here with ClassCastException.
        this.owner = (Player2)creature;
        this.velocityZ = this.owner.position[2] + pivotY;
        this.axis = new float[3];
    }
    public final void startShake() {
        this.shaking = true;
        this.shakeFrames = 8;
    }
    
    public final void update(final GameScreen gameScreen, int millisLapsed) {
        super.update(gameScreen, millisLapsed);
        if (GameScreen.instance.saveExists) {
            velocityY = (this.owner.position[1] + pivotX);
            // Modes set the target from the owner offset by pivotY: mode 0 along +z, 2 along -x, 3
            // along +x, 1 along -z; other values keep the previous target.
            if (marginX == 0) {
                velocityX = this.owner.position[0];
                velocityZ = (this.owner.position[2] + pivotY);
                this.axis[0] = 1.0f;
                this.axis[1] = 0.0f;
                this.axis[2] = 0.0f;
            }
            else if (marginX == 2) {
                velocityX = (this.owner.position[0] - pivotY);
                velocityZ = this.owner.position[2];
                this.axis[0] = 0.0f;
                this.axis[1] = 0.0f;
                this.axis[2] = 1.0f;
            }
            else if (marginX == 3) {
                velocityX = (this.owner.position[0] + pivotY);
                velocityZ = this.owner.position[2];
                this.axis[0] = 0.0f;
                this.axis[1] = 0.0f;
                this.axis[2] = -1.0f;
            }
            else if (marginX == 1) {
                velocityX = this.owner.position[0];
                velocityZ = (this.owner.position[2] - pivotY);
                this.axis[0] = -1.0f;
                this.axis[1] = 0.0f;
                this.axis[2] = 0.0f;
            }
            // Unrotated camera spot, pivotY along +z from the owner; the rotations below swing it
            // around the owner.
            this.point[0] = this.owner.position[0];
            this.point[1] = 0.0f;
            this.point[2] = (this.owner.position[2] + pivotY);
            this.point[3] = 1.0f;
            if (marginX != 0) {
                this.transform.setIdentity();
                if (marginX == 2) {
                    // Steps 3 degrees toward -90 and snaps once within 3: from 0 the yaw runs -3,
                    // -6, ... -87, then -90.
                    if (marginZ > -87.0f) {
                        marginZ -= 3.0f;
                    }
                    else if (marginZ < -93.0f) {
                        marginZ += 3.0f;
                    }
                    else {
                        marginZ = -90.0f;
                    }
                    // Translate, rotate, translate back makes the rotation pivot on a vertical
                    // axis through the owner.
                    this.transform.postTranslate(this.owner.position[0], this.owner.position[1], this.owner.position[2]);
                    this.transform.postRotate(marginZ, 0.0f, 1.0f, 0.0f);
                    this.transform.postTranslate(-this.owner.position[0], -this.owner.position[1], -this.owner.position[2]);
                }
                else if (marginX == 3) {
                    if (marginZ < 87.0f) {
                        marginZ += 3.0f;
                    }
                    else if (marginZ > 93.0f) {
                        marginZ -= 3.0f;
                    }
                    else {
                        marginZ = 90.0f;
                    }
                    this.transform.postTranslate(this.owner.position[0], this.owner.position[1], this.owner.position[2]);
                    this.transform.postRotate(marginZ, 0.0f, 1.0f, 0.0f);
                    this.transform.postTranslate(-this.owner.position[0], -this.owner.position[1], -this.owner.position[2]);
                }
                else if (marginX == 1) {
                    // The sign picks the turning direction: positive yaw climbs to 180 (90 gives
                    // 93 ... 177, then 180), zero or negative yaw falls to -180.
                    if (marginZ > 0.0f) {
                        if (marginZ < 180 - 3) {
                            marginZ += 3.0f;
                        }
                        else if (marginZ > 180 + 3) {
                            marginZ -= 3.0f;
                        }
                        else {
                            marginZ = 180.0f;
                        }
                    }
                    else if (marginZ < -(180 + 3)) {
                        marginZ += 3.0f;
                    }
                    else if (marginZ > -(180 - 3)) {
                        marginZ -= 3.0f;
                    }
                    else {
                        marginZ = -180.0f;
                    }
                    this.transform.postTranslate(this.owner.position[0], this.owner.position[1], this.owner.position[2]);
                    this.transform.postRotate(marginZ, 0.0f, 1.0f, 0.0f);
                    this.transform.postTranslate(-this.owner.position[0], -this.owner.position[1], -this.owner.position[2]);
                }
                // Rotates point in place; only the x and z it produces are kept, since the height
                // is replaced next.
                this.transform.transform(this.point);
                // Height is set after the rotation, so the eye sits pivotX above the owner
                // whatever the angle.
                this.point[1] = this.owner.position[1] + pivotX;
                deltaX = (this.point[0] - position[0]);
                deltaY = (this.point[1] - position[1]);
                deltaZ = (this.point[2] - position[2]);
                // Adding the owner's own step keeps the camera moving with the owner on the frame
                // it moves.
                deltaX += this.owner.deltaX;
                deltaY += this.owner.deltaY;
                deltaZ += this.owner.deltaZ;
            }
            else if (Math.abs(marginZ) >= 3.0f) {
                this.transform.setIdentity();
                if (marginZ <= -3.0f) {
                    marginZ += 3.0f;
                }
                else if (marginZ >= 3.0f) {
                    marginZ -= 3.0f;
                }
                this.transform.postTranslate(this.owner.position[0], this.owner.position[1], this.owner.position[2]);
                this.transform.postRotate(marginZ, 0.0f, 1.0f, 0.0f);
                this.transform.postTranslate(-this.owner.position[0], -this.owner.position[1], -this.owner.position[2]);
                this.transform.transform(this.point);
                this.point[1] = this.owner.position[1] + pivotX;
                deltaX = (this.point[0] - position[0]);
                deltaY = (this.point[1] - position[1]);
                deltaZ = (this.point[2] - position[2]);
                deltaX += this.owner.deltaX;
                deltaY += this.owner.deltaY;
                deltaZ += this.owner.deltaZ;
            }
            else if (Math.abs(marginZ) >= 0.3f) {
                this.transform.setIdentity();
                this.transform.postTranslate(this.owner.position[0], this.owner.position[1], this.owner.position[2]);
                this.transform.postRotate(marginZ, 0.0f, 1.0f, 0.0f);
                this.transform.postTranslate(-this.owner.position[0], -this.owner.position[1], -this.owner.position[2]);
                // Zeroed only after postRotate has taken the leftover angle, so this frame still
                // swings by it.
                marginZ = 0.0f;
                this.transform.transform(this.point);
                this.point[1] = this.owner.position[1] + pivotX;
                deltaX = (this.point[0] - position[0]);
                deltaY = (this.point[1] - position[1]);
                deltaZ = (this.point[2] - position[2]);
                // With the next three lines this pulls 0.55 of the gap to the target on top of the
                // rotation offset.
                deltaX += (velocityX - position[0]) * 0.5f;
                deltaY += (velocityY - position[1]) * 0.5f;
                deltaZ += (velocityZ - position[2]) * 0.5f;
                deltaX += (velocityX - position[0]) * 0.05f;
                deltaY += (velocityY - position[1]) * 0.05f;
                deltaZ += (velocityZ - position[2]) * 0.05f;
                deltaX += this.owner.deltaX;
                deltaY += this.owner.deltaY;
                deltaZ += this.owner.deltaZ;
            }
            else {
                // Settled: close half the remaining gap each update, so a 10-unit gap moves 5,
                // then 2.5.
                deltaX = (velocityX - position[0]) * 0.5f;
                deltaY = (velocityY - position[1]) * 0.5f;
                deltaZ = (velocityZ - position[2]) * 0.5f;
            }
            GameScreen.instance.sprites.slideActor(GameScreen.instance.sprites.dirtyList, null, this);
            // Each jitter adds a uniform value in [-0.5, 0.5) per axis; after 8 jittered updates
            // the next one clears the flag.
            if (this.shaking) {
                if (this.shakeFrames > 0) {
                    --this.shakeFrames;
                    deltaX += (float)(VectorMath.random.nextFloat() - 0.5);
                    deltaY += (float)(VectorMath.random.nextFloat() - 0.5);
                    deltaZ += (float)(VectorMath.random.nextFloat() - 0.5);
                }
                else {
                    this.shaking = false;
                }
            }
            moveBy(deltaX, deltaY, deltaZ);
        }
        else {
            velocityY = (this.owner.position[1] + pivotX);
            // Orbit slowly around a point offset from the owner
            this.point[0] = 0.0f;
            this.point[1] = 0.0f;
            this.point[2] = pivotY;
            this.point[3] = 1.0f;
            this.transform.setIdentity();
            // One degree per update, wrapped so the yaw stays in (0, 360] once it passes 360.
            ++marginZ;
            if (marginZ > 360.0f) {
                marginZ -= 360.0f;
            }
            // Orbit centre is 7.5 along x and -15 along z from the owner; tmpVecA is a shared
            // static scratch array that this overwrites.
            VectorMath.tmpVecA[0] = this.owner.position[0] + 7.5f;
            VectorMath.tmpVecA[1] = this.owner.position[1];
            VectorMath.tmpVecA[2] = this.owner.position[2] - 15.0f;
            this.transform.postTranslate(VectorMath.tmpVecA[0], VectorMath.tmpVecA[1], VectorMath.tmpVecA[2]);
            this.transform.postRotate(marginZ, 0.0f, 1.0f, 0.0f);
            this.transform.postTranslate(-VectorMath.tmpVecA[0], -VectorMath.tmpVecA[1], -VectorMath.tmpVecA[2]);
            // Point is not offset by the owner, so the result is centre + R(point - centre) and
            // the orbit radius depends on where the owner stands.
            this.transform.transform(this.point);
            this.point[1] = this.owner.position[1] + pivotX;
            deltaX = (this.point[0] - position[0]);
            deltaY = (this.point[1] - position[1]);
            deltaZ = (this.point[2] - position[2]);
            // The full gap is applied, so the camera jumps straight onto the orbit point with no
            // easing.
            moveBy(deltaX, deltaY, deltaZ);
        }
        ((Transformable)this).setOrientation(marginZ, 0.0f, 1.0f, 0.0f);
        ((Transformable)this).postRotate(-(30), 1.0f, 0.0f, 0.0f);
        ((Transformable)this).getOrientation(this.orientation);
        // Orientation is yaw marginZ about Y followed by -30 degrees about X, read back as angle
        // and axis for the renderer.
        GameScreen.instance.sprites.renderer.system.setRotation(this.orientation);
    }
    
    /**
     * Sets both marginY and marginX to the mode and jumps the yaw straight to its angle (2: -90,
     * 3: 90, 0: 0, 1: 180), so update's stepping only moves when marginZ was changed elsewhere,
     * such as by the orbit branch. Other mode values leave the yaw as it was.
     */
    public final void onModeChanged(final int marginX) {
        super.marginY = marginX;
        this.marginX = marginX;
        if (this.marginX == 2) {
            this.marginZ = -90.0f;
        }
        else if (this.marginX == 3) {
            this.marginZ = 90.0f;
        }
        else if (this.marginX == 0) {
            this.marginZ = 0.0f;
        }
        else if (this.marginX == 1) {
            this.marginZ = 180.0f;
        }
    }
    
    /**
     * Takes the first three entries as an absolute position and moves the camera there in one
     * step; the array needs at least three entries.
     */
    public final void applyMatrix(final float[] array) {
        deltaX = array[0] - position[0];
        deltaY = array[1] - position[1];
        deltaZ = array[2] - position[2];
        moveBy(deltaX, deltaY, deltaZ);
    }
}
