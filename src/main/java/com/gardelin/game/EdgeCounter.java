/*
 * Splits a sampled float signal into low and high runs around a threshold, counting the runs of
 * each side and the time each side holds. The current side lives as one of two bits per channel in
 * a shared TimerBank's flags, so begin must seed them before advance, and each change also sets
 * the new side's bit in the bank's dirty mask.
 */
package com.gardelin.game;

public final class EdgeCounter {
    public int channel;
    public float threshold;
    public int lowBit;
    public int highBit;
    public int lowTotal;
    public int highTotal;
    public int lowCount;
    public int highCount;
    public int lastTime;
    public int lowStart;
    public int highStart;
    
    public EdgeCounter(final int channel, final float threshold) {
        this.channel = channel;
        this.threshold = threshold;
        // Each channel owns two adjacent bits, since addition binds before the shift: channel 3
        // gives 1<<6 = 64 low and 1<<7 = 128 high.
        this.lowBit = 1 << (channel << 1);
        this.highBit = 1 << (channel << 1) + 1;
    }
    
    public final void begin(final TimerBank timerBank, final float n, final int lastTime) {
        this.highTotal = 0;
        this.lowTotal = 0;
        // A value equal to the threshold counts as low.
        if (n <= this.threshold) {
            this.lowCount = 1;
            this.highCount = 0;
            this.lowStart = lastTime;
            timerBank.flags |= this.lowBit;
            timerBank.dirty |= this.lowBit;
            timerBank.flags &= ~this.highBit;
        }
        else {
            this.highCount = 1;
            this.lowCount = 0;
            this.highStart = lastTime;
            timerBank.flags |= this.highBit;
            timerBank.dirty |= this.highBit;
            timerBank.flags &= ~this.lowBit;
        }
        this.lastTime = lastTime;
    }
    
    /**
     * Elapsed time goes to the side held before this sample: begun low at 100 with threshold 0.5,
     * a 0.3 sample at 150 adds 50 to lowTotal, then 0.9 at 180 adds 30 more and sets highCount 1,
     * highStart 180.
     */
    public final void advance(final TimerBank timerBank, final float n, final int n2) {
        if (n <= this.threshold) {
            boolean b;
            // The side is read back from the bank, so flags cleared elsewhere make the next sample
            // count as a change.
            if ((timerBank.flags & this.lowBit) != 0x0) {
                b = true;
            }
            else {
                b = false;
            }
            if (!b) {
                this.lowStart = n2;
                ++this.lowCount;
                timerBank.flags |= this.lowBit;
                timerBank.dirty |= this.lowBit;
                timerBank.flags &= ~this.highBit;
                this.highTotal += n2 - this.lastTime;
            }
            else {
                this.lowTotal += n2 - this.lastTime;
            }
        }
        else {
            boolean b2;
            if ((timerBank.flags & this.highBit) != 0x0) {
                b2 = true;
            }
            else {
                b2 = false;
            }
            if (!b2) {
                this.highStart = n2;
                ++this.highCount;
                timerBank.flags |= this.highBit;
                timerBank.dirty |= this.highBit;
                timerBank.flags &= ~this.lowBit;
                this.lowTotal += n2 - this.lastTime;
            }
            else {
                this.highTotal += n2 - this.lastTime;
            }
        }
        this.lastTime = n2;
    }
}
