/*
 * Reads a layout element's attributes from an XML parser and turns its x and y into screen
 * coordinates. The parser constructor passes every attribute to the overridable setAttribute. Only
 * after all of them are read does it apply the "screen" anchor, mirroring a position from the
 * right or bottom edge or measuring it from the centre of the shared canvas. Because that
 * adjustment runs last, the order of the attributes does not matter.
 */
package com.gardelin.layout;

import javax.microedition.lcdui.Graphics;

import com.gardelin.engine.GameCanvas;
import org.kxml2.io.KXmlParser;

public class AnchoredElement {
    // Screen anchor flags from the "screen" attribute; positions are mirrored or centered against the canvas.
    private int anchor;
    public short posX;
    public short posY;

    public AnchoredElement() {
    }

    /**
     * Runs subclass setAttribute overrides before the subclass constructor body, so a subclass
     * field with an initializer would be reset after this returns.
     */
    protected AnchoredElement(KXmlParser ctx) {
        this.parseAttributes(ctx);
    }

    private void parseAttributes(KXmlParser ctx) {
        int i = 0;
        for (int n = ctx.getAttributeCount(); i < n; ++i) {
            String name = ctx.getAttributeName(i);
            String value = ctx.getAttributeValue(i);
            this.setAttribute(name, value);
        }
        // Example: with screen RIGHT on a 240-wide canvas and x 10, posX becomes 230; with HCENTER
        // it becomes 120 - 10 = 110.
        if (this.anchor != 0) {
            if ((this.anchor & Graphics.RIGHT) != 0) {
                int w = GameCanvas.instance.getWidth();
                this.posX = (short)(w - this.posX);
            } else if ((this.anchor & Graphics.HCENTER) != 0) {
                int w = GameCanvas.instance.getWidth();
                this.posX = (short)(w / 2 - this.posX);
            }
            if ((this.anchor & Graphics.BOTTOM) != 0) {
                int h = GameCanvas.instance.getHeight();
                this.posY = (short)(h - this.posY);
            } else if ((this.anchor & Graphics.VCENTER) != 0) {
                int h = GameCanvas.instance.getHeight();
                this.posY = (short)(h / 2 - this.posY);
            }
        }
    }

    /**
     * Takes the horizontal flag from the token's prefix and the vertical flag from its suffix, so
     * "RIGHTBOTTOM" yields RIGHT|BOTTOM; an unrecognised token yields 0, which leaves positions
     * unadjusted.
     */
    private static int parseAnchor(String token) {
        int anchor = 0;
        if (token.startsWith("LEFT")) {
            anchor = Graphics.LEFT;
        } else if (token.startsWith("HCENTER")) {
            anchor = Graphics.HCENTER;
        } else if (token.startsWith("RIGHT")) {
            anchor = Graphics.RIGHT;
        }
        if (token.endsWith("TOP")) {
            anchor |= Graphics.TOP;
        } else if (token.endsWith("BASELINE")) {
            anchor |= Graphics.BASELINE;
        } else if (token.endsWith("BOTTOM")) {
            anchor |= Graphics.BOTTOM;
        } else if (token.endsWith("VCENTER")) {
            anchor |= Graphics.VCENTER;
        }
        return anchor;
    }

    protected boolean setAttribute(String key, String value) {
        if (key.equals("x")) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, and shortValue
            // wraps out-of-range values, so 40000 becomes -25536.
            this.posX = Integer.valueOf(value).shortValue();
            return true;
        }
        if (key.equals("y")) {
            this.posY = Integer.valueOf(value).shortValue();
            return true;
        }
        if (key.equals("anchor")) {
            AnchoredElement.parseAnchor(value);
            return true;
        }
        if (key.equals("color")) {
            return true;
        }
        // The screen anchor is stored but the method still returns false for it, so a subclass
        // that calls this first goes on to test its own keys.
        if (key.equals("screen")) {
            this.anchor = AnchoredElement.parseAnchor(value);
        }
        return false;
    }
}
