package com.gardelin.scene2;

import javax.microedition.m3g.Node;

/**
 * Plays back an animation on an M3G node.
 *
 * Lifecycle:
 * 1. start() — add the animation to its targets and reset state
 * 2. advance() — apply and advance the animation
 * 3. stop() — remove the animation from its targets
 * 4. reset() — reset time/state
 */
public abstract class AnimationPlayer {

    /** Id read together with the clip data */
    public int trackId;

    /** Total animation duration. -1 = not initialized */
    public int duration;

    /** Whether the animation loops */
    public boolean loop;

    /** Current animation time */
    public int time;

    /** Number of advance calls since start */
    public int updateCount;

    /**
     * Called when the animation becomes active.
     */
    public abstract void start();

    /**
     * Called when the animation deactivates.
     */
    public abstract void stop();

    /**
     * Apply the animation to the target node and advance it by the given delta time.
     *
     * @param target  The M3G node to animate
     * @param deltaMs Time elapsed since last frame
     * @return Animation state before this call: 0=playing, 1=end reached (looping), 2=end reached (one-shot).
     */
    public abstract int advance(javax.microedition.m3g.Node target, int deltaMs);

    /** Reset animation to frame 0 */
    public abstract void reset();
}
