/*
 * A text element with a vertical line gap, read from XML attributes and drawn by its group one
 * '$'-terminated segment per line.
 */
package com.gardelin.layout;

import org.kxml2.io.KXmlParser;

public final class SpacedText extends AnchoredElement {
    public String text;
    public int gapY;

    public SpacedText(KXmlParser ctx) {
        super(ctx);
    }

    /**
     * Replaces the inherited handling without calling super, so the screen anchor stays 0 and the
     * parsed x and y are used unadjusted; Short.parseShort rejects values outside the short range.
     */
    @Override
    protected final boolean setAttribute(String key, String value) {
        if (key.equals("string")) {
            this.text = value;
            return true;
        }
        if (key.equals("x")) {
            this.posX = Short.parseShort(value);
            return true;
        }
        if (key.equals("y")) {
            this.posY = Short.parseShort(value);
            return true;
        }
        if (key.equals("gapY")) {
            this.gapY = Short.parseShort(value);
            return true;
        }
        if (key.equals("gapX")) {
            Short.parseShort(value);
            return true;
        }
        return false;
    }
}
