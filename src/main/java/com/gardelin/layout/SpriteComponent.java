package com.gardelin.layout;

import com.gardelin.engine.ScreenPainter;
import org.kxml2.io.KXmlParser;

import javax.microedition.lcdui.game.Sprite;

/**
 * Layout widget showing its "image" as an lcdui Sprite placed at posX, posY.
 */
public final class SpriteComponent extends Widget {
    public int spriteId;
    public Sprite layer;

    public SpriteComponent(ElementGroup parent, KXmlParser ctx) {
        super(parent);
        // The image must be set by the attributes; the Sprite takes its position once here, so
        // later posX or posY changes do not move it.
        this.parseAttributes(ctx);
        this.layer = new Sprite(this.image);
        this.layer.setPosition(this.posX, this.posY);
    }

    public final void paint(ScreenPainter ctx) {
        this.layer.paint(ctx.graphics);
    }
}
