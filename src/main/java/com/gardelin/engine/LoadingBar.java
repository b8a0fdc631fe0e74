/*
 * Draws a progress bar whose filled width grows with value, with a logo image drawn over it, and
 * advances the bar on a timer. start creates a TickTimer that ticks every 100 ms. Each tick calls
 * onTick, which moves value one step toward maxValue and asks the game canvas to repaint. setRange
 * sets where the bar is and the target it creeps toward, and stop cancels the timer and hides the
 * bar.
 */
package com.gardelin.engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingBar implements Tickable {
    private int maxValue;
    private int value;
    private float maxProgress;
    private float unitWidth;
    private int barWidth;
    private int barHeight;
    private int barX;
    private int barY;
    private int imageX;
    private int imageY;
    public boolean active;
    private int barColor;
    private Image image;
    private String imagePath;
    public boolean visible;
    private TickTimer timer;

    public LoadingBar() {
        maxValue = 0;
        value = 0;
        maxProgress = 100.0f;
        unitWidth = 0.01f;
        barWidth = 180;
        barHeight = 39;
        barX = 20;
        barY = 132;
        imageX = 4;
        imageY = 114;
        barColor = 9574912;
        imagePath = "/textures/logo/processbar2.png";
        visible = false;
        value = 0;
        active = false;
        // Pixels per unit of value: 180 / 100 = 1.8, so a value of 50 fills 90 pixels.
        unitWidth = barWidth / maxProgress;
        try {
            image = Image.createImage(imagePath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A start above the target is ignored. Example: setRange(20, 40) makes the bar reach 40 after
     * 20 ticks, about 2 seconds, when it is 72 pixels wide.
     */
    public final void setRange(final int current, final int maxValue) {
        if (current > maxValue) {
            return;
        }
        value = current;
        this.maxValue = maxValue;
    }

    /**
     * Clears both counters, so the bar starts empty until setRange gives it a target.
     */
    public final void start() {
        timer = new TickTimer(this);
        active = true;
        visible = true;
        maxValue = 0;
        value = 0;
        timer.schedule(0L, 100L);
    }

    /**
     * Does nothing unless start has created a timer, so calling it twice is harmless.
     */
    public final void stop() {
        if (timer != null) {
            active = false;
            timer.stop();
            maxValue = 0;
            value = 0;
            visible = false;
            timer = null;
        }
    }

    /**
     * Leaves the timer running, unlike stop.
     */
    public final void reset() {
        visible = true;
        maxValue = 0;
        value = 0;
    }

    public final void increment() {
        if (value < maxValue) {
            ++value;
        }
    }

    public final void paint(final Graphics graphics) {
        graphics.setColor(barColor);
        // The width is value * 1.8, truncated to whole pixels.
        graphics.fillRect(barX, barY, (int) (value * unitWidth), barHeight);
        graphics.drawImage(image, imageX, imageY, 0);
    }

    @Override
    public final void onTick() {
        if (value < maxValue) {
            ++value;
        }
        // Repaints on every tick, even when value has already reached maxValue.
        GameCanvas.instance.repaint();
    }
}
