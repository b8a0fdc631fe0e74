package com.gardelin.scene.m3g;

import com.gardelin.scene2.AnimationPlayer;

import java.util.Vector;

import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

public final class KeyframeAnimation extends AnimationPlayer {

    /** KeyframeSequence list loaded from M3G */
    public Vector sequences;

    /** Pairs of (targetNode, animTrack) for add/remove */
    public Vector tracks;

    /**
     * 0=playing, 1=end reached while looping, 2=end reached (one-shot)
     */
    private int state;

    /**
     * Duration stays -1 until a loader sets it; tracks stays null until update builds it, so start
     * and stop must come after that.
     */
    public KeyframeAnimation() {
        sequences = new Vector();
        duration = -1;
    }

    /**
     * Add all AnimationTracks to their target M3G Object3D nodes.
     */
    public final void start() {
        int n;
        updateCount = 0;
        time = 0;
        state = 0;

        n = tracks.size();

        // Tracks holds flat pairs, target at even index and its AnimationTrack at the next odd
        // index, so the step is 2.
        for (int i = 0; i < n; i += 2)
        {
            ((Object3D) tracks.elementAt(i)).addAnimationTrack((AnimationTrack) tracks.elementAt(i + 1));
        }
    }

    /**
     * Remove all AnimationTracks from their target M3G Object3D nodes.
     */
    public final void stop() {
        int n = tracks.size();

        for (int i = 0; i < n; i += 2)
        {
            ((Object3D) tracks.elementAt(i)).removeAnimationTrack((AnimationTrack) tracks.elementAt(i + 1));
        }
    }

    /**
     * Apply keyframe values to the target node and advance the animation clock.
     *
     * - while playing: time advances by dt and is clamped to duration
     * - after the end, loop=true: restarts from 0 on the next call
     * - after the end, loop=false: stays at the last frame
     *
     * @return prev-state: 0=playing, 1=end reached (loop), 2=end reached (one-shot)
     */
    public final int advance(Node node, int dt) {
        // The returned value is the state before this frame, so a caller sees 1 or 2 on the frame
        // after the clip ended.
        int prev = state;
        this.updateCount++;

        // The node is animated at the current time before the clock moves, so the frame drawn lags
        // dt behind the stored time.
        if (state <= 0) {
            node.animate(this.time);

            this.time += dt;

            // Clamping makes the last frame show exactly at duration; with duration 1000, time 980
            // and dt 50 gives time 1000, not 1030.
            if (this.time > duration) {
                this.time = duration;
                if (this.loop) {
                    this.state = 1;
                } else {
                    this.state = 2;
                }
            }
        } else {
            node.animate(this.time);
            // A looping clip replays its final frame once more, then restarts at 0 on this call; a
            // one-shot keeps state 2 and replays the last frame every call.
            if (this.loop) {
                this.state = 0;
                this.time = 0;
            }
        }
        return prev;
    }

    public final void reset() {
        time = 0;
        state = 0;
    }
}
