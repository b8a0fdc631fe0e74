/*
 * Builds a layout image from an XML tag and paints it. The parser goes to AnchoredElement, and
 * setAttribute handles the "image" key for the keys the superclass declines.
 */
package com.gardelin.layout;

import com.gardelin.engine.ScreenPainter;
import org.kxml2.io.KXmlParser;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout image (attribute "image" = resource path) drawn with its top-left corner at posX, posY.
 */
public final class ImageEntry extends AnchoredElement {
    public Image image;

    public ImageEntry(KXmlParser ctx) {
        super(ctx);
    }

    protected final boolean setAttribute(String key, String value) {
        // The superclass gets each key first, so "image" is only looked at when it is not one of
        // the superclass's own attributes.
        if (super.setAttribute(key, value)) {
            return true;
        }
        if (key.equals("image")) {
            try {
                this.image = Image.createImage(value);
            }
            catch (IOException e) {
                // A missing or unreadable image is only logged and leaves image null, so paint
                // then draws nothing. The key still counts as handled.
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public final void paint(ScreenPainter ctx) {
        if (this.image != null) {
            ctx.graphics.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
