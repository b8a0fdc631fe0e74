/*
 * Tracks nine fixed EdgeCounter channels for one owner, each with a low and a high side that keep
 * start times, counts and accumulated totals. A side is addressed by one index: idx >> 1 picks the
 * channel and idx & 1 picks low (even) or high (odd), so index 9 is channel 4's high side. The
 * owner sets thresholds and a shared target point, then calls updateChannels each frame. flags
 * holds each channel's current side bit, and dirty holds the bits that changed in the latest
 * update.
 */
package com.gardelin.game;

import java.util.Vector;

import com.gardelin.scene.GameScreen;
import com.gardelin.math.VectorMath;

// 计时器通道集合：前 9 个为固定通道
public final class TimerBank
{
    public int flags;
    public Creature owner;
    public int dirty;
    public float[] target;
    /**
     * The first nine elements are created in the constructor with channel numbers 0..8 and a
     * threshold of 0.
     */
    public Vector channels;

    public TimerBank(Creature owner)
    {
        this.owner = owner;
        channels = new Vector();

        for (int i = 0; i < 9; i++)
            channels.addElement(new EdgeCounter(i, 0.0F));

    }

    public final void setThresholds(float distToBurnHouse, float distToEnemy, float enemyAngleContinuous1, float enemyAngleContinuous2, float movePathWanderLen, float removeEnemyLen, float enemyAngleLongCut, float waitCacheTooClose, float distToPlayer, float[] ref)
    {
        // Channels 0, 1, 7 and 8 get squared thresholds because updateChannels feeds them squared
        // XZ distances. Flags are cleared, so hasFlag returns false until the next update.
        this.target = ref;
        flags = dirty = 0;

        ((EdgeCounter) channels.elementAt(0)).threshold = distToEnemy * distToEnemy;
        ((EdgeCounter) channels.elementAt(1)).threshold = enemyAngleContinuous1 * enemyAngleContinuous1;
        ((EdgeCounter) channels.elementAt(2)).threshold = distToBurnHouse;
        ((EdgeCounter) channels.elementAt(3)).threshold = enemyAngleContinuous2;
        ((EdgeCounter) channels.elementAt(4)).threshold = movePathWanderLen;
        ((EdgeCounter) channels.elementAt(5)).threshold = removeEnemyLen;
        ((EdgeCounter) channels.elementAt(6)).threshold = enemyAngleLongCut;
        ((EdgeCounter) channels.elementAt(7)).threshold = waitCacheTooClose * waitCacheTooClose;
        ((EdgeCounter) channels.elementAt(8)).threshold = distToPlayer * distToPlayer;

    }

    public final boolean hasFlag(int bits)
    {
        return (flags & bits) != 0;
    }

    public final int getChannelValue(int idx)
    {
        EdgeCounter ch = (EdgeCounter)channels.elementAt(idx >> 1);
        return (idx & 1) == 0 ? ch.lowTotal : ch.highTotal;
    }

    public final void resetChannel(int idx) {
        EdgeCounter ch = (EdgeCounter)channels.elementAt(idx >> 1);
        // The side restarts at the current playTime with a zero count and total; lastTime moves as
        // well, so the next update adds only time from now on.
        ch.lastTime = (int)GameScreen.instance.playTime;
        if ((idx & 1) == 0) {
            ch.lowTotal = 0;
            ch.lowCount = 0;
            ch.lowStart = ch.lastTime;
        }
        else {
            ch.highTotal = 0;
            ch.highCount = 0;
            ch.highStart = ch.lastTime;
        }
    }

    public final int elapsedSince(int idx) {
        EdgeCounter ch = (EdgeCounter)channels.elementAt(idx >> 1);
        // Measured up to lastTime as last set on that channel, not up to the current clock.
        return (idx & 1) == 0?  ch.lastTime - ch.lowStart : ch.lastTime - ch.highStart;
    }

    public final void updateChannels(Player2 player) {
        // dirty is rebuilt from zero, so it shows only the switches made by this call.
        dirty = 0;

        int t = (int)GameScreen.instance.playTime;

        for (int i = 0; i < 9; i++) {
            EdgeCounter ch = (EdgeCounter)channels.elementAt(i);
            switch (ch.channel) {
                case 0: // 自身到目标点的距离
                    ch.advance(this,  VectorMath.distanceSquaredXZ(owner.position, this.target), t);
                    break;

                case 1: // 玩家到目标点的距离
                case 7:
                case 8:
                    ch.advance(this,  VectorMath.distanceSquaredXZ(player.position, this.target), t);
                    break;

                case 4:
                case 5:
                    float val = player.cosAngle;
                    // On a switch, the interval since lastTime is credited to the side being left,
                    // and the new side's count grows by one; while the side stays the same, the
                    // interval goes to the current side. For example, if the channel is on the low
                    // side with lastTime 150 and a lower cosAngle arrives at 170, 20 is added to
                    // lowTotal and highStart becomes 170.
                    if (val >= ch.threshold) {
                        boolean wasSet = (flags & ch.lowBit) != 0;
                        if (!wasSet) {
                            ch.lowStart = t;
                            ch.lowCount++;
                            flags |= ch.lowBit;
                            dirty |= ch.lowBit;
                            flags &= ~ch.highBit;
                            ch.highTotal = ch.highTotal + (t - ch.lastTime);
                        } else {
                           ch.lowTotal = ch.lowTotal + (t - ch.lastTime);
                        }
                    } else {
                        boolean wasSet = (flags & ch.highBit) != 0;
                        if (!wasSet) {
                            ch.highStart = t;
                            ch.highCount++;
                            flags |= ch.highBit;
                            dirty |= ch.highBit;
                            flags &= ~ch.lowBit;
                            ch.lowTotal = ch.lowTotal + (t - ch.lastTime);
                        } else {
                            ch.highTotal = ch.highTotal + (t - ch.lastTime);
                        }
                    }
                    ch.lastTime = t;
                    break;

                default:
                    ch.advance(this,  player.offsetDist, t);
            }
        }

        for (int i = 9; i < channels.size(); i++) {
            channels.elementAt(i);
        }
    }

}
