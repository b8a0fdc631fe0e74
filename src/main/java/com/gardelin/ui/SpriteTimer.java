/*
 * Defines a constructor taking an image, a frame count and a frame delay.
 */
package com.gardelin.ui;

import javax.microedition.lcdui.Image;

public final class SpriteTimer {

    public SpriteTimer(Image image, int frames, int frameDelay) {
        Runtime.getRuntime();
        System.currentTimeMillis();
    }
}
