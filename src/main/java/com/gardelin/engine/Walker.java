/*
 * Moves and turns one scene object a frame at a time, and tracks its activation, cell and spawner
 * bookkeeping. Order methods store a goal in goal or goalPoint, an orderType and bits in flags,
 * and act only on the next update call. update reads the bits in a fixed order: bit 1 applies a
 * facing at once, bit 8 starts a gradual turn, bit 4 walks along the new heading and bit 2 steers
 * toward goalPoint. It then clears all orders, advances stepTurn and the travel distance, checks
 * collisions and the cell, and calls moveBy. Each frame's outcome is left in arrived, turnFinished
 * and the events bits. activate and deactivate call the script listeners and keep the spawner and
 * world counts.
 */
package com.gardelin.engine;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.m3g.Transformable;

import com.gardelin.app.MainMidlet;
import com.gardelin.collision.Collider;
import com.gardelin.math.VectorMath;
import com.gardelin.scene.Chaser;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.Turret;
import com.gardelin.script.action.GotoPosAction;

/**
 * Handles per-frame turning and movement for scene objects.
 * An order (face an angle, a direction index, a node or a direction, turn
 * toward a direction, walk or steer toward a point) is stored and applied on
 * the next update, which then turns gradually, moves with collision checks
 * and records events.
 *
 * Order types: 1 = face angle, 2 = face node/point, 4 = set direction index,
 *              8 = face direction, 16 = rotate by angle.
 * Direction indices are 45-degree steps: 8 = 0, 9 = 45, 1 = 90, 4 = 180 etc.
 * The scratch[] field holds the previous (x, z) heading while an order is applied.
 */
public class Walker extends Component {
    /**
     * Facing on the XZ plane; applyOrder and rotateBy change it together with the node orientation
     * so the two stay in step.
     */
    public float[] heading;

    /**
     * Direction that update moves along: a copy of heading for walk orders, or the XZ direction
     * from subtractXZ of position and goalPoint for steer orders.
     */
    public float[] targetHeading;

    /**
     * Set by computeTargetPoint to the point lying remaining units ahead along targetHeading.
     */
    public float[] projectedPoint; // world position

    /**
     * Distance added to travelled on each update call; it is zeroed on arrival.
     */
    public float speed; // linear speed

    /**
     * Copied from turnRate when a gradual turn starts; finishTurn and the last stepTurn set it
     * back to zero.
     */
    private float turnStep; // angular speed per frame

    public static final float[] UP_AXIS = { 0.0f, 1.0f, 0.0f };

    /**
     * One-shot order bits that update reads and then clears: 1 apply a facing now, 2 steer toward
     * goalPoint, 4 walk along heading, 8 start a gradual turn.
     */
    public int flags;

    /**
     * Value 1 makes a move use moveSpeed as its per-frame speed.
     */
    private byte speedMode;

    private float moveSpeed;

    /**
     * Subtracted from the distance to the goal, so the move ends this far short of the goal.
     */
    private float stopDistance;

    private float turnRate; // angular speed per frame

    /**
     * Target of steerTo. It is kept apart from goal so a steer order does not overwrite a pending
     * facing order.
     */
    public float[] goalPoint;

    /**
     * Holds a compass index after an order of type 4. Orders of type 1 and 16 store 16, type 2
     * stores 32 and type 8 stores 64, which marks the facing as no longer a compass step.
     */
    public byte directionIndex = 0;

    /**
     * Lets an order of type 4 reapply the same index when the previous applied order was of
     * another type.
     */
    private byte lastOrderType;

    private float angle;

    /**
     * Picks the branch of applyOrder; update resets it to 0 each frame.
     */
    private byte orderType;

    private byte orderDirection;

    /**
     * Meaning depends on orderType: an angle in [0] for types 1 and 16, a direction for type 8, a
     * world point for type 2.
     */
    private float[] goal;

    /**
     * distSq, distance and invDistance are written by case 2 of applyOrder from the goal offset,
     * and are all 0 when the goal coincides with position.
     */
    private float distSq;

    private float distance;

    private float invDistance;

    /**
     * Distance actually covered this frame, after capping at the remaining distance.
     */
    private float stepAmount;

    /**
     * This frame's displacement; the collision check can zero it before moveBy runs.
     */
    public float deltaX;

    public float deltaY;

    public float deltaZ;

    /**
     * Candidate position for the collision gather, computed as position plus the deltas.
     */
    public float[] nextPosition;

    /**
     * True while the move has a finite remaining distance. When it is false and moving is true,
     * each frame steps by the full speed.
     */
    private boolean pathing;

    /**
     * True only for the frame in which a move ends or is found already within 0.03 of the goal;
     * update resets it first thing.
     */
    public boolean arrived;

    /**
     * Distance left to cover, measured from where the move started. travelled grows toward it.
     */
    public float remaining;

    public float travelled;

    /**
     * Set for one frame when a gradual turn completes.
     */
    public boolean turnFinished;

    /**
     * turnTotal is the size of the turn, turnDone the amount turned so far and turnSign its
     * direction (+1 or -1).
     */
    private float turnTotal;

    private float turnDone;

    private float turnSign;

    public boolean moving;

    public boolean turning;

    /**
     * Bits for this frame: 1 reached the goal, 2 turn completed, 4 blockers found. Cleared at the
     * start of each update.
     */
    public int events;

    /**
     * Called from activate; setListener key 8 sets it.
     */
    private script.runtime.core.api.ScriptFunction onStartListener; // reference to listener

    private script.runtime.core.api.ScriptFunction onStopListener; // reference to listener

    private script.runtime.core.api.ScriptFunction onArriveListener; // reference to listener

    /**
     * Static, so every instance shares it; it holds values only during a single applyOrder call.
     */
    private static float[] scratch = new float[3]; // (x,z)

    /**
     * update sets its status to 1 and drops the link on the frame the walk reaches its goal.
     */
    public GotoPosAction pendingTask; // linked task for arrival handling

    public Collider currentCell; // collision region/cell

    /**
     * Incremented by activate and zeroed by reset, load and clearState.
     */
    public int useCount; // reference count

    public boolean active;

    public long lastTime;

    /**
     * Emptied before and after each collision gather; if it is non-empty after a gather, canMove
     * decides whether the step is blocked.
     */
    public Vector blockers;

    public Chaser route;

    /**
     * Heading arrays have 4 slots while position-like arrays have 3. The object starts hidden and
     * inactive until activate runs.
     */
    protected Walker() {

        heading = new float[4]; // forward direction
        targetHeading = new float[4]; // target 3D vector

        nextPosition = new float[3];

        goal = new float[3];
        goalPoint = new float[4];
        projectedPoint = new float[3];

        flagBits |= 1048576;
        visible = false;
        active = false;
        blockers = new Vector();
    }

    /**
     * Sets a target facing angle for this walker.
     */
    public final void faceAngle(float angle) {

        // Clearing turning stops a gradual turn already in progress. The angle is in degrees,
        // since applyOrder passes it through Math.toRadians.
        turning = false;
        flags |= 1;
        orderType = 1;

        goal[0] = angle;
    }

    /**
     * Queues a direction index to face.
     */
    public final void setDirection(byte idx) {

        turning = false;
        flags |= 1;
        orderType = 4;
        // applyDirectionIndex looks the index up. Indices it does not list leave heading unchanged
        // but still reapply the previous angle field.
        orderDirection = idx;
    }

    /**
     * Queues facing along the given XZ direction.
     */
    public final void faceDirection(float x, float y, float z) {

        turning = false;
        flags |= 1;
        goal[0] = x;
        // The Y part is dropped. The half-angle values in applyOrder match the real turn only when
        // (x, z) has unit length.
        goal[1] = 0.0f;
        goal[2] = z;
        orderType = 8;
    }

    /**
     * Queues facing toward the given node's position.
     */
    public final void followNode(final SceneNode nodel) {

        // The position is copied now, so later movement of the node is not followed.
        final float[] pos = nodel.position;
        turning = false;
        flags |= 1;
        goal[0] = pos[0];
        goal[1] = pos[1];
        goal[2] = pos[2];

        orderType = 2;
    }

    /**
     * Turns this walker gradually toward the given direction at the given rate.
     */
    public final void alignTo(float[] goalPos, float speed) {

        // Sets bit 8 and not bit 1, so update starts a gradual turn of turnRate per frame instead
        // of snapping.
        flags |= 8;
        goal[0] = goalPos[0];
        goal[1] = goalPos[1];
        goal[2] = goalPos[2];

        orderType = 8;
        turnRate = speed;
    }

    /**
     * Sets the turn speed per frame.
     */
    public final void setTurnRate(float speed) {

        turnRate = speed;
    }

    /**
     * Returns true when the heading matches the movement direction on X and Z.
     */
    public final boolean isAligned() {

        // Only X and Z are compared; Y differences are ignored.
        if (!VectorMath.isNearZeroAbs(heading[0] - targetHeading[0])) {
            return false;
        }

        if (!VectorMath.isNearZeroAbs(heading[2] - targetHeading[2])) {
            return false;
        }

        return true;
    }

    /**
     * Walk towards the specified 2d position
     */
    public final void walkTo(final float[] goalPos, final float speed) {

        // Assigning 5 (bits 1 and 4) drops any other pending bits. Bit 1 makes applyOrder case 2
        // point heading at the goal and measure distance, and bit 4 then walks that distance.
        flags = 5;
        goal[0] = goalPos[0];
        goal[1] = goalPos[1];
        goal[2] = goalPos[2];
        orderType = 2;
        speedMode = 1;
        moveSpeed = speed;
        stopDistance = 0f;
    }

    /**
     * Walks to the specified point and stops the specified distance short
     * of it
     */
    public final void walkToStop(final float[] goalPos, final float speed,
                                 final float stopDist) {

        flags = 5;
        goal[0] = goalPos[0];
        goal[1] = goalPos[1];
        goal[2] = goalPos[2];
        orderType = 2;
        speedMode = 1;
        moveSpeed = speed;
        stopDistance = stopDist;
    }

    /**
     * Walks toward a node and stops the given distance short of its position.
     */
    public final void followNodeBy(final SceneNode node, final float speed,
                                   final float stopDist) {

        walkToStop(node.position, speed, stopDist);
    }

    /**
     * Moves straight towards the specified point at the specified speed
     * without changing the heading.
     */
    public final void steerTo(final float[] posGoal, final float speed) {

        // Clears a pending walk (bit 4) as well as a previous steer, and keeps the other bits.
        flags &= ~(2 | 4);
        flags |= 2;

        goalPoint[0] = posGoal[0];
        goalPoint[1] = posGoal[1];
        goalPoint[2] = posGoal[2];

        speedMode = 1;
        moveSpeed = speed;
        stopDistance = 0f;
    }

    /**
     * Applies the pending facing/direction order to the walker.
     * The order type is stored in orderType by faceAngle/setDirection/etc.
     */
    public final void applyOrder() {

        switch (orderType) {

            case 1:

                // Case 1 worked example: angle 90 gives heading (sin 90, cos 90) = (1, 0), the
                // same value the table gives for direction index 1.
                lastOrderType = orderType;

                angle = goal[0];

                heading[0] = (float) Math.sin(Math.toRadians(angle));
                heading[2] = (float) Math.cos(Math.toRadians(angle));
                setOrientation(angle, 0.0f, 1.0f, 0.0f);
                directionIndex = 16;
                break;

            case 4:

                // When the last order was also of type 4 and the index has not changed, nothing is
                // reapplied.
                if (lastOrderType != orderType) {

                    lastOrderType = orderType;
                    directionIndex = orderDirection;
                    applyDirectionIndex();
                } else if (orderDirection != directionIndex) {

                    directionIndex = orderDirection;

                    applyDirectionIndex();
                }
                break;

            case 8:

                // The dot product is the cosine of the turn; clamping keeps sqrt below from
                // getting a negative value through rounding.
                float dotGoal = VectorMath.clamp(goal[0] * heading[0] + goal[2]
                        * heading[2], -1f, 1f);

                // Skipped when the goal is already aligned with heading, since the turn would be
                // zero.
                if (!VectorMath.isNearZeroAbs(1f - dotGoal)) {

                    final float sign = VectorMath.crossXZ(heading, goal);

                    // Half-angle identities: sin(t/2) = sqrt((1 - cos t) / 2) and cos(t/2) =
                    // sqrt((1 + cos t) / 2), the form a rotation about Y takes. For example,
                    // heading (0, 1) and goal (1, 0) give dot 0 and both values 0.7071, a
                    // 90-degree turn; crossXZ picks the side.
                    float sinHalf = (float) Math.sqrt((1 - dotGoal) * 0.5f);
                    final float cosHalf = (float) Math
                            .sqrt((dotGoal + 1) * 0.5f);

                    if (sign < 0f) {
                        sinHalf = -sinHalf;
                    }
                    rotate(0f, sinHalf, 0f, cosHalf);
                }
                // heading takes the goal direction even when the rotation was skipped, so the two
                // agree afterward.
                VectorMath.normalizeXZInto(heading, goal);
                directionIndex = 64;

                break;

            case 16:

                directionIndex = 16;

                VectorMath.rotateAboutAxis(heading, UP_AXIS, goal[0]);
                postRotate(goal[0], 0f, 1f, 0f);
                break;

            case 2:

                lastOrderType = orderType;
                // copy current direction to scratch
                scratch[0] = heading[0];
                scratch[2] = heading[2];

                // heading briefly holds the raw offset to the goal. For example, position (0, 0,
                // 0) and goal (3, 0, 4) give distSq 25, distance 5 and heading (0.6, 0.8).
                heading[0] = goal[0] - position[0];
                heading[2] = goal[2] - position[2];

                distSq = heading[0] * heading[0] + heading[2] * heading[2];

                // A goal on the current position restores the old heading instead of leaving a
                // zero vector. Distance 0 then makes the walk branch report arrival at once.
                if (VectorMath.isNearZero(distSq)) {

                    heading[0] = scratch[0];
                    heading[2] = scratch[2];

                    distSq = 0.0f;
                    distance = 0.0f;
                    invDistance = 0.0f;
                } else {

                    distance = (float) Math.sqrt(distSq);
                    invDistance = 1f / distance;

                    heading[0] *= invDistance;
                    heading[2] *= invDistance;

                    float angleRad = scratch[0] * heading[0] + scratch[2] * heading[2]; // dot product of old

                    // and new direction

                    angleRad = VectorMath.clamp(angleRad, -1f, 1f);

                    // Same half-angle rotation as case 8, turning from the saved old heading to
                    // the new one.
                    if (!VectorMath.isNearZeroAbs(1f - angleRad)) {

                        final float cross = VectorMath.crossXZ(scratch, heading);

                        float sin = (float) Math.sqrt((1 - angleRad) * 0.5f);
                        final float cos = (float) Math.sqrt((angleRad + 1) * 0.5f);

                        if (cross < 0f) {
                            sin = -sin;
                        }
                        rotate(0f, sin, 0f, cos); // rotate oriented object
                    }
                }
                directionIndex = 32;
                break;

        }
    }

    /**
     * Finishes the active turn and clears turning state.
     */
    public final void finishTurn() {

        // turnFinished is raised only if a turn was running, so calling this on an idle walker
        // reports nothing.
        if (turning) {
            turnFinished = true;
        }

        turning = false;

        turnStep = 0.0f;
    }

    public final void finishMove() {

        // arrived is raised only if a move was running.
        if (moving) {
            arrived = true;
        }

        moving = false;
        speed = 0.0f;
    }

    public final void saveTargetHeading() {

        // Makes the next movement follow the current facing.
        targetHeading[0] = heading[0];
        targetHeading[1] = heading[1];
        targetHeading[2] = heading[2];
    }

    /**
     * Sets the movement direction opposite to the heading.
     */
    public final void saveReverseHeading() {

        targetHeading[0] = -heading[0];
        targetHeading[1] = -heading[1];
        targetHeading[2] = -heading[2];
    }

    private void applyDirectionIndex() {

        // Angles are measured from +Z toward +X, so heading = (sin a, cos a); for example, index 9
        // gives 45 and (0.7071, 0.7071). Indices not listed leave angle and heading as they were.
        switch (directionIndex) {

            case 1:
                angle = 90.0f;
                heading[0] = 1.000f;
                heading[2] = 0.000f;
                break;
            case 2:
                angle = 270.0f;
                heading[0] = -1.000f;
                heading[2] = 0.000f;
                break;
            case 8:
                angle = 0.0f;
                heading[0] = 0.000f;
                heading[2] = 1.000f;
                break;
            case 5:
                angle = 135.0f;
                heading[0] = 0.70710677f;
                heading[2] = -0.70710677f;
                break;
            case 10:
                angle = 315.0f;
                heading[0] = -0.70710677f;
                heading[2] = 0.70710677f;
                break;
            case 9:
                angle = 45.0f;
                heading[0] = 0.70710677f;
                heading[2] = 0.70710677f;
                break;
            case 6:
                angle = 225.0f;
                heading[0] = -0.70710677f;
                heading[2] = -0.70710677f;
                break;
            case 4:
                angle = 180.0f;
                heading[0] = 0.000f;
                heading[2] = -1.000f;
                break;
        }

        setOrientation(angle, 0f, 1f, 0f);
    }

    /**
     * Per-step hook for subclasses; does nothing here.
     */
    public void onStep(final int deltaTime) {
    }

    /**
     * Faces direction index 4 when none of the low load flag bits is set.
     */
    public void postLoad() {

        // Checks the low four bits of loadFlags.
        if ((loadFlags & 15) == 0) {
            stopAndFace((byte) 4);
        }
    }

    /**
     * Runs one frame: applies pending orders, turns, moves with collision
     * checks and records the resulting events.
     */
    public void update(final GameScreen game, final int deltaTime) {

        // Order of steps: preparation and the superclass update, then the per-frame outputs are
        // reset, the orders are consumed and cleared, and finally the turn and movement are
        // advanced.
        prepareUpdate();

        super.update(game, deltaTime);

        arrived = false;
        turnFinished = false;
        events = 0;

        // If bits 1 and 8 are both set, only the immediate order runs, and both bits are cleared
        // further down.
        if ((flags & 1) != 0) {

            applyOrder();
        } else if ((flags & 8) != 0) {

            float angleRad = 0f;

            // Only orderType 8 produces a nonzero angle; otherwise the angle stays 0 and the turn
            // counts as already done.
            switch (orderType) {

                case 8:
                    angleRad = SceneNode.angleBetween(heading, goal);
                    break;
            }

            if (angleRad > 0f) {

                turnSign = 1f;
                turnTotal = angleRad;
            } else {

                turnTotal = -angleRad;
                turnSign = -1f;
            }

            // An angle within 0.001 of zero is done at once. This sets arrived, which also zeroes
            // speed further down.
            if (-0.001 <= angleRad && angleRad <= 0.001) {

                turning = false;
                turnStep = 0.0f;
                arrived = true;
                turnDone = 0.0f;
            } else {

                turnStep = turnRate;
                turning = true;
                turnDone = 0;
            }
        }

        // Relies on distance having been computed by applyOrder earlier in this same frame, which
        // walkTo ensures by also setting bit 1.
        if ((flags & 4) != 0) {

            travelled = 0.0f;
            remaining = distance;
            moving = false;
            pathing = false;

            targetHeading[0] = heading[0];
            targetHeading[1] = heading[1];
            targetHeading[2] = heading[2];

            remaining = remaining - stopDistance;

            // Moves shorter than 0.03 after subtracting stopDistance end at once with no movement.
            if (remaining <= 0.03f) {

                speed = 0.0f;
                remaining = 0.0f;
                arrived = true;
            } else {

                if (speedMode == 1) {
                    speed = moveSpeed;
                } else if (speedMode == 2) {
                    speed = remaining / 0.0f;
                }

                moving = true;
                pathing = true;
                computeTargetPoint();
            }
        } else if ((flags & 2) != 0) {

            travelled = 0.0f;
            moving = false;
            pathing = false;

            VectorMath.subtractXZ(position, goalPoint, targetHeading);

            remaining = VectorMath.normalizeXZ(targetHeading);

            remaining = remaining - stopDistance;

            if (remaining <= 0.03f) {

                speed = 0.0f;
                remaining = 0.0f;
                arrived = true;
            } else {
                if (speedMode == 1) {
                    speed = moveSpeed;
                } else if (speedMode == 2) {
                    speed = remaining / 0.0f;
                }

                moving = true;
                pathing = true;
                computeTargetPoint();
            }
        }

        // Orders are one-shot; each one is consumed in the frame it is read.
        orderType = 0;
        flags = 0;

        if (arrived) {

            stepAmount = 0.0f;
            travelled = 0.0f;
            speed = 0.0f;
        }

        if (turning) {

            stepTurn();
        }

        if (moving) {

            if (pathing) {

                stepAmount = 0.0f;

                // Worked example: distance 5, stopDistance 1 and speed 1.5 give remaining 4.
                // travelled goes 1.5, then 3.0; on the third frame 4.5 is capped to 4, stepping
                // 1.0 and setting arrived.
                float newTravelled = travelled + speed;

                if (newTravelled > remaining) {

                    newTravelled = remaining;
                    arrived = true;

                    // The arrival event and the task completion happen only on the capped frame.
                    events |= 1;

                    pathing = false;

                    if (pendingTask != null) {
                        pendingTask.status = 1;

                        pendingTask = null;
                    }
                }

                stepAmount = newTravelled - travelled;
                travelled = newTravelled;
            } else {

                stepAmount = speed;
            }

            deltaZ = 0.0f;
            deltaY = 0.0f;
            deltaX = 0.0f;

            if (!VectorMath.isNearZeroAbs(stepAmount)) {

                deltaX = stepAmount * targetHeading[0];
                deltaZ = stepAmount * targetHeading[2];

                deltaX = stepAmount * targetHeading[0];
                deltaZ = stepAmount * targetHeading[2];
            }

            // Collision checks run only while flagBits bit 2 is set; activate copies that bit from
            // loadFlags.
            if ((flagBits & 2L) != 0) {

                nextPosition[0] = position[0] + deltaX;
                nextPosition[1] = position[1] + deltaY;
                nextPosition[2] = position[2] + deltaZ;

                // Cleared so the gather starts from an empty list.
                blockers.removeAllElements();
                boolean blocked = GameScreen.instance.sprites
                        .gatherCollisions(this);

                if (blockers.size() > 0) {

                    // canMove's result becomes the blocked value. The version here returns true,
                    // so any blocker cancels the step unless a subclass overrides it.
                    blocked = canMove();
                    events |= 4;
                    blockers.removeAllElements();
                }

                if (blocked) {
                    deltaX = deltaY = deltaZ = 0f;
                }
            }

            // Runs after the collision check, so the cell test uses the deltas as they will be
            // applied.
            updateCell();

            if (pendingBehaviorIndex != -1) {
                applyPendingBehavior();
            }

            moveBy(deltaX, deltaY, deltaZ);

            // When this flag bit is set, a hit in the level map stores the loader and switches the
            // screen to phase 2.
            if ((flagBits & 0x4000000000000L) != 0) {

                GameScreen.instance.loader = GameScreen.instance.levelMap.findCollision(this);

                if (GameScreen.instance.loader != null) {
                    GameScreen.instance.phase = 2;
                }
                return;
            }
        } else {

            // A walker that is not moving reports zero displacement.
            deltaX = deltaY = deltaZ = 0.0f;
        }
    }

    public void prepareUpdate() {

        onPrepare();
    }

    private void computeTargetPoint() {

        // For example, position (0, 0, 0), targetHeading (0.6, 0, 0.8) and remaining 4 give (2.4,
        // 0, 3.2).
        projectedPoint[0] = targetHeading[0] * remaining + position[0];
        projectedPoint[1] = targetHeading[1] * remaining + position[1];
        projectedPoint[2] = targetHeading[2] * remaining + position[2];
    }

    /**
     * Stores the start, stop and arrive listeners; other keys go to the superclass.
     */
    public void setListener(final int key, final Object value) {

        // Keys 8, 9 and 10 map to the listeners called by activate, deactivate and fireArrive.
        switch (key) {

            case 8:
                onStartListener = (script.runtime.core.api.ScriptFunction) value;
                break;
            case 9:
                onStopListener = (script.runtime.core.api.ScriptFunction) value;
                break;
            case 10:
                onArriveListener = (script.runtime.core.api.ScriptFunction) value;
                break;
            default:
                super.setListener(key, value);
        }
    }

    public boolean canMove() {

        return true;
    }

    public void updateCell() {

        final float x = position[0] + deltaX;
        final float y = position[1] + deltaY;
        final float z = position[2] + deltaZ;

        Collider region;

        // The cell is kept while it still contains the target XZ point, which saves a lookup every
        // frame.
        if (currentCell != null) {
            if (currentCell.contains(x, z)) {
                return;
            }
        }

        region = findCell(x, y, z);

        // A new cell replaces the old one. With no cell found, the old cell, if any, gets the
        // object and target through constrain; with neither, nothing happens.
        if (region != null) {
            currentCell = region;
        }
        else if(currentCell == null){
        } else {
            currentCell.constrain(this, x, z);
        }
    }

    protected void faceAndApply(final float angle) {

        faceAngle(angle);
        applyOrder();
    }

    /**
     * Inverse of applyDirectionIndex for exact multiples of 45 from 0 to 315, within the
     * isNearZeroAbs tolerance. Any other angle, including 360 or negative angles, returns 0, an
     * index applyDirectionIndex does not list.
     */
    public static byte angleToDirection(float angle) {

        if (VectorMath.isNearZeroAbs(angle)) {
            return (8);
        }

        if (VectorMath.isNearZeroAbs(angle - 45f)) {
            return (9);
        }

        if (VectorMath.isNearZeroAbs(angle - 90f)) {
            return (1);
        }

        if (VectorMath.isNearZeroAbs(angle - 135f)) {
            return (5);
        }

        if (VectorMath.isNearZeroAbs(angle - 180f)) {
            return (4);
        }

        if (VectorMath.isNearZeroAbs(angle - 225f)) {
            return (6);
        }

        if (VectorMath.isNearZeroAbs(angle - 270f)) {
            return (2);
        }

        if (VectorMath.isNearZeroAbs(angle - 315f)) {
            return (10);
        }

        return 0;
    }

    /**
     * Faces direction index 4 and applies it at once.
     */
    public final void stopAndFace(final byte dir) {

        setDirection((byte) 4);
        applyOrder();
    }

    /**
     * Turns to face the specified node at once.
     * 
     * @param nodel The node to face
     */
    public final void snapToNode(final SceneNode nodel) {

        followNode(nodel);
        applyOrder();
    }

    /**
     * Rotates the orientation and the heading about the Y axis.
     * @param angle The rotation angle
     */
    public final void rotateBy(final float angle) {

        // The orientation and heading turn by the same angle so they stay in step.
        postRotate(angle, 0f, 1f, 0f);

        VectorMath.rotateAboutAxis(heading, UP_AXIS, angle);
    }

    public void stepTurn() {

        // This local holds turnDone before the increment, not the field of the same name.
        final float remaining = turnDone;
        turnDone += turnStep;

        float step = turnStep;

        // The last step is trimmed so the turns add up exactly to turnTotal. For example, a total
        // of 1.0 at 0.4 per step turns 0.4, 0.4, then 0.2.
        if (turnDone > turnTotal) {
            step = turnTotal - remaining;
            turnDone = 0.0f;

            turning = false;
            turnFinished = true;
            events |= 2;
        }

        final float dA = step * turnSign;

        if (turnFinished) {
            turnStep = 0.0f;
        }

        rotateBy(dA);
    }

    /**
     * Faces the angle given as the second argument at once.
     */
    public final void faceYAngle(final float x, final float y, final float z) {
        faceAndApply(y);
    }

    /**
     * Finds the region/cell that contains the given point.
     */
    public static Collider findCell(final float x, final float y, final float z) {

        SpriteWorld sgArray = GameScreen.instance.sprites;

        return sgArray.findRegionAt(x, y, z);
    }

    public void activate() {

        useCount++;
        visible = true;

        lastTime = 0L;
        // Copies bit 2 of loadFlags, which enables collision checks in update.
        flagBits |= (2L & loadFlags);

        // The cell is looked up only when none is known yet.
        if (currentCell == null) {

            currentCell = GameScreen.instance.sprites.findRegion(this);
        }

        if (onStartListener != null) {

            MainMidlet.console.call(onStartListener, this);
        }

    }

    /**
     * Invokes the arrival listener callback.
     */
    public final void fireArrive() {
        if (onArriveListener != null) {
            MainMidlet.console.call(onArriveListener, this);
        }
    }

    /**
     * Returns false while the delay since the last spawn has not elapsed or
     * while the world actor is within the radius.
     */
    public final boolean isReady() {

        final GameScreen game = ((GameScreen) GameScreen.instance);
        final SpriteWorld sgArray = game.sprites;

        if ((flagBits & 0x20000000L) != 0) {

            final long time = game.playTime;
            final long elapsed = time - sgArray.lastTime;

            // lodLevel serves here as the delay, in playTime units, since the world's lastTime.
            if (elapsed < lodLevel) {
                return (false);
            }
        }

        if ((flagBits & 0x40000000L) != 0) {

            final Actor world = game.world;

            if (VectorMath.distanceSquaredXZ(world.position, position) < radiusSq) {
                return (false);
            }
        }

        return true;
    }

    public void deactivate() {

        if (onStopListener != null) {

            MainMidlet.console.call(onStopListener, this);
        }

        currentCell = null;
        visible = false;

        // A spawned object gives its place back: both counts go down and the spawner's timer
        // restarts. The exhausted listener fires only when the spawner can spawn no more and none
        // of its objects remain.
        if (spawner != null) {

            final Turret generator = spawner;

            generator.spawnedCount--;

            final GameScreen game = ((GameScreen) GameScreen.instance);

            final SpriteWorld sgArray = game.sprites;

            sgArray.activeCount--;

            flagBits &= ~0x8000000000000L;

            flagBits &= ~0x8000000000L;

            generator.timerStart = game.playTime;

            if (generator.exhaustedListener != null) {

                if (!generator.canSpawn() && generator.spawnedCount == 0) {

                    MainMidlet.console.call(generator.exhaustedListener, generator);
                }
            }
        } else {

            // An object without a spawner is removed from the sprite world.
            final GameScreen game = ((GameScreen) GameScreen.instance);
            game.sprites.removeObject(this);
        }

        flagBits &= ~0x8000000000000L;

        flagBits &= ~8L;

        flagBits &= ~2L;
        flagBits &= ~0x10000000L;

        route = null;
    }

    /**
     * Resets internal fields to their default state.
     */
    public final void reset() {

        super.reset();

        useCount = 0;

        currentCell = null;
        active = false;

        onStartListener = null;
        onStopListener = null;
        onArriveListener = null;
    }

    // return sector mask that indicates direction of point in world space
    private int sectorMask(final float x, final float y, final float[] dir) {

        // The second argument is a Z coordinate; callers pass position[2]. dir is overwritten with
        // the normalized XZ direction to the point.
        dir[0] = x - position[0];
        dir[2] = y - position[2];

        dir[1] = 0f;

        VectorMath.normalizeXZ(dir);

        final float angle = VectorMath.dotXZ(dir, heading);

        // The sign of the Y component of the cross product tells which side of the heading the
        // point lies on.
        VectorMath.cross(dir, heading, VectorMath.tmpVecB);

        final float crossY = VectorMath.tmpVecB[1];

        int sector;

        // The thresholds are the cosines of 15, 45, 75, 105, 135 and 165 degrees, which split the
        // circle into 12 sectors of 30 degrees. Sector 0 is centered ahead and sector 6 behind;
        // sectors 1 to 5 lie on one side and 7 to 11 on the other.
        if (angle >= 0.965925826) {

            sector = 0;
        } else if (angle >= 0.707106781) {

            if (crossY >= 0) {

                sector = 11;
            } else {

                sector = 1;
            }
        } else if (angle >= 0.258819045) {

            if (crossY >= 0) {

                sector = 10;
            } else {

                sector = 2;
            }
        } else if (angle >= -0.258819045) {

            if (crossY >= 0) {

                sector = 9;
            } else {

                sector = 3;
            }
        } else if (angle >= -0.707106781) {

            if (crossY >= 0) {

                sector = 8;
            } else {

                sector = 4;
            }
        } else if (angle >= -0.965925826) {

            if (crossY >= 0) {

                sector = 7;
            } else {

                sector = 5;
            }
        } else {

            sector = 6;
        }

        // Returns a one-bit mask; for example, a point straight ahead gives 1 and a point directly
        // behind gives 64.
        return 1 << sector;
    }

    /**
     * Works on sector numbers 0 to 11, not on the masks from sectorMask. For example, 1 minus 3
     * gives -2, which wraps to 10. A single wrap is added, so amt should not exceed 12.
     */
    public static int minusDirection(int sector, final int amt) {

        sector -= amt;

        if (sector < 0) {
            sector += 12;
        }

        return sector;
    }

    public static int prevDirection(final int sector) {

        return minusDirection(sector, 1);
    }

    /**
     * For example, 11 plus 2 gives 13, which wraps to 1.
     */
    public static int plusDirection(final int dir, final int amt) {

        int sector = dir + amt;

        if (sector >= 12) {
            sector -= 12;
        }

        return sector;
    }

    public static int nextDirection(final int sector) {

        return plusDirection(sector, 1);
    }

    public final int directionOf(final SceneNode publicNode) {

        // Uses the shared scratch vector VectorMath.tmpVecA for the direction, overwriting it.
        return sectorMask(publicNode.position[0], publicNode.position[2], VectorMath.tmpVecA);
    }

    /**
     * Gets the direction of a node relative this one
     * 
     * @param d result will be a direction
     */
    public final int sectorOfNode(final SceneNode publicNode, final float d[]) {

        return sectorMask(publicNode.position[0], publicNode.position[2], d);
    }

    public final void load(final DataInputStream din) {

        super.readExtra(din);

        route = null;
        useCount = 0;
    }

    public void restart() {

        clearState();
    }

    public void clearState() {

        active = false;
        useCount = 0;

        // finishMove and finishTurn can raise arrived and turnFinished, so those are cleared after
        // the calls.
        finishMove();

        finishTurn();

        arrived = false;
        turnFinished = false;
        events = 0;

        currentCell = null;
        pendingTask = null;

        visible = false;
        spawner = null;

        route = null;

        setPosition(0f, 0f, 0f);

        flagBits &= ~0x8000000000000L;

        lodLevel = -1;
    }

}
